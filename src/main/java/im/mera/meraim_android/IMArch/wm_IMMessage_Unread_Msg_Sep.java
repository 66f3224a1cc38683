/*
 * Marker item that separates unread messages in the message list. It has no text, sender or id,
 * renders as a separator view and is never persisted.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.Views.wm_UnreadMsgSep;

public class wm_IMMessage_Unread_Msg_Sep extends wm_IMMessage
{
    public wm_IMMessage_Unread_Msg_Sep()
    {
        super("unread_msg_sep", null, null, null, null, null, null, false, null);
    }

    protected wm_IMView do_get_view()
    {
        return new wm_UnreadMsgSep(wm_Application.get_context());
    };

    public boolean save()
    {
        // Reports success without writing anything, because the separator exists only in the list.
        return true;
    }
}
