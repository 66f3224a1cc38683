/*
 * Builds the bubble for a text message from another user. The constructor stores the text, the
 * at-me flag and, when a session reference is given, its uuid and a '#'-prefixed title, then runs
 * the other-side init. get_content_view renders the text with a red highlight on the reader's
 * @name and a clickable session link, sends link taps to the delegate, and lets a long click open
 * the menu without also firing a link.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_BubbleTalk_Others_Text  extends wm_BubbleTalk_Others {
    private String m_text;
    private boolean m_at_me;
    private String m_at_session_id;
    private String m_at_session_title;

    public wm_BubbleTalk_Others_Text(Context context) {
        super(context);
    }

    public wm_BubbleTalk_Others_Text(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_BubbleTalk_Others_Text(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public wm_BubbleTalk_Others_Text(Context context, String message, String sender_uuid,
                                     String sender_name, boolean show_name, boolean at_me, String at_session,
                                     wm_IMView.wm_IMView_Delegate delegate){
        super(context, null, 0);
        m_text = message;
        m_at_me = at_me;
        m_context = context;
        if(at_session != null) {
            // The same session value yields both the id opened on tap and the title searched for
            // in the text.
            m_at_session_id = wm_IMMgr.shared_mgr().get_uuid_from_value(at_session);
            m_at_session_title = "#" + wm_IMMgr.shared_mgr().get_name_from_value(at_session);
        }
        // get_content_view reads the fields set above, so they hold their values before this call.
        super.init_bubbletalk_view(sender_uuid, sender_name, show_name, delegate);
    }
    protected View get_content_view(){
        // A fresh layout is inflated on every call, so each call builds new spans and listeners.
        View convertView = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_layout_chat_text_other, null);
        final wm_TextView text_view = (wm_TextView) convertView.findViewById(R.id.chat_content);
        text_view.setLinkTextColor(m_context.getResources().getColor(R.color.a1));
        text_view.setTextColor(m_context.getResources().getColor(R.color.a2));
        SpannableStringBuilder word_to_span = new SpannableStringBuilder(m_text);

        if(m_at_me) {
            String at_name = "@" + wm_IMAccount.shared_account().get_name();
            // Only the first occurrence is marked; e.g. name Ann in "hi @Ann" gives start 3 and
            // end 7, while a missing name gives -1 and no span.
            int start = m_text.indexOf(at_name);
            int end = start + at_name.length();
            if(start >= 0)
                word_to_span.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text_view.setTextColor(m_context.getResources().getColor(R.color.a2));
        }
        if(!wm_APICaller.is_empty(m_at_session_id) && !wm_APICaller.is_empty(m_at_session_title)
                && m_text.contains(m_at_session_title)){
            // A title missing from the text gets no link, and the text shows plain.
            int start = word_to_span.toString().indexOf(m_at_session_title);
            int end = start + m_at_session_title.length();
            // The title itself serves as the URLSpan's url, and an underline and a click span
            // cover the same range.
            word_to_span.setSpan(new URLSpan(m_at_session_title), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            CharacterStyle span = new UnderlineSpan();
            word_to_span.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickspan= new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no delegate the tap does nothing.
                    if(delegate != null){
                        delegate.open_session(m_at_session_id);
                    }
                }
            };
            word_to_span.setSpan(clickspan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text_view.setTextColor(m_context.getResources().getColor(R.color.a2));
        text_view.setText(word_to_span);
        text_view.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                // a tag set by the long click swallows the following link click
                if(text_view.getTag() != null){
                    text_view.setTag(null);
                    return;
                }
                // Other links go to the delegate as a url to open.
                if(delegate != null){
                    delegate.open_url(url);
                }
            }
        });
        // Subclasses can return true from disable_menu to drop the long-click menu.
        if(!disable_menu()) {
            text_view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The tag marks the long press, so the link click its release may trigger is
                    // skipped; returning false leaves the event unconsumed.
                    v.setTag(m_text);
                    label_long_touched();

                    return false;
                }
            });
        }
        return convertView;
    }
    protected boolean disable_menu() {return false;};
}
