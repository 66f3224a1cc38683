/*
 * Represents a system message about a group. Its view is built from the message text kept in m_msg
 * and reports link taps back through do_link_to. Only the "system12_group" key acts: it opens
 * value1 directly as the session id with the flag true, without resolving it through wm_IMMgr as
 * System11 does.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_System12View;

import java.util.Date;

public class wm_IMMessage_System12 extends wm_IMMessage {

    public String value1;
    public String value2;
    private String m_msg;

    public wm_IMMessage_System12(String _message,
                          String _msg_id,
                          String _session_id,
                          Date _date,
                          String _value1,
                          String _value2,
                          wm_IMMessage_Delegate _delegate) {
        super("system_12", _message, _msg_id, _session_id, wm_IMMgr.SYSTEM_UUID, "Mera", _date, false, _delegate);
        this.value1 = _value1;
        this.value2 = _value2;

        // Holds the same text as text_content; the view reads this copy.
        m_msg = _message;
    }

    protected wm_IMView do_get_view() {
        return new wm_System12View(wm_Application.get_context(), m_msg, this);
    }

    protected void do_link_to(String _link_to) {
        if (_link_to != null && _link_to.equals("system12_group")) {
            if (this.delegate != null) {
                this.delegate.open_session(this.value1, true);
            }
        }
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_system12(this);
    }

}
