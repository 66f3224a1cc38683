/*
 * Runs the account registration screen: the user types an ID and a password, and the Done action
 * only becomes enabled once the server confirms the ID is free and the password has at least six
 * characters. Each ID edit schedules a delayed server check, and that check sets m_uid_available.
 * Both text watchers then call check_done, which is the single place that turns the menu item on
 * or off. Pressing Done sends the registration and, once the server accepts it, stores the returned
 * uid, page path and password on the shared wm_IMAccount, sets a result and finishes.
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

public class wm_RegisterActivity extends wm_BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Passed to setResult as the result code when registration completes.
     */
    private static final int REGISTER_DONE = 1004;
    private EditText m_mera_id_edt;
    private EditText m_password_edt;
    private Switch m_show_pwd;
    private wm_TextView m_mera_id_hint;
    /**
     * Stays null until onCreateOptionsMenu runs, so check_done must tolerate a missing item.
     */
    private MenuItem m_done;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_mera_id_edt = (EditText) findViewById(R.id.mera_id_edt);
        m_password_edt = (EditText) findViewById(R.id.password_edt);
        m_show_pwd = (Switch) findViewById(R.id.show_pwd_switch);
        m_mera_id_hint = (wm_TextView)findViewById(R.id.mera_id_hint);

        m_mera_id_edt.addTextChangedListener(mera_id_text_watcher);
        m_password_edt.addTextChangedListener(password_text_watcher);

        m_show_pwd.setOnCheckedChangeListener(this);

        // The password starts hidden; the switch's listener reverses these two settings when it is
        // turned on.
        m_password_edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_password_edt.setTransformationMethod(PasswordTransformationMethod.getInstance());

        m_progress_dialog = new ProgressDialog(this);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_register;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.register));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wm_input_menu, menu);
        m_done = menu.findItem(R.id.action_done);
        m_done.setTitle(getResources().getString(R.string.status_done));
        // Done starts disabled whatever the fields hold; it is re-evaluated only when a text
        // watcher fires.
        m_done.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Back navigation closes the screen without registering.
                finish_activity(this, true);
                break;
            }

            case R.id.action_done:
            {
                done();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            // Clearing the transformation shows the password as plain text while the switch is on.
            m_password_edt.setTransformationMethod(null);
            m_password_edt.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else
        {
            m_password_edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_password_edt.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Changing the input type moves the cursor, so it is put back at the end of the current
        // text.
        m_password_edt.setSelection(m_password_edt.getText().toString().length());
    }

    /**
     * Debounces ID input: every change clears availability at once, and one within the 0 to 63
     * character range also schedules one availability check 500 ms later.
     */
    private TextWatcher mera_id_text_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String mera_id = m_mera_id_edt.getText().toString();
            mera_id = mera_id.toLowerCase().trim();
            if (mera_id.length() > 0 && mera_id.length() < 64)
            {
                // The edited ID is unverified until its own check answers.
                m_uid_available = false;
                check_done();
                // Nothing cancels earlier posts, so each keystroke schedules its own check. Each
                // check reads the field's text when it runs, not the text at scheduling time.
                m_mera_id_edt.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        check_uid();
                    }
                }, 500);
            }
            else
            {
                // An empty ID, or one of 64+ characters, can never be available, so Done is
                // disabled immediately with no server call.
                m_uid_available = false;
                check_done();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher password_text_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Password length alone can change whether Done is allowed, so it is re-checked on
            // every edit.
            check_done();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void check_done()
    {
        if (m_done != null)
        {
            String pwd = m_password_edt.getText().toString();
            // Example: an available ID with password "abc12" (5 chars) keeps Done disabled; one
            // more character enables it.
            if (m_uid_available && pwd.length() >= 6)
            {
                m_done.setEnabled(true);
            }
            else
                m_done.setEnabled(false);
        }
    }

    /**
     * Written only on the UI thread, by the check_uid callbacks and the ID watcher, and read by
     * check_done.
     */
    private boolean m_uid_available;
    private void check_uid()
    {
        final String uid = m_mera_id_edt.getText().toString().trim();
        // The server is only asked about IDs of 5 to 63 characters after trimming. For example,
        // "abcd" (4) falls to the else branch and shows the length hint.
        if (uid.length() > 4 && uid.length() < 64)
        {
            wm_APICaller.shared_caller().check_uid(uid, new wm_APICaller.wm_APICaller_CheckUID_CompleteBlock() {
                @Override
                public void CheckUID_CompleteBlock(String uid, boolean used, boolean badwords, boolean succ)
                {
                    // The callback parameters are copied into finals so the Runnable can capture
                    // them.
                    final String _uid = uid;
                    final boolean _used = used;
                    final boolean _badwords = badwords;
                    final boolean _succ = succ;
                    // Hint text, colour and the Done state are view changes, so they are applied
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // An ID counts as available only when the request succeeded and the
                            // server reported it neither taken nor containing blocked words.
                            m_uid_available = (_succ && !_used && !_badwords);

                            check_done();

                            final String uid = _uid;
                            String result = null;
                            int result_color = 0;
                            // Hint priority: a failed request beats everything; otherwise "used"
                            // is reported before "bad words", and only a clean result gets the
                            // non-red colour.
                            if (_succ)
                            {
                                if (_used)
                                {
                                    result = String.format(getResources().getString(R.string.uid_used), uid);
                                    result_color = Color.RED;
                                }
                                else if (_badwords)
                                {
                                    result = String.format(getResources().getString(R.string.uid_invalid), uid);
                                    result_color = Color.RED;
                                }
                                else
                                {
                                    result = String.format(getResources().getString(R.string.uid_available), uid);
                                    result_color = getResources().getColor(R.color.c7);
                                }

                            }
                            else
                            {
                                result = getResources().getString(R.string.uid_check_failed);
                                result_color = Color.RED;
                            }

                            m_mera_id_hint.setText(result);
                            m_mera_id_hint.setTextColor(result_color);
                            m_mera_id_hint.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Shorter non-empty IDs get the length hint; an empty field changes no hint
                    // text but still disables Done.
                    if (uid.length() > 0)
                    {
                        String result = getResources().getString(R.string.mera_id_length);
                        m_mera_id_hint.setText(result);
                        m_mera_id_hint.setTextColor(Color.RED);
                    }

                    m_uid_available = false;
                    check_done();
                }
            });
        }
    }

    public void done()
    {
        // The progress dialog is made non-cancellable so the user cannot dismiss it while the
        // request is running.
        m_progress_dialog.setCancelable(false);

        String uid = m_mera_id_edt.getText().toString().trim();
        final String pwd = m_password_edt.getText().toString();
        // Repeats the ID and password length rules, because Done may be triggered with input that
        // has changed since the last check.
        if (uid.length() > 4 && uid.length() < 64 && pwd.length() >= 6)
        {
            m_progress_dialog.show();
            wm_APICaller.shared_caller().register_user(wm_IMAccount.shared_account().uuid,
                uid,
                // From the login screen there is no account yet: the name typed there is sent.
                getIntent().hasExtra("name") ? getIntent().getStringExtra("name") : wm_IMAccount.shared_account().get_name(),
                pwd,
                new wm_APICaller.wm_APICaller_RegisterUser_CompleteBlock() {
                    @Override
                    public void RegisterUser_CompleteBlock(boolean succ, String got_uuid, final String uid, String name, final String page_path, String xmpp_domain) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                m_progress_dialog.dismiss();
                                // A refused registration leaves the account as it is and the
                                // screen open for another try.
                                if (!succ)
                                {
                                    return;
                                }

                                // The shared account is updated with the server's uid and page
                                // path plus the locally typed password, and is marked as no longer
                                // a guest.
                                wm_IMAccount.shared_account().uid = uid;
                                wm_IMAccount.shared_account().set_password(pwd);
                                wm_IMAccount.shared_account().set_page_path(page_path);
                                wm_IMAccount.shared_account().set_guest(false);

                                Intent it = new Intent();
                                // The caller gets REGISTER_DONE together with an empty Intent as the
                                // outcome of this screen.
                                setResult(REGISTER_DONE, it);
                                finish();
                            }
                        });
                    }
                });
        }
    }
}
