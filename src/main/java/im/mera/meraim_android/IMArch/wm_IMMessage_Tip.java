/*
 * Represents a system tip line in a conversation. It holds only text, renders it in a tips view
 * and stores itself through the general message save.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_TipsView;

public class wm_IMMessage_Tip extends wm_IMMessage
{
    public wm_IMMessage_Tip(String _message)
    {
        // Sender, ids and date are all null and the flag is false, so the tip text is the only
        // content.
        super("tip", _message, null, null, null, null, null, false, null);
    }

    protected wm_IMView do_get_view() {
        return new wm_TipsView(wm_Application.get_context(), this.text_content);
    }

    public boolean save() {
        return wm_MailStore.shared_store().save_im_message_general(this);
    }
}
