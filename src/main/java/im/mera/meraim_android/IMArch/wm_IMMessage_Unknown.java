/*
 * Holds a message of a type that has no dedicated view, keeping its raw type, text and a data key.
 * do_get_view chooses a self or others placeholder view from the sent flag. save and
 * save_full_data write the message row and its payload under the current account's uuid.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_UnknownMsgView_Others;
import im.mera.meraim_android.IMArch.Views.wm_UnknownMsgView_Self;

import java.util.Date;

public class wm_IMMessage_Unknown extends wm_IMMessage
{
    public String data_key;

    public wm_IMMessage_Unknown(String _type, String _message, String _data_key, String _msg_id, String _session_id,
                                String _sender, String _sender_name, Date _date, wm_IMMessage.wm_IMMessage_Delegate _delegate)
    {
        super(_type, _message, _msg_id, _session_id, _sender, _sender_name, _date, false, _delegate);
        this.data_key = _data_key;
    }

    protected wm_IMView do_get_view() {
        wm_IMView r = null;

        // show_name stays true when the session is not loaded; otherwise names are shown only in
        // group sessions.
        wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(this.session_id);
        boolean show_name = true;
        if (session != null)
            show_name = session.group;

        if (this.sent)
            r = new wm_UnknownMsgView_Self(wm_Application.get_context(), this.sender_name, this);
        else
            r = new wm_UnknownMsgView_Others(wm_Application.get_context(), this.sender_uuid, this.sender_name, show_name, this);

        return r;
    };

    public boolean save()
    {
        return wm_MailStore.shared_store().save_im_message_unknown(this, wm_IMAccount.shared_account().uuid, null);
    }

    public void save_full_data(final byte[] _full_data)
    {
        // The payload is keyed by msg_id and data_key, and the fourth argument is fixed to true,
        // unlike the voice message, which passes got_full_data.
        wm_MailStore.shared_store().save_im_message_data(this.msg_id, wm_IMAccount.shared_account().uuid,
                _full_data, this.data_key, true, false);
    }
}
