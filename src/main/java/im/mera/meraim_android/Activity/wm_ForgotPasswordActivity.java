/*
 * Sends a password reset request for an email address. A text watcher validates the trimmed input
 * on every change and turns the reset button on or off, restyling its text color and stroke to
 * match. A click validates once more, shows a progress dialog and calls the API. The callback
 * shows a result dialog on the UI thread. On success the dialog closes the screen; on failure it
 * shows a network error or other error message. m_can_reset is the flag shared between the watcher
 * and reset_pwd.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.R;

public class wm_ForgotPasswordActivity extends wm_BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * True only while the current trimmed input passes is_valid_email; set on every text change.
     */
    boolean m_can_reset;
    EditText m_input_view;
    Button m_reset_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.forgot_password));
        }
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_input_view = (EditText) findViewById(R.id.input_view);
        m_reset_btn = (Button) findViewById(R.id.reset_btn);
        m_input_view.addTextChangedListener(this);
        // Starts disabled and grey because the field starts empty. The background is cast to
        // GradientDrawable, so the layout must give the button a shape drawable.
        m_reset_btn.setEnabled(false);
        GradientDrawable bgshape = (GradientDrawable) m_reset_btn.getBackground();
        bgshape.setStroke(1, getResources().getColor(R.color.font_color_middle_gray));
        m_reset_btn.setTextColor(getResources().getColor(R.color.font_color_middle_gray));

        // Created once here and reused for every reset request.
        m_progress_dialog = new ProgressDialog(this);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_forgot_password;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field rather than the s argument, and trims it, so leading or trailing spaces
        // do not fail validation.
        String email = m_input_view.getText().toString().trim();
        m_can_reset = wm_MailStore.shared_store().is_valid_email(email);
        // Stroke width is 1 dp converted to pixels through dip2px.
        int stroke_w = dip2px(this, 1f);
        if (m_can_reset) {
            m_reset_btn.setTextColor(getResources().getColor(R.color.b1));
            GradientDrawable bgshape = (GradientDrawable) m_reset_btn.getBackground();
            bgshape.setStroke(stroke_w, getResources().getColor(R.color.b1));
            m_reset_btn.setEnabled(true);
            // The listener is attached only once the input is valid; while the button is disabled
            // it gets no clicks.
            m_reset_btn.setOnClickListener(this);
        } else {
            m_reset_btn.setEnabled(false);
            m_reset_btn.setTextColor(getResources().getColor(R.color.font_color_middle_gray));
            GradientDrawable bgshape = (GradientDrawable) m_reset_btn.getBackground();
            bgshape.setStroke(stroke_w, getResources().getColor(R.color.font_color_middle_gray));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_btn:
                this.reset_pwd();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    *请求服务器重置密码
    **/
    public void reset_pwd() {
        // Re-reads and re-validates the text right before sending, in case the field changed after
        // the last watcher call.
        if (m_can_reset) {
            final String email = m_input_view.getText().toString().trim();
            m_can_reset = wm_MailStore.shared_store().is_valid_email(email);
            if (m_can_reset) {
                // Not cancelable, so the user cannot act again until the callback dismisses it.
                m_progress_dialog.setCancelable(false);
                m_progress_dialog.show();
                wm_APICaller.shared_caller().reset_password(email, new wm_APICaller.wm_APICaller_CompleteBlock2() {
                    @Override
                    public void CompleteBlock2(boolean succ, boolean network_err) {
                        //成功时提示重设密码邮件已发送，失败时按是否网络错误提示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_progress_dialog.dismiss();
                                // The activity is named explicitly because this inside the
                                // Runnable refers to the Runnable.
                                AlertDialog.Builder builder = new AlertDialog.Builder(wm_ForgotPasswordActivity.this);
                                // Only the success dialog gets a title; its OK button closes the
                                // whole screen.
                                if (succ) {
                                    builder.setTitle(getResources().getString(R.string.reset_password));
                                    builder.setMessage(getResources().getString(R.string.reset_pwemail_ok));
                                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish_activity(wm_ForgotPasswordActivity.this, true);
                                        }
                                    });
                                } else {
                                    // network_err picks between the two failure messages; OK only
                                    // dismisses the dialog, so the user can retry.
                                    if (network_err) {
                                        builder.setMessage(getResources().getString(R.string.reset_pwemail_err2));
                                    } else {
                                        builder.setMessage(getResources().getString(R.string.reset_pwemail_err));
                                    }
                                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                builder.show();
                            }
                        });
                    }
                });
            }
        }

    }
}
