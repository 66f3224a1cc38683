/*
 * Edits a piece of text passed in through the "intent" bundle and hands the edited text back to
 * the caller. load_data reads the title, default text, length limits and multi-line flag. The
 * options menu supplies the done item, and onTextChanged recomputes its enabled state on every
 * edit. On done, the trimmed text is capped at the max length and returned under a key and result
 * code chosen by matching the title against string resources.
 */
package im.mera.meraim_android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.R;

// input 页面
public class wm_InputActivity extends wm_BaseActivity
		implements TextWatcher
{
	private String m_edit_title = null;
	private String m_edit_default = null;
	private int m_edit_min_len;
	private int m_edit_max_len;
	private EditText m_edit_text;
	private boolean m_cur_edit_multiple_line;

	private MenuItem m_done;

	/**
	 * These constants are passed to setResult as result codes; none of them is used here as a
	 * request code.
	 */
	private static final int REQUEST_NAME = 1002;
	private static final int REQUEST_STATUS_MSG = 1003;
	static int EDIT_DISPLAY_NAME = 8000;
	static int WELCOME_MSG = 1004;
	private static int VERIFICATION = 1005;

	protected void init_view(Bundle savedInstanceState)
	{
		m_edit_text = (EditText)findViewById(R.id.content);
		assert m_edit_text != null;

		m_edit_text.addTextChangedListener(this);
		m_edit_text.requestFocus();
	}

	protected void load_data()
	{
		Bundle _bundle = getIntent().getBundleExtra("intent");

		m_edit_title = _bundle.getString("m_edit_title");
		m_edit_default = _bundle.getString("m_edit_default");
		m_edit_min_len = _bundle.getInt("m_edit_min_len");
		m_edit_max_len = _bundle.getInt("m_edit_max_len");
		m_cur_edit_multiple_line = _bundle.getBoolean("m_cur_edit_multiple_line");

		// Text is only set once the done item exists, because setText fires onTextChanged, which
		// calls m_done; otherwise onCreateOptionsMenu sets the default.
		if (m_done != null && !wm_APICaller.is_empty(m_edit_default))
		{
			m_edit_text.setText(m_edit_default);
		}

		if (m_cur_edit_multiple_line == true)
		{
			// Multi-line editing gets a 200 dp minimum height, and single-line resets it to 0.
			m_edit_text.setMinimumHeight(dip2px(this, 200));
		}
		else
		{
			m_edit_text.setMinimumHeight(0);
		}

		set_activity_title();
	}

	protected int get_layout_id()
	{
		return R.layout.wm_activity_input;
	}

	@Override
	protected void set_activity_title()
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(m_edit_title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.wm_input_menu, menu);
		// m_done is assigned before the setText below, because the text watcher that setText
		// triggers uses it; the item starts disabled and is then enabled if the default already
		// meets the length limits.
		m_done = menu.findItem(R.id.action_done);
		m_done.setEnabled(false);

		if (!wm_APICaller.is_empty(m_edit_default))
		{
			m_edit_text.setText(m_edit_default);
			m_edit_text.setSelection(m_edit_default.length());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:

			finish_activity(this, true);
			break;
		case R.id.action_done:

			edit_done();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}



	private void edit_done()
	{
		String _content = m_edit_text.getText().toString().trim();

		// With a max length of 10, "  hello world!  " becomes "hello world!" after the trim and
		// then "hello worl" here. A max length of 0 stands for the default of 140, which the text
		// watcher already enforces, so nothing is cut.
		if (m_edit_max_len > 0 && _content.length() > m_edit_max_len)
		{
			_content = _content.substring(0, m_edit_max_len);
		}

		Intent _intent = new Intent();
		Bundle _bundle = new Bundle();

		// The title picks the result: a title that matches none of these resources sets no result
		// before finishing.
		if (m_edit_title.equals(getResources().getString(R.string.name)))
		{
			_bundle.putString("name", _content);
			_intent.putExtras(_bundle);
			setResult(REQUEST_NAME, _intent);
		}

		if (m_edit_title.equals(getResources().getString(R.string.status_message)))
		{
			_bundle.putString("status_message", _content);
			_intent.putExtras(_bundle);
			setResult(REQUEST_STATUS_MSG, _intent);
		}

		if (m_edit_title.equals(getResources().getString(R.string.alias_name)))
		{
			_bundle.putString("ailas_name", _content);
			_intent.putExtras(_bundle);
			setResult(EDIT_DISPLAY_NAME, _intent);
		}

		if (m_edit_title.equals(getResources().getString(R.string.group_welcome)))
		{
			_bundle.putString("group_welcome", _content);
			_intent.putExtras(_bundle);
			setResult(WELCOME_MSG, _intent);
		}

		if (m_edit_title.equals(getResources().getString(R.string.group_verification)))
		{
			_bundle.putString("group_verification", _content);
			_intent.putExtras(_bundle);
			setResult(VERIFICATION, _intent);
		}
		finish_activity(this, true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// a max length of 0 means the default of 140
		int _max_len = m_edit_max_len;
		if (_max_len == 0)
		{
			_max_len = 140;
		}

		String _str = m_edit_text.getText().toString().trim();
		// Length is checked after trimming, so with a minimum of 1 a field holding only spaces
		// keeps done disabled.
		if (_str.length() >= m_edit_min_len && _str.length() <= _max_len)
		{
			m_done.setEnabled(true);
		}
		else
		{
			m_done.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
