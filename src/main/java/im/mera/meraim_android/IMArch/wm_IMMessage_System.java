/*
 * Represents a system notice built from text and a delegate only. Its view gets the message as
 * delegate, so taps reach the host through the base forwarders, and save goes through the general
 * store path.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_SystemMsgView;

public class wm_IMMessage_System extends wm_IMMessage {

    public wm_IMMessage_System(String _message, wm_IMMessage_Delegate _delegate) {
        super("system", _message, null, null, null, null, null, false, _delegate);
    }

    protected wm_IMView do_get_view() {
        return new wm_SystemMsgView(wm_Application.get_context(), this.text_content, this);
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_general(this);
    }

}
