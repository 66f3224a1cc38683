/*
 * Login screen that takes an ID and a password, authenticates them through the shared API caller,
 * and on success loads the account's IM sessions. The done action appears only when the trimmed
 * inputs pass a length check, and every text change in either field re-runs that check. On success
 * the returned identifiers and credentials are written into the shared account and the screen
 * closes. A user-info fetch is then chained to a session fetch, whose results are saved on the
 * named IM manager thread before the manager reloads. On failure the screen stays open and shows a
 * red error line.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_IMAuthActivity extends wm_BaseActivity implements View.OnClickListener, TextWatcher
{
	private wm_TextView m_mera_id;
	private EditText m_password;
	private wm_TextView m_result;

	private MenuItem m_done;

	private wm_TextView m_forgot_pwd;

	@Override
	protected void init_view(Bundle savedInstanceState)
	{
		super.init_view(savedInstanceState);

		m_mera_id = (wm_TextView) findViewById(R.id.user_mera_id);
		m_password = (EditText) findViewById(R.id.new_pwd);
		m_result = (wm_TextView) findViewById(R.id.change_pw_fail);

		m_forgot_pwd = (wm_TextView) findViewById(R.id.forgot_pwd);
		assert m_forgot_pwd != null;
		m_forgot_pwd.setOnClickListener(this);

		m_mera_id.addTextChangedListener(this);
		m_password.addTextChangedListener(this);

		// Prefills the ID from the shared account, or an empty string when no uid is stored yet.
		// Both cases fire the text listener while m_done is still null.
		if (wm_IMAccount.shared_account().uid != null)
		{
			m_mera_id.setText(wm_IMAccount.shared_account().uid);
		}
		else
		{
			m_mera_id.setText("");
		}
		m_mera_id.setSelectAllOnFocus(true);

		// Created here and reused by done(), which shows it before the request and dismisses it in
		// the callback.
		m_progress_dialog = new ProgressDialog(this);
	}

	@Override
	protected int get_layout_id()
	{
		return R.layout.wm_activity_imauth;
	}

	@Override
	protected void load_data()
	{
		super.load_data();
	}

	@Override
	protected void set_activity_title()
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(getResources().getString(R.string.login));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.wm_input_menu, menu);

		m_done = menu.findItem(R.id.action_done);

		String uid = m_mera_id.getText().toString().trim();
		String password = m_password.getText().toString().trim();

		// The trimmed uid must be 5 to 63 characters long and the password non-empty. For example,
		// "abcd" (length 4) hides the done action, while "abcde" with any password shows it.
		boolean enable = uid.length() > 4 && uid.length() < 64 && password.length() > 0;
		m_done.setVisible(enable);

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
				done();
				break;
		}

		// Both handled cases still fall through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.forgot_pwd:
				Intent it = new Intent(this, wm_ForgotPasswordActivity.class);
				intent_to_activity(this, it, 0, true);
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		String uid = m_mera_id.getText().toString().trim();
		String password = m_password.getText().toString().trim();

		// The menu is built after init_view, so text changes that arrive before
		// onCreateOptionsMenu find no item to update.
		if (m_done != null)
		{
			boolean enable = uid.length() > 4 && uid.length() < 64 && password.length() > 0;
			m_done.setVisible(enable);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	private void done()
	{
		hide_keyboard();

		// Stops any API actions already running before the new auth request starts.
		wm_APICaller.shared_caller().stop_all_act();
		// Not cancelable, so the dialog can only close through the callback's dismiss.
		m_progress_dialog.setCancelable(false);
		m_progress_dialog.show();

		// Captured as finals so the callback stores exactly the trimmed values that were sent.
		final String uid = m_mera_id.getText().toString().trim();
		final String password = m_password.getText().toString().trim();

		wm_APICaller.shared_caller().auth_user(uid, null, password, new wm_APICaller.wm_APICaller_AuthUser_CompleteBlock()
		{
			@Override
			public void AuthUser_CompleteBlock(final String got_uuid, final String got_page_path, final String xmpp_domain, final boolean succ, final boolean network_err)
			{
				// The auth callback is moved onto the main queue because it touches the dialog and
				// the views.
				wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
				{

					@Override
					public void run()
					{
						m_progress_dialog.dismiss();

						if (succ)// success
						{
							// The uuid and uid are set before the page path and password, and the
							// user info is refreshed only after all four are stored.
							wm_IMAccount.shared_account().uuid = got_uuid;
							wm_IMAccount.shared_account().uid = uid;
							wm_IMAccount.shared_account().set_page_path(got_page_path);
							wm_IMAccount.shared_account().set_password_directly(password, xmpp_domain);

							m_done.setVisible(false);

							// The screen closes before the follow-up fetches, which continue
							// without it.
							finish_activity(wm_IMAuthActivity.this, true);

							load_account(got_uuid);
						}
						else// failed
						{
							m_result.setText(getResources().getString(R.string.login_failed));
							// An ARGB value, so the error text is fully opaque red.
							m_result.setTextColor(0xffff0000);
						}

					}
				});
			}
		});
	}

	/**
	 * What every way in runs once the account is set: the user info, then the account's sessions,
	 * saved on the IM manager's thread before the manager reloads.
	 */
	public static void load_account(final String got_uuid)
	{
		wm_UserInfo.shared_userinfo().refresh();

		wm_APICaller.shared_caller().get_user_info(new wm_APICaller.wm_APICaller_CompleteBlock()
		{
			@Override
			public void CompleteBlock(boolean succ)
			{
				// Runs whatever the user-info result was, and is keyed by the
				// uuid from auth rather than by the typed ID.
				wm_APICaller.shared_caller().get_im_sessions(got_uuid, new wm_APICaller.wm_APICaller_GetIMSessions_CompleteBlock()
				{
					@Override
					public void GetIMSessions_CompleteBlock(final ArrayList<wm_IMSession> got_sessions)
					{
						// All store writes and the reload run on this named
						// thread, not on the main queue.
						wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable()
						{
							@Override
							public void run()
							{
								// A null or empty result skips the batch, but the
								// reload below still runs.
								if (got_sessions != null && got_sessions.size() > 0)
								{
									// batch update the fetched sessions
									wm_MailStore.shared_store().im_session_begin_batch_update();

									for (wm_IMSession session : got_sessions)
									{
										wm_MailStore.shared_store().save_im_session(session, got_uuid);
										wm_IMMgr.shared_mgr().check_and_generate_welcome_msg_for_group(session);
									}

									wm_MailStore.shared_store().im_session_end_batch_update();
								}

								wm_IMMgr.shared_mgr().reload(true);
							}
						});
					}
				});
			}
		});
	}
}
