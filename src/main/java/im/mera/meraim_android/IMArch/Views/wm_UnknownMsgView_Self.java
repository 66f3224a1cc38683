/*
 * Shows a placeholder bubble on the user's own side for a message type the app cannot display.
 * get_content_view builds a fresh body on each call, with the fixed unknown_msg text in orange on
 * the own-side bubble background.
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
 * The view for unknown type of messages in self's view panel. This is shown when
 * the the app received a message type that it can not handle.
 */
public class wm_UnknownMsgView_Self extends wm_BubbleTalk_View {
    wm_TextView m_text_view;


    public wm_UnknownMsgView_Self(Context context) {
        super(context);
    }

    public wm_UnknownMsgView_Self(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_UnknownMsgView_Self(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public wm_UnknownMsgView_Self(Context _context, String _name, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        // The base initializer receives the inherited sender_uuid field as it stands here, because
        // this constructor sets nothing before this call. The name and delegate are passed
        // through.
        super.init_bubbletalk_view(sender_uuid, 1, true, _name, _delegate);
    }

    @Override
    protected View get_content_view() {
        // Each call inflates a new view, and m_text_view is repointed to the text field in that
        // view.
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_chat_text, null);

        // set content
        m_text_view = (wm_TextView)convertView.findViewById(R.id.chat_content);
        m_text_view.setTextColor(m_context.getResources().getColor(R.color.font_color_orange));
        convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wm_bubble_self_bg));

        m_text_view.setText(m_context.getResources().getString(R.string.unknown_msg));

        return convertView;
    }


}
