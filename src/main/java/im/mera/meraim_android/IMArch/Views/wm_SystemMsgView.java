/*
 * Shows a plain text message from the system by passing it to the base text bubble with the system
 * UUID and a fixed sender name. disable_menu returns true for every instance.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;

import im.mera.meraim_android.IMArch.wm_IMMgr;

/**
 * Plain text message sent by the system.
 */
public class wm_SystemMsgView extends wm_BubbleTalk_Others_Text {

    public wm_SystemMsgView(Context context) {
        super(context);
    }

    public wm_SystemMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_SystemMsgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public wm_SystemMsgView(Context _context, String _msg, wm_IMView_Delegate _delegate) {
        super(_context, _msg, wm_IMMgr.SYSTEM_UUID, "Mera", true, false, null, _delegate);
    }


    @Override
    protected boolean disable_menu() {
        return true;
    }
}
