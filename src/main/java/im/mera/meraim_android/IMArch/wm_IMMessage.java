/*
 * Models one chat message and acts as the delegate for its view, passing the view's touch and link
 * events on to a wm_IMMessage_Delegate when one is set. Subclasses supply the view through
 * do_get_view. get_view calls it once and caches the result in m_view until free_view detaches and
 * drops it. The update and voice methods post work to the main queue and check m_view again when
 * the work runs, because the view may have been freed by then. In the base class the save, view
 * and data-key hooks return false or null.
 */
package im.mera.meraim_android.IMArch;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_LinkTipsView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class wm_IMMessage implements wm_IMView.wm_IMView_Delegate {
    public String type;
    public String msg_id;
    public String session_id;
    public Date date;
    public String sender_uuid;
    public String sender_name;
    public String lang;
    /**
     * Set once in the constructor and true only when sender_uuid equals the current account's uuid
     * at that moment; a later change to the account uuid does not update it.
     */
    public boolean sent;
    public String text_content;
    /**
     * Starts at 0 for every message; subclasses such as wm_IMMessage_System11 overwrite it after
     * the base constructor runs.
     */
    public int send_status;
    public boolean not_supported;

    public wm_IMMessage(String _type, String _text_content,
                        String _msg_id, String _session_id,
                        String _sender, String _sender_name,
                        Date _date, boolean _not_supported,
                        wm_IMMessage_Delegate _delegate) {
        this.msg_id = _msg_id;
        this.session_id = _session_id;
        this.sender_uuid = _sender;
        this.sender_name = _sender_name;
        this.delegate = _delegate;

        // A null sender name is stored as a single space, so sender_name is not null once
        // construction ends.
        if (this.sender_name == null) {
            this.sender_name = " ";
        }

        // When either uuid is null the result is false, so messages built with a null sender
        // (tips, introductions, system notices) never count as sent.
        if (wm_IMAccount.shared_account().uuid != null &&
                this.sender_uuid != null && sender_uuid.equals(wm_IMAccount.shared_account().uuid)) {
            this.sent = true;
        } else {
            this.sent = false;
        }

        this.type = _type;
        this.date = _date;
        this.text_content = _text_content;
        this.send_status = 0;
        this.not_supported = _not_supported;
    }

    /**
     * Hook for subclasses. Returning null means the message has no view; get_view then caches
     * nothing and asks again on each call.
     */
    protected wm_IMView do_get_view() {
        return null;
    }

    /**
     * Builds the view lazily. The first call asks do_get_view and runs update_view once on the new
     * view. Later calls return that same instance until free_view or need_reload clears it.
     */
    public wm_IMView get_view() {
        if (this.m_view != null) {
            return this.m_view;
        }
        else {
            this.m_view = do_get_view();

            if (this.m_view != null) {
                this.m_view.update_view();
            }

            return this.m_view;
        }
    }

    /**
     * m_view is checked inside the Runnable rather than before posting, because free_view may
     * clear it between posting and running. A null image is passed through to the view unchanged.
     */
    protected void update_image_view(final Bitmap _image) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            public void run() {
                if (m_view != null) {
                    m_view.update_image(_image);
                }
            }
        });
    }

    protected void update_voice_view(final boolean _can_play) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            public void run() {
                if (m_view != null) {
                    m_view.update_voice(_can_play);
                }
            }
        });
    }

    /**
     * send_status is read when the Runnable runs, not when it is posted, so the view shows the
     * latest value assigned before then.
     */
    public void update_view_for_send_status() {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            public void run() {
                if (m_view != null) {
                    m_view.update_view_for_send_status(send_status);
                }
            }
        });
    }

    /**
     * free_view runs before delegate.need_reload, so the reload finds m_view null and get_view
     * builds a new view from current state, for example after a download fills in an image
     * thumbnail.
     */
    protected void need_reload() {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            public void run() {
                free_view();

                if (delegate != null) {
                    delegate.need_reload();
                }
            }
        });
    }

    /**
     * The type check guards the cast: only link_tip messages build a wm_LinkTipsView.
     */
    public void disable_link_tip() {
        if (this.m_view != null && this.type.equals("link_tip")) {
            ((wm_LinkTipsView)this.m_view).disable_it();
        }
    }

    /**
     * Avatars refresh only for received messages of ordinary types. Sent messages and the listed
     * tip, separator and system types return early. m_view is checked here and checked again on
     * the main queue.
     */
    public void update_view_for_avatar() {
        if (this.m_view == null) {
            return;
        }

        if (this.sent || this.type.equals("tip") || this.type.equals("important_tip")
                || this.type.equals("link_tip") || this.type.equals("introduction")
                || this.type.equals("unread_msg_sep") || this.type.equals("system")
                || this.type.equals("system_11") || this.type.equals("system_12")) {
            return;
        }

        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            public void run() {
                if (m_view != null) {
                    m_view.update_view_for_avatar();
                }
            }
        });
    }

    /**
     * Removes the view from its parent ViewGroup before dropping the reference, so the old view
     * does not stay in the layout when a later get_view builds a new one.
     */
    public void free_view() {
        if (this.m_view != null) {
            if (this.m_view.getParent() != null) {
                ((ViewGroup)(this.m_view.getParent())).removeView(m_view);
            }
            this.m_view = null;
        }
    }

    /**
     * Returns null for any type other than "image", and also when the store has no data for this
     * msg_id under the current account. Otherwise it decodes the stored bytes.
     */
    public Bitmap get_big_image() {
        Bitmap r = null;

        if ("image".equals(this.type)) {
            byte[] data = wm_MailStore.shared_store().get_msg_data(this.msg_id, wm_IMAccount.shared_account().uuid);
            if (data != null) {
                r = wm_ImageUtils.image_from_data(data);
            }
        }

        return r;
    }

    /**
     * Acts only for "voice" messages; the view starts playback on the main queue, and nothing
     * happens if the view has been freed.
     */
    public void play_voice() {
        if (this.type.equals("voice")) {
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                public void run() {
                    if (m_view != null) {
                        m_view.start_voice();
                    }
                }
            });
        }
    }

    public void stop_voice() {
        if (this.type.equals("voice")) {
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                public void run() {
                    if (m_view != null) {
                        m_view.stop_voice();
                    }
                }
            });
        }
    }

    /**
     * Like the other forwarders, this one does nothing without a delegate.
     */
    protected void do_link_to(String _link_to) {
        if (this.delegate != null) {
            this.delegate.link_to(_link_to);
        }
    }

    /**
     * Empty in the base class, so voice_touched has no effect unless a subclass overrides this
     * hook.
     */
    protected void do_voice_touched() {
    }

    /**
     * Returns null in the base class; wm_IMMessage_Image returns its data_key, which
     * get_image_data_key exposes to the view.
     */
    protected String do_get_data_key() {
        return null;
    }

    /**
     * Base messages are not persisted and report false; subclasses return the result of their
     * store call.
     */
    public boolean save() {
        return false;
    }

    public void failure_resend(Context _context) {
        if (this.delegate != null) {
            this.delegate.failure_resend(this, _context);
        }
    }

    public Bitmap get_image() {
        return this.get_big_image();
    }

    public String get_image_data_key() {
        return this.do_get_data_key();
    }

    /**
     * Unlike get_big_image, this reads the stored bytes for msg_id whatever the message type.
     */
    public byte[] get_image_data() {
        return wm_MailStore.shared_store().get_msg_data(this.msg_id, wm_IMAccount.shared_account().uuid);
    }

    public void image_touch(ArrayList<Map> _array, Map _select_item) {
        if (this.delegate != null) {
            this.delegate.image_touch(_array, _select_item);
        }
    }

    public void label_long_touched() {
        if (this.delegate != null) {
            this.delegate.label_long_touched(this);
        }
    }

    public void image_long_touched() {
        if (this.delegate != null) {
            this.delegate.image_long_touched(this);
        }
    }

    public void voice_long_touched() {
        if (this.delegate != null) {
            this.delegate.voice_long_touched(this);
        }
    }

    public void hide_keyboard() {
        if (this.delegate != null) {
            this.delegate.hide_keyboard();
        }
    }

    public void avatar_touched() {
        if (this.delegate != null) {
            this.delegate.avatar_touched(this);
        }
    }

    public void button_touched(int _index) {
        if (this.delegate != null) {
            this.delegate.button_touched(this, _index);
        }
    }

    public void link_to(String _link_to) {
        this.do_link_to(_link_to);
    }

    /**
     * Asks the delegate for image data in this message's context, excluding this msg_id; returns
     * null when there is no delegate.
     */
    public ArrayList<ArrayList<Map>> get_images_data_and_key() {
        if (this.delegate != null) {
            return this.delegate.get_images_except(this.msg_id);
        }
        else {
            return null;
        }
    }

    public void open_url(String _url) {
        if (this.delegate != null) {
            this.delegate.open_url(_url);
        }
    }

    /**
     * Goes to the delegate's open_or_join_session. The two-argument open_session is the one the
     * System11 and System12 link handlers call.
     */
    public void open_session(String session_id) {
        if (this.delegate != null) {
            this.delegate.open_or_join_session(session_id);
        }
    }

    public void voice_touched() {
        this.do_voice_touched();
    }

    /**
     * The cached view. Only get_view sets it, and only free_view clears it.
     */
    private wm_IMView m_view;
    /**
     * Package-private so subclasses in this package can call it directly. It may be null, and each
     * forwarder here checks for that.
     */
    wm_IMMessage_Delegate delegate;

    /**
     * Implemented by whatever hosts the message list. Callbacks that need to know which message
     * fired receive the message itself.
     */
    public interface wm_IMMessage_Delegate {
        void failure_resend(wm_IMMessage _this_msg, Context _context);
        void image_touch(ArrayList<Map> _array, Map _select_item);
        ArrayList<ArrayList<Map>> get_images_except(String _msg_id);
        void label_long_touched(wm_IMMessage _this_msg);
        void image_long_touched(wm_IMMessage _this_msg);
        void voice_long_touched(wm_IMMessage _this_msg);
        void voice_touched(wm_IMMessage _this_msg, boolean _success);
        void link_to(String _link_to);
        void delete_msg(wm_IMMessage _this_msg);
        void forward_msg(wm_IMMessage _this_msg);
        void open_session(String _session_id, boolean _system11);
        void need_reload();
        void hide_keyboard();
        void avatar_touched(wm_IMMessage _this_msg);
        void open_contact(String _contact_uuid);
        void button_touched(wm_IMMessage _this_msg, int _which_button);
        void start_download_img(wm_IMMessage _this_msg);
        void end_download_img(wm_IMMessage _this_msg);
        void start_download_voice(wm_IMMessage _this_msg);
        void end_download_voice(wm_IMMessage _this_msg);
        void open_url(String _url);
        void open_or_join_session(String _session_id);
    }
}
