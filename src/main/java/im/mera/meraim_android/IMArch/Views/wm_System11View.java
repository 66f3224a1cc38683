/*
 * Renders a system chat message asking the user to join a group. The requester's @name and the
 * group's #name are tappable links, and below them are either accept and refuse buttons or a final
 * status line. The constructor stores the prefixed names, the message and the status, and sets up
 * the bubble as a system sender. get_content_view builds the content from those fields, and
 * do_update_for_send_status changes the status and asks for a redraw.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

/**
 * Chat message for system's type 11 of message:
 *  xxxx yyy ask you to join the group.(with accept and refuse button)
 */
public class wm_System11View extends wm_BubbleTalk_Others_Text {
    private Context m_context;
    private String  m_username;
    private String  m_groupname;
    private String  m_message;
    /**
     * Last content view built by get_content_view, cleared when the status changes.
     */
    private View convertView;

    private wm_TextView m_title_textview;
    private wm_TextView m_qa_textview;
    private View        m_btn_layout;
    private ImageView   m_refuse_btn;
    private ImageView   m_accept_btn;
    private View        m_status_layout;
    private wm_TextView m_status_textview;


    public wm_System11View(Context context) {
        super(context);
    }

    public wm_System11View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_System11View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public wm_System11View(Context _context, String _message, String _username, String _groupname, int _status, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        m_context = _context;
        super.init_bubbletalk_view(wm_IMMgr.SYSTEM_UUID, _context.getResources().getString(R.string.system_name), true, _delegate);
        // The prefixes are kept in the stored values because those values are matched against link
        // URLs and searched for in the formatted title.
        m_username = "@"+_username;
        m_groupname = "#"+_groupname;
        m_message = _message;
        // send_status drives the content: 1 means pending, 0 expired, any negative value refused,
        // and any other value accepted.
        send_status = _status;
    }


    @Override
    protected View get_content_view() {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.wm_layout_system11, null);

        m_title_textview = (wm_TextView)convertView.findViewById(R.id.system11_title);
        m_qa_textview = (wm_TextView)convertView.findViewById(R.id.system11_question);
        m_btn_layout = convertView.findViewById(R.id.verify_btn_layout);
        m_refuse_btn = (ImageView)convertView.findViewById(R.id.cancel_btn);
        m_accept_btn = (ImageView)convertView.findViewById(R.id.accept_btn);
        m_status_layout = convertView.findViewById(R.id.verify_status_layout);
        m_status_textview = (wm_TextView)convertView.findViewById(R.id.status_msg);


        // the username and group name are clickable.
        m_title_textview.setLinkTextColor(m_context.getResources().getColor(R.color.a1));
        String title_text = String.format(m_context.getResources().getString(R.string.request_msg), m_username, m_groupname);
        // Example: user bob and group dev give "@bob" and "#dev" in the request_msg format, and
        // each becomes a link span whose URL is that same text.
        m_title_textview.setText(string_link(title_text, m_username, m_groupname));
        m_title_textview.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                // A URL is its span's own text, so comparing it with the stored names tells which
                // link was tapped.
                if (url.equals(m_username)) {
                    user_touched();
                }
                else if (url.equals(m_groupname)) {
                    group_touched();
                }
            }
        });


        m_qa_textview.setText(m_message);

        // accept or refuse
        if (send_status == 1) {
            // Pending shows only the buttons. Refuse reports 0 and accept reports 1 through
            // button_touched, and nothing happens while the delegate is null.
            m_btn_layout.setVisibility(View.VISIBLE);
            m_status_layout.setVisibility(View.GONE);

            m_refuse_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null) {
                        delegate.button_touched(0);
                    }
                }
            });

            m_accept_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null) {
                        delegate.button_touched(1);
                    }
                }
            });
        }
        else {
            // Any other status hides the buttons and shows a fixed text instead, so -1 shows
            // request_refused and 2 shows request_accepted.
            m_btn_layout.setVisibility(View.GONE);
            m_status_layout.setVisibility(View.VISIBLE);

            if (send_status == 0) {
                m_status_textview.setText(m_context.getResources().getString(R.string.request_expires));
            }
            // has refused
            else if (send_status < 0) {
                m_status_textview.setText(m_context.getResources().getString(R.string.request_refused));
            }
            else {
                m_status_textview.setText(getResources().getString(R.string.request_accepted));
            }
        }

        return convertView;
    }


    @Override
    public void do_update_for_send_status(int _send_status) {
        // The status must be set before do_update_view so the rebuilt content picks it up, and
        // clearing convertView drops the old content.
        send_status = _send_status;
        if (convertView != null) {
            convertView = null;
        }
        do_update_view();
    }


    /**
     * The username span always starts at index 0, so the format must put the username first. The
     * group span covers the first occurrence of the group name, which must appear in the text.
     */
    private SpannableString string_link(String _str, String _username, String _group_name) {
        SpannableString s = new SpannableString(_str);
        int start;
        int end;

        start = 0;
        end = _username.length();
        s.setSpan(new URLSpan(_username), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = s.toString().indexOf(_group_name);
        end = start + _group_name.length();
        s.setSpan(new URLSpan(_group_name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    /**
     * The delegate receives a fixed key for each link, not the name itself.
     */
    private void user_touched() {
        if (delegate != null) {
            delegate.link_to("system11_user");
        }
    }

    private void group_touched() {
        if (delegate != null) {
            delegate.link_to("system11_group");
        }
    }

}
