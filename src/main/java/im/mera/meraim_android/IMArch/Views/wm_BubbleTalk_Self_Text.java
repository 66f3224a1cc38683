/*
 * Builds the chat bubble for a text message that the current account sent. The long constructor
 * stores the message. When an at-session value is given, it resolves that value through the shared
 * manager into a session id and a title prefixed with "#". When the base class draws its content,
 * get_content_view inflates the text layout, turns the first occurrence of that title into an
 * underlined link that asks the delegate to open the session, and sends other link clicks to
 * open_url. draw_others uses send_status to show the spinner, the resend icon or neither.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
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

public class wm_BubbleTalk_Self_Text extends wm_BubbleTalk_View {
    private String m_msg;
    private String m_at_session_id;
    private String m_at_session_title;

    public wm_BubbleTalk_Self_Text(Context context){
        super(context, null, 0);
    }

    public wm_BubbleTalk_Self_Text(Context context, AttributeSet attrs){
        super(context, attrs, 0);
    }

    public wm_BubbleTalk_Self_Text(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor sets m_msg, and get_content_view builds its spannable from m_msg. The
     * three view constructors therefore leave the bubble without text to draw.
     */
    public wm_BubbleTalk_Self_Text(Context _context, String _message, int _send_status, String _name, String _at_session, wm_IMView.wm_IMView_Delegate _delegate) {
        super(_context, null, 0);

        m_msg = _message;

        if (_at_session != null) {
            m_at_session_id = wm_IMMgr.shared_mgr().get_uuid_from_value(_at_session);
            m_at_session_title = "#" + wm_IMMgr.shared_mgr().get_name_from_value(_at_session);
        }

        // The sender is always the signed-in account, and is_self is true. Because of this, the
        // base class inflates the self layout, which holds the spinner and failure icon that
        // draw_others uses.
        super.init_bubbletalk_view(wm_IMAccount.shared_account().uuid, _send_status, true, _name, _delegate);
    }

    @Override
    protected View get_content_view() {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_chat_text_self, null);

        final wm_TextView text_view = (wm_TextView) convertView.findViewById(R.id.chat_content);
        text_view.setTextColor(Color.WHITE);

        SpannableStringBuilder word_to_span = new SpannableStringBuilder(m_msg);

        // The id and the title must both be non-empty before a link is built. A missing at-session
        // leaves both null.
        if (!wm_APICaller.is_empty(m_at_session_id) && !wm_APICaller.is_empty(m_at_session_title)
                && m_msg.contains(m_at_session_title)) {
            // A title that is not in the message gets no link, and the text shows plain.
            int start1 = word_to_span.toString().indexOf(m_at_session_title);
            // indexOf finds only the first match, so a title repeated in the message is linked
            // once. For example, "#dev" at index 6 spans 6 to 10, and the end index is exclusive.
            int end1 = start1 + m_at_session_title.length();
            // The URLSpan carries the title as its URL. The underline and the ClickableSpan then
            // cover exactly the same range.
            word_to_span.setSpan(new URLSpan(m_at_session_title), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            CharacterStyle span = new UnderlineSpan();
            word_to_span.setSpan(span, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickspan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (delegate != null) {
                        delegate.open_session(m_at_session_id);
                    }
                }
            };

            word_to_span.setSpan(clickspan, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        text_view.setText(word_to_span);
        // The link colour is set to white, matching the text, so the link stands out only by its
        // underline.
        text_view.setLinkTextColor(Color.WHITE);

        text_view.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                // a long press sets the tag; the click that follows it is swallowed
                if (text_view.getTag() != null) {
                    text_view.setTag(null);
                } else {
                    if (delegate != null) {
                        delegate.open_url(url);
                    }
                }
            }
        });

        text_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setTag(m_msg);
                label_long_touched();
                // Returning false leaves the long press unconsumed. The touch that ends it can
                // then still reach the link handler, which uses the tag check to ignore it.
                return false;
            }
        });

        return convertView;
    }

    @Override
    public void draw_others() {
        // A status of 0 means the message is still sending, so only the spinner shows. Here
        // m_sending_status is not null-checked because the self layout always provides it.
        if (send_status == 0) {
            m_sending_status.setVisibility(VISIBLE);
            if (m_chat_failure != null) {
                m_chat_failure.setVisibility(GONE);
            }
        } else {
            if (m_sending_status != null) {
                m_sending_status.setVisibility(GONE);
            }
            // A negative status means sending failed. The failure icon becomes clickable and
            // offers a resend, while a positive status hides both indicators.
            if(send_status < 0) {
                if (m_chat_failure != null) {
                    m_chat_failure.setVisibility(VISIBLE);
                    m_chat_failure.setImageResource(R.mipmap.failure);
                    m_chat_failure.setClickable(true);

                    m_chat_failure.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            failure_flag_touched();
                        }
                    });
                }
            } else {
                if (m_chat_failure != null) {
                    m_chat_failure.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * The resend request goes to the delegate with this view's context and is dropped when no
     * delegate is set.
     */
    private void failure_flag_touched() {
        if (delegate != null) {
            delegate.failure_resend(m_context);
        }
    }
}
