/*
 * Represents a plain text message that may carry a list of mentioned user uuids and an at_session
 * value. The view depends on sent. Own messages get the self bubble with their send status. Other
 * messages get a bubble that shows the sender name in group sessions and is told whether the
 * current account is among the mentioned uuids.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Others_Text;
import im.mera.meraim_android.IMArch.Views.wm_BubbleTalk_Self_Text;
import im.mera.meraim_android.IMArch.Views.wm_IMView;

import java.util.ArrayList;
import java.util.Date;

public class wm_IMMessage_Text extends wm_IMMessage {
    public ArrayList<String> at_uuids;
    /**
     * Passed unchanged to both bubble types.
     */
    public String at_session;

    public wm_IMMessage_Text(String _message,
                             String _msg_id,
                             String _session_id,
                             String _sender,
                             String _sender_name,
                             Date _date,
                             ArrayList<String> _at_uuids,
                             String _at_session,
                             wm_IMMessage_Delegate _delegate) {
        super("text", _message, _msg_id, _session_id, _sender,
                _sender_name, _date, false, _delegate);

        this.at_uuids = _at_uuids;
        this.at_session = _at_session;
    }

    protected wm_IMView do_get_view() {
        wm_IMView r;

        if (sent) {
            r = new wm_BubbleTalk_Self_Text(wm_Application.get_context(),
                                            text_content,
                                            send_status,
                                            sender_name,
                                            at_session,
                                            this);
        }
        else {
            wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(this.session_id);

            // Defaults to showing the name when the session cannot be found; otherwise the name is
            // shown only for group sessions.
            boolean show_name = true;
            if (session != null) {
                show_name = session.group;
            }

            // Stays false when the list is null or empty, or when the account uuid is null; it
            // becomes true only when the account uuid appears in at_uuids.
            boolean at_me = false;
            if (this.at_uuids != null && this.at_uuids.size() > 0) {
                if (wm_IMAccount.shared_account().uuid != null &&
                        this.at_uuids.contains(wm_IMAccount.shared_account().uuid)) {
                    at_me = true;
                }
            }

            r = new wm_BubbleTalk_Others_Text(wm_Application.get_context(), text_content,
                                                sender_uuid, sender_name, show_name, at_me, at_session, this);
        }

        return r;
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_text(this);
    }

    /**
     * Only passes the link to the base, which sends it to the delegate if there is one.
     */
    protected void do_link_to(String _link_to) {
        super.do_link_to(_link_to);
    }

}
