/*
 * Base for bubbles of messages from other users: its init records whether the sender name is
 * shown, then calls the parent init with a send status of 0 and the self flag false.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;

public class wm_BubbleTalk_Others extends wm_BubbleTalk_View {

    public wm_BubbleTalk_Others(Context context) {
        super(context);
    }

    public wm_BubbleTalk_Others(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_BubbleTalk_Others(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init_bubbletalk_view(String _sender_uuid, String _sender_name, boolean _show_name, wm_IMView.wm_IMView_Delegate _delegate){
        m_show_name = _show_name;
        super.init_bubbletalk_view(_sender_uuid, 0, false, _sender_name, _delegate);
    }

    /**
     * Empty here; the voice subclass overrides it.
     */
    public void draw_others(){

    }

}
