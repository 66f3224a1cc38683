package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import im.mera.meraim_android.R;

public class wm_MessagesJumpView extends RelativeLayout {

	private Context m_context;

	private wm_TextView m_unread_text;

	public wm_MessagesJumpView(Context context) {
		super(context);
		this.m_context = context;
	}

	public wm_MessagesJumpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_context = context;
		init_view();
	}

	public wm_MessagesJumpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.m_context = context;
	}

	private void init_view() {

		inflate(m_context, R.layout.wm_layout_jump_message, this);

		m_unread_text = (wm_TextView) findViewById(R.id.unread_text);
	}

	public void set_unread_message(String _text) {
		if (m_unread_text != null) {
			m_unread_text.setText(_text);
		}
	}
}
