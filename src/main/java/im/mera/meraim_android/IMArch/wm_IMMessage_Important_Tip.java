/*
 * Represents a fixed tip message that carries only text, with no id, session, sender, date or
 * delegate, so sent is false. Its view receives only text_content, and save uses the general store
 * path.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_ImportantTipsView;

public class wm_IMMessage_Important_Tip extends wm_IMMessage {

    public wm_IMMessage_Important_Tip(String _message) {
        super("important_tip", _message, null, null, null, null, null, false, null);
    }

    protected wm_IMView do_get_view() {
        return new wm_ImportantTipsView(wm_Application.get_context(), this.text_content);
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_general(this);
    }

}
