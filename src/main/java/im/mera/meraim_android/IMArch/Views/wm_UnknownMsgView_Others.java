/*
 * Shows a placeholder bubble on the other party's side for a message type the app cannot display.
 * The content constructor sets up the sender header through init_bubbletalk_view. get_content_view
 * builds the body, which is always the fixed unknown_msg text in middle grey on the other-party
 * bubble background.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

/**
 *
 * The view for unknown type of messages in other's view panel. This is shown when
 * the the app received a message type that it can not handle.
 */
public class wm_UnknownMsgView_Others extends wm_BubbleTalk_Others {
    wm_TextView m_text_view;


    public wm_UnknownMsgView_Others(Context context) {
        super(context);
    }

    public wm_UnknownMsgView_Others(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_UnknownMsgView_Others(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public wm_UnknownMsgView_Others(Context _context, String _sender_uuid, String _sender_name, boolean _show_name, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        // The sender uuid, name, show-name flag and delegate go to the base initializer unchanged.
        super.init_bubbletalk_view(_sender_uuid, _sender_name, _show_name, _delegate);
    }

    @Override
    protected View get_content_view() {
        // Each call inflates a new view, and m_text_view is repointed to the text field in that
        // view.
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_chat_text, null);

        // set content
        m_text_view = (wm_TextView)convertView.findViewById(R.id.chat_content);
        // The bubble background is set on the inflated root, so it frames the whole body.
        convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wm_bubble_other_bg));


        m_text_view.setTextColor(m_context.getResources().getColor(R.color.font_color_middle_gray));
        m_text_view.setText(m_context.getResources().getString(R.string.unknown_msg));

        return convertView;
    }


}
