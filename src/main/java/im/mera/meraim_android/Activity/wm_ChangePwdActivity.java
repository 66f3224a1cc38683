/*
 * Lets the signed-in user set a new password: the account's uid is shown, the new password goes
 * into a masked field with a switch to reveal it, and the done menu item stays disabled until at
 * least six characters are entered. Pressing done sends the new password with the account's stored
 * sha1_password through wm_APICaller, behind a non-cancellable progress dialog. On success the
 * account's password is updated and the screen closes; on failure a red message appears below the
 * field and the done state is recomputed.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_ChangePwdActivity extends wm_BaseActivity implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    static String KEY_IM_ACCOUNT = "com.getwemail.ios.im_account";
    static String KEY_IM_PASSWORD = "com.getwemail.ios.im_password";
    private wm_TextView m_uid;
    private EditText m_password;
    private Switch m_show_password;
    private MenuItem m_done;
    private wm_TextView m_footer;
    private String old_pw_md5;
    private boolean from_pw_md5;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_uid = (wm_TextView) findViewById(R.id.user_mera_id);
        m_footer = (wm_TextView) findViewById(R.id.change_pw_fail);
        assert m_footer != null;
        m_footer.setVisibility(View.GONE);
        m_password = (EditText) findViewById(R.id.new_pwd);
        assert m_password != null;
        // Starts masked; the switch listener swaps between this and plain text.
        m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        m_password.addTextChangedListener(this);
        m_show_password = (Switch) findViewById(R.id.switch_pwd);
        assert m_show_password != null;
        m_show_password.setOnCheckedChangeListener(this);
        m_progress_dialog = new ProgressDialog(this);
    }

    @Override
    protected void load_data() {
        Intent it = getIntent();
        // Values passed in by the caller; old_pw_md5 is replaced in done() before anything is
        // sent.
        old_pw_md5 = it.getStringExtra("old_pw_md5");
        from_pw_md5 = it.getBooleanExtra("from_pw_md5", false);
        String uid = wm_IMAccount.shared_account().uid;
        m_uid.setText(uid);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_change_pwd;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.change_password));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wm_input_menu, menu);
        // Done starts disabled; only check_done enables it, once the text is long enough.
        m_done = menu.findItem(R.id.action_done);
        m_done.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
            case R.id.action_done:
                done();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Revealing drops the transformation and switches to plain text input; hiding restores
            // both.
            m_password.setTransformationMethod(null);
            m_password.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_password.setTransformationMethod(new PasswordTransformationMethod());
        }
        // Changing input type and transformation can move the cursor, so it is put back at the end
        // of the text.
        m_password.setSelection(m_password.getText().toString().length());
    }

    private void check_done() {
        // Six characters or more enables done, e.g. five characters leave it disabled and six
        // enable it; every character counts, spaces included.
        if (m_password.getText().toString().length() >= 6) {
            m_done.setEnabled(true);
        } else {
            m_done.setEnabled(false);
        }
    }

    private void done() {
        // Not cancellable, so the user cannot leave while the request runs; the callback dismisses
        // it.
        m_progress_dialog.setCancelable(false);
        m_progress_dialog.show();
        final String password = m_password.getText().toString();
        // The stored sha1_password is what gets sent as the old password, whatever the intent
        // supplied.
        old_pw_md5 = wm_IMAccount.shared_account().sha1_password;
        wm_APICaller.shared_caller().update_im_password(password, old_pw_md5, new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(final boolean _is_succ) {
                // UI changes are posted to the main thread because the callback's thread is not
                // fixed here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_progress_dialog.dismiss();
                        if (_is_succ) {
                            // The stored password changes only after the call reports success, so
                            // a failed request leaves the account as it was.
                            wm_IMAccount.shared_account().set_password(password);
                            m_footer.setVisibility(View.GONE);
                            finish_activity(wm_ChangePwdActivity.this, true);
                        } else {
                            // Done is recomputed from the current text, so it stays usable for
                            // another try.
                            check_done();
                            m_footer.setText(getResources().getString(R.string.change_pw_failed));
                            m_footer.setTextColor(Color.RED);
                            m_footer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit rechecks the length rule for the done item.
        check_done();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
