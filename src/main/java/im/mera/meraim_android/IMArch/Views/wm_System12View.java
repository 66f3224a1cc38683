/*
 * Renders a system chat message saying a group was closed, with the group's #name as a tappable
 * link reported to the delegate. The constructor stores the prefixed name and sets up the bubble
 * as a system sender. get_content_view formats the text into a fresh content view on each call.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

/**
 * Chat message for system's type 12 of message:
 *  该群已关闭
 */
public class wm_System12View extends wm_BubbleTalk_Others_Text {
    private String  m_groupname;


    public wm_System12View(Context context) {
        super(context);
    }

    public wm_System12View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_System12View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public wm_System12View(Context _context, String _groupname, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        m_context = _context;
        super.init_bubbletalk_view(wm_IMMgr.SYSTEM_UUID, _context.getResources().getString(R.string.system_name), true, _delegate);
        m_groupname = "#"+_groupname;
    }


    @Override
    protected View get_content_view() {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_chat_text_other, null);

        wm_TextView info_text = (wm_TextView)convertView.findViewById(R.id.chat_content);
        info_text.setTextColor(m_context.getResources().getColor(R.color.a2));
        // Auto-link detection is turned off so that setting the text does not rerun link
        // detection, which would replace the URLSpan added by string_link.
        info_text.setAutoLinkMask(0);
        info_text.setLinkTextColor(m_context.getResources().getColor(R.color.a1));

        String title_text = String.format(m_context.getResources().getString(R.string.closed_group_in), m_groupname);
        info_text.setText(string_link(title_text, m_groupname));
        info_text.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                // The span's URL equals the #name text, so a match means the group link was
                // tapped.
                if (url.equals(m_groupname)) {
                    group_touched();
                }
            }
        });


        return convertView;
    }


    private void group_touched() {
        if (delegate != null) {
            // The delegate gets a fixed key rather than the group name.
            delegate.link_to("system12_group");
        }
    }

    /**
     * Spans the first occurrence of the group name. For example, "#dev" found at index 10 gives
     * the span 10 to 14. The name must be present in the text.
     */
    private SpannableString string_link(String _str, String _group_name) {
        SpannableString s = new SpannableString(_str);
        int start;
        int end;

        start = s.toString().indexOf(_group_name);
        end = start + _group_name.length();
        s.setSpan(new URLSpan(_group_name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

}
