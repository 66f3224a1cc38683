/*
 * Represents an image message that keeps a decoded list thumbnail and can fetch the full image by
 * data_key. start_download marks the message as downloading and tells the delegate. On success it
 * moves to the IM manager thread, saves the data through wm_MailStore and decodes the returned
 * bytes into m_list_image. If there was no thumbnail before the download, the whole view is
 * rebuilt through need_reload; otherwise only the image is updated. While no thumbnail exists,
 * do_get_view falls back to a placeholder drawable.
 */
package im.mera.meraim_android.IMArch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Others_Image;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Self_Image;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.R;

import java.util.Date;

public class wm_IMMessage_Image extends wm_IMMessage {

    /**
     * The decoded thumbnail. It stays null until list data is given to the constructor or a
     * download succeeds.
     */
    private Bitmap m_list_image;
    public String data_key;
    public boolean downloading;
    public boolean got_full_data;
    /**
     * Set when a download fails and handed to the received-image view on its next build.
     */
    private boolean m_never_data;

    public wm_IMMessage_Image(byte[] _list_data,
                              String _data_key,
                              String _msg_id,
                              String _session_id,
                              String _sender,
                              String _sender_name,
                              Date _date,
                              boolean _got_full_data,
                              boolean _should_download,
                              wm_IMMessage_Delegate _delegate) {
        super("image", null, _msg_id, _session_id, _sender,
                _sender_name, _date, false, _delegate);

        this.data_key = _data_key;
        this.got_full_data = _got_full_data;
        if (_list_data != null) {
            this.m_list_image = wm_ImageUtils.image_from_data(_list_data);
        }

        // The download starts from inside the constructor only when full data is missing and the
        // caller asks for it, so the delegate receives start_download_img before construction
        // returns.
        if (!this.got_full_data && _should_download) {
            this.start_download();
        }
    }

    public void start_download() {
        this.downloading = true;

        if (this.delegate != null) {
            this.delegate.start_download_img(this);
        }

        wm_APICaller.shared_caller().download_data(this.data_key, new wm_APICaller.wm_APICaller_DownloadData_CompleteBlock() {
            public void DownloadData_CompleteBlock(final byte[] _data, boolean _success) {
                if (_success) {
                    wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                        public void run() {
                            // Recorded before the assignment below so the branch can tell whether
                            // the current view was built on the placeholder. Such a view is
                            // rebuilt through reload rather than updated in place.
                            boolean old_nil = m_list_image == null;

                            // The bytes returned by the store, not the downloaded full data,
                            // become the thumbnail.
                            byte[] small_data = wm_MailStore.shared_store().save_im_message_data(msg_id,
                                    wm_IMAccount.shared_account().uuid,
                                    _data,
                                    data_key,
                                    true,
                                    true);
                            m_list_image = wm_ImageUtils.image_from_data(small_data);
                            got_full_data = true;

                            if (old_nil) {
                                need_reload();
                            }
                            else {
                                update_image_view(m_list_image);
                            }
                        }
                    });
                }
                else {
                    // On failure the existing thumbnail is kept, and the view is asked to update
                    // with a null image.
                    m_never_data = true;

                    update_image_view(null);
                }

                // This runs right after the save is posted, so on success downloading becomes
                // false and end_download_img fires before the save on the IM thread has finished.
                downloading = false;

                if (delegate != null) {
                    delegate.end_download_img(wm_IMMessage_Image.this);
                }
            }
        });
    }

    protected String do_get_data_key() {
        return this.data_key;
    }

    protected wm_IMView do_get_view() {
        wm_IMView r = null;
        Bitmap image = null;

        // The placeholder is loaded only when there is no thumbnail; the cast assumes the resource
        // decodes to a BitmapDrawable.
        if (this.m_list_image == null) {
            Drawable dr = wm_Application.get_context().getResources().getDrawable(R.mipmap.im_img_placeholder);
            Bitmap bitmap = null;
            if (dr != null) {
                bitmap = ((BitmapDrawable)dr).getBitmap();
            }

            image = bitmap;
        }

        // Both branches prefer m_list_image over the placeholder. If both are null no view is
        // made, and get_view returns null.
        if (sent) {
            if (this.m_list_image != null) {
                image = this.m_list_image;
            }

            if (image != null) {
                r = new wm_BubbleTalk_Self_Image(wm_Application.get_context(), image, send_status, sender_name, this);
            }
        }
        else {
            wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(this.session_id);

            // Defaults to showing the name when the session cannot be found; otherwise the name is
            // shown only for group sessions.
            boolean show_name = true;
            if (session != null) {
                show_name = session.group;
            }

            if (this.m_list_image != null) {
                image = this.m_list_image;
            }

            if (image != null) {
                r = new wm_BubbleTalk_Others_Image(wm_Application.get_context(), image, this.sender_uuid, this.sender_name, show_name, m_never_data, this);
            }
        }

        return r;
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_image(this, wm_IMAccount.shared_account().uuid, null);
    }

    /**
     * Passes the current got_full_data flag, whereas the download path always passes true.
     */
    public void save_full_data(byte[] _full_data) {
        wm_MailStore.shared_store().save_im_message_data(this.msg_id,
                wm_IMAccount.shared_account().uuid,
                _full_data,
                this.data_key,
                this.got_full_data,
                true);
    }

}
