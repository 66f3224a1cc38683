/*
 * Represents a system message tied to a group (value1) and a user (value2), whose send_status
 * holds a verification status. When it is built with status 1, it asks the server for the current
 * status. If the answer differs, it stores the new value on the IM manager thread and refreshes
 * the view. The names shown in the view and the targets of link taps are both resolved from value1
 * and value2 through wm_IMMgr.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_System11View;

import java.util.Date;

public class wm_IMMessage_System11 extends wm_IMMessage {

    public String value1;
    public String value2;

    public wm_IMMessage_System11(String _message,
                                 String _msg_id,
                                 String _session_id,
                                 Date _date,
                                 String _value1,
                                 String _value2,
                                 int _status,
                                 wm_IMMessage_Delegate _delegate) {
        // The sender is fixed to SYSTEM_UUID, so sent is false unless the account uuid equals that
        // value.
        super("system_11", _message, _msg_id, _session_id, wm_IMMgr.SYSTEM_UUID, "Mera", _date, false, _delegate);
        this.value1 = _value1;
        this.value2 = _value2;

        // Replaces the base class's 0 with the stored status before the check below.
        this.send_status = _status;
        // Only status 1 triggers the server query; any other status is kept as given.
        if (this.send_status == 1) {
            final String group_session_id = wm_IMMgr.shared_mgr().get_uuid_from_value(this.value1);
            String user_uuid = wm_IMMgr.shared_mgr().get_uuid_from_value(this.value2);
            wm_APICaller.shared_caller().query_verification_status(group_session_id, user_uuid, new wm_APICaller.wm_APICaller_CompleteMsgBlock() {
                public void MsgBlock(boolean _success, String _msg) {
                    if (_success) {
                        // The reply text is parsed to an int, and the store and view are touched
                        // only on a change. For example, a stored status of 1 with a reply of "2"
                        // sets send_status to 2, saves 2 for msg_id and posts the view update.
                        final int status = wm_MailStore.intOf(_msg);
                        if (status != send_status) {
                            send_status = status;
                            wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                                public void run() {
                                    wm_MailStore.shared_store().save_im_message_send_status(msg_id, status);
                                }
                            });

                            // update_view_for_send_status reads send_status on the main queue, so
                            // it shows the value assigned just above.
                            update_view_for_send_status();
                        }
                    }
                }
            });
        }
    }

    /**
     * The user name comes from value2 and the group title from value1.
     */
    protected wm_IMView do_get_view() {
        String username = wm_IMMgr.shared_mgr().get_name_from_value(value2);
        String group_title = wm_IMMgr.shared_mgr().get_name_from_value(value1);
        return new wm_System11View(wm_Application.get_context(), this.text_content, username, group_title, this.send_status, this);
    }

    /**
     * "system11_user" opens the contact resolved from value2, and "system11_group" opens the
     * session resolved from value1 with the flag true. Any other key, or a uuid that does not
     * resolve, does nothing.
     */
    protected void do_link_to(String _link_to) {
        if (_link_to != null && _link_to.equals("system11_user")) {
            String uuid = wm_IMMgr.shared_mgr().get_uuid_from_value(this.value2);
            if (uuid != null && this.delegate != null) {
                this.delegate.open_contact(uuid);
            }
        }
        else if (_link_to != null && _link_to.equals("system11_group")) {
            String group_session_id = wm_IMMgr.shared_mgr().get_uuid_from_value(this.value1);
            if (group_session_id != null && this.delegate != null) {
                this.delegate.open_session(group_session_id, true);
            }
        }
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_system11(this);
    }

}
