/*
 * Represents a voice message whose length is carried as text. The constructor may call
 * start_download, which fetches the audio by data_key, saves it on the immgr queue and refreshes
 * the bubble, with delegate calls before and after. do_voice_touched only proceeds once the data
 * is present; it marks an unheard incoming clip as read and then notifies the delegate. The flags
 * got_full_data, downloading and m_never_data are shared between the download callback and
 * do_get_view.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_RecordTools;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Others_Voice;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Self_Voice;
import im.mera.meraim_android.IMArch.Views.wm_IMView;

import java.util.Date;

public class wm_IMMessage_Voice extends wm_IMMessage
{
    public boolean got_full_data;
    public String data_key;
    public boolean downloading;

    /**
     * Set when a download fails and handed to the incoming voice bubble; nothing in this class
     * resets it to false.
     */
    private boolean m_never_data;

    public wm_IMMessage_Voice(int _voice_time, String _data_key, String _msg_id, String _session_id,
                              String _sender, String _sender_name, Date _date,
                              boolean _got_full_data, boolean _should_download, wm_IMMessage_Delegate _delegate)
    {
        // The voice length becomes text_content, so 7 is stored as "7", and do_get_view turns it
        // back into an int with wm_MailStore.intOf.
        super("voice", String.valueOf(_voice_time), _msg_id, _session_id, _sender, _sender_name, _date, false, _delegate);
        this.data_key = _data_key;
        this.got_full_data = _got_full_data;

        // The download starts at construction only when the data is absent and the caller asks for
        // it; otherwise start_download must be called later.
        if (!_got_full_data && _should_download)
            start_download();
    }

    public void start_download()
    {
        // Set before the request and cleared in the completion callback whether the download
        // succeeds or fails.
        this.downloading = true;

        if (this.delegate != null)
            this.delegate.start_download_voice(this);

        wm_APICaller.shared_caller().download_data(this.data_key, new wm_APICaller.wm_APICaller_DownloadData_CompleteBlock() {
            @Override
            public void DownloadData_CompleteBlock(final byte[] data, boolean succ)
            {
                if (succ) {
                    // got_full_data becomes true immediately, while the save and the view refresh
                    // run afterwards on the immgr queue.
                    wm_IMMessage_Voice.this.got_full_data = true;
                    wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                        @Override
                        public void run() {
                            wm_MailStore.shared_store().save_im_message_data(wm_IMMessage_Voice.this.msg_id, wm_IMAccount.shared_account().uuid,
                                    data, wm_IMMessage_Voice.this.data_key, true, false);

                            wm_IMMessage_Voice.this.update_voice_view(true);
                        }
                    });
                } else {
                    // On failure nothing is saved, and the view is refreshed with false straight
                    // from the callback.
                    m_never_data = true;
                    wm_IMMessage_Voice.this.update_voice_view(false);
                }

                // Runs after either branch, so end_download_voice fires once per download; on
                // success it can fire before the queued save has run.
                wm_IMMessage_Voice.this.downloading = false;

                if (wm_IMMessage_Voice.this.delegate != null)
                    wm_IMMessage_Voice.this.delegate.end_download_voice(wm_IMMessage_Voice.this);
            }
        });
    }

    protected wm_IMView do_get_view() {
        wm_IMView r = null;

        // Own voice bubbles need only the length, send status and name; incoming bubbles also take
        // the sender uuid, show_name and the failed-download flag.
        if (sent)
            r = new wm_BubbleTalk_Self_Voice(wm_Application.get_context(), got_full_data,
                    wm_MailStore.intOf(text_content), send_status, sender_name, this);
        else {
            wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(this.session_id);
            boolean show_name = true;
            if (session != null)
                show_name = session.group;

            r = new wm_BubbleTalk_Others_Voice(wm_Application.get_context(), got_full_data,
                    sender_uuid, wm_MailStore.intOf(text_content), sender_name, send_status, show_name, m_never_data, this);
        }

        return r;
    }


    protected void do_voice_touched()
    {
        // Does nothing until the audio has been downloaded, and also while the recorder is
        // running.
        if (!this.got_full_data || wm_RecordTools.shared_recorder().is_recording())
            return;

        boolean unread_msg = false;
        // An incoming clip with send_status 0 or below counts as unheard. It is set to 1 and shown
        // at once, while the database write is queued on the immgr thread.
        if (!this.sent && this.send_status <= 0) {
            unread_msg = true;

            this.send_status = 1; //read
            this.update_view_for_send_status();

            wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                @Override
                public void run() {
                    wm_MailStore.shared_store().save_im_message_send_status(wm_IMMessage_Voice.this.msg_id, 1);
                }
            });
        }

        // unread_msg tells the delegate whether this touch was the first one on an unheard clip.
        if (this.delegate != null)
            this.delegate.voice_touched(this, unread_msg);
    }

    protected String do_get_data_key() {
        return this.data_key;
    }

    public boolean save()
    {
        return wm_MailStore.shared_store().save_im_message_voice(this, wm_IMAccount.shared_account().uuid, null);
    }

    public void save_full_data(final byte[] _full_data)
    {
        // Unlike the download callback, which passes true, this passes the current got_full_data
        // as the fourth argument.
        wm_MailStore.shared_store().save_im_message_data(this.msg_id, wm_IMAccount.shared_account().uuid,
                _full_data, this.data_key, this.got_full_data, false);
    }
};
