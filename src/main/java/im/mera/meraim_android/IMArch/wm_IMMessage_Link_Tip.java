/*
 * Represents a tip message that carries a link target. The view gets the text and link_to and
 * reports taps back through the message; the base do_link_to then passes the link to the delegate.
 * disable_link_tip in the base class casts to this class's view type, and save uses a link-tip
 * store method.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_LinkTipsView;

public class wm_IMMessage_Link_Tip extends wm_IMMessage {

    public String link_to;

    public wm_IMMessage_Link_Tip(String _message, String _link_to, wm_IMMessage_Delegate _delegate) {
        super("link_tip", _message, null, null, null, null, null, false, _delegate);
        this.link_to = _link_to;
    }

    protected wm_IMView do_get_view() {
        return new wm_LinkTipsView(wm_Application.get_context(), this.text_content, this.link_to, this);
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_link_tip(this);
    }

}
