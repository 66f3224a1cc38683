/*
 * Detail screen for one bound email, taken from the intent extras "email" and "verify". Removing
 * the email is offered only when the shared account has a uid. Resending the verification mail is
 * offered only when "verify" is true. Removal goes through a confirmation dialog and the unbind
 * request. On success the email is returned to the caller with result code ADD_OK and the screen
 * closes.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_IMEmailDetailsActivity extends wm_BaseActivity implements View.OnClickListener
{
	private wm_TextView m_bind_email;
	private wm_TextView m_bind_email_error;
	private boolean m_verifying;
	private View m_unbind_email_layout;
	private View resent_verify_layout;
	private String m_email;
	private wm_TextView m_unbind_email_text;
	/**
	 * The result code sent back to the caller after a successful unbind.
	 */
	private static int ADD_OK = 7002;

	@Override
	protected void init_view(Bundle savedInstanceState)
	{
		m_bind_email = (wm_TextView) findViewById(R.id.bind_emails);
		m_bind_email_error = (wm_TextView)findViewById(R.id.bind_emails_error);
		m_unbind_email_text = (wm_TextView)findViewById(R.id.unbind_email_text);
		m_unbind_email_layout = findViewById(R.id.unbind_email);
		resent_verify_layout = findViewById(R.id.resend_email);

		m_progress_dialog = new ProgressDialog(this);
	}

	@Override
	protected void load_data()
	{
		Intent it = getIntent();
		m_email = it.getStringExtra("email");
		m_verifying = it.getBooleanExtra("verify", false);

		m_bind_email.setText(m_email);

		String uid = wm_IMAccount.shared_account().uid;
		// The unbind click listener is attached only when a uid exists. Otherwise the row is
		// grayed out, shows the unregistered message and does nothing on tap.
		if(uid != null)
		{
			m_bind_email_error.setText("");
			m_unbind_email_text.setTextColor(getResources().getColor(R.color.font_color_apple_blue));
			m_unbind_email_layout.setOnClickListener(this);
		}
		else
		{
			m_bind_email_error.setText(getResources().getString(R.string.remove_unregistered));
			m_unbind_email_text.setTextColor(getResources().getColor(R.color.font_color_middle_gray));
		}

		// The resend row is visible and clickable only when the caller passed "verify" as true;
		// the extra defaults to false.
		if(m_verifying)
		{
			resent_verify_layout.setVisibility(View.VISIBLE);
			resent_verify_layout.setOnClickListener(this);
		}
		else
		{
			resent_verify_layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void set_activity_title()
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(getResources().getString(R.string.email));
	}

	@Override
	protected int get_layout_id()
	{
		return R.layout.wm_activity_im_email_detail;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish_activity(this, true);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.unbind_email:
				// The uid is checked again at click time before the confirmation is shown.
				String uid = wm_IMAccount.shared_account().uid;
				if(uid != null)
				{
					show_dialog();
				}
				break;
			case R.id.resend_email:
				// Sent with no completion callback, so the screen gives no feedback about the
				// result.
				wm_APICaller.shared_caller().resend_bind_email(m_email);
				break;
		}
	}

	public void show_dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(wm_IMEmailDetailsActivity.this);
		// The email is formatted into the confirmation text. Only the positive button goes on to
		// unbind.
		builder.setMessage(String.format(getResources().getString(R.string.remove_im_email_t), m_email));

		builder.setPositiveButton(getResources().getString(R.string.remove_im_email), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				unbind_email();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void unbind_email()
	{
		// Not cancelable, so the dialog closes only in the unbind callback.
		m_progress_dialog.setCancelable(false);
		m_progress_dialog.show();

		wm_APICaller.shared_caller().unbind_email(m_email, new wm_APICaller.wm_APICaller_CompleteBlock()
		{
			@Override
			public void CompleteBlock(final boolean succ)
			{
				// Moved to the UI thread because the callback dismisses the dialog, sets the
				// result and closes the screen.
				wm_IMEmailDetailsActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_progress_dialog.dismiss();

						if (succ)
						{
							Intent it = new Intent();
							it.putExtra("unbind_email", m_email);
							// The caller gets ADD_OK with the removed address under the
							// "unbind_email" extra.
							setResult(ADD_OK, it);

							finish_activity(wm_IMEmailDetailsActivity.this, true);
						}
						else
						{
							// On failure the error text says so and the screen stays open.
							m_bind_email_error.setText(getResources().getString(R.string.general_err));
						}
					}
				});
			}
		});
	}
}
