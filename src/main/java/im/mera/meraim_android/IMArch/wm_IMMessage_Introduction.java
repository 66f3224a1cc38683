/*
 * Represents an introduction message built from text and a delegate only, with no id, session,
 * sender or date. Its view gets the message itself as delegate, so view events reach the host
 * through the base forwarders. save uses the general store path.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_IntroductionView;

public class wm_IMMessage_Introduction extends wm_IMMessage {

    public wm_IMMessage_Introduction(String _message, wm_IMMessage_Delegate _delegate) {
        super("introduction", _message, null, null, null, null, null, false, _delegate);
    }

    protected wm_IMView do_get_view() {
        return new wm_IntroductionView(wm_Application.get_context(), this.text_content, this);
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_general(this);
    }

}
