package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;

import im.mera.meraim_android.R;

/**
 * The view to serve as the seperator between unread and read messages.
 */
public class wm_UnreadMsgSep extends wm_TipsView {
    /**
     * The AttributeSet constructor inflates nothing; init_with_tips inflates the layout once and
     * shows the unread_msgs_sep text.
     */
    public wm_UnreadMsgSep(Context context) {
        super(context, (AttributeSet) null);
        super.init_with_tips(context, context.getResources().getString(R.string.unread_msgs_sep));
    }

    public wm_UnreadMsgSep(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public wm_UnreadMsgSep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
