/*
 * Lets the user bind an email address. While they type, each valid address is checked with the
 * server and a prompt appears if it is already bound; the Done item is enabled only for a valid
 * address. Done binds the email, refetches the bound emails and returns them to the caller as
 * "binding_emails" with result code ADD_OK, then finishes.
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
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_IMAddEmailActivity extends wm_BaseActivity implements TextWatcher{

    private EditText m_input_email;
    private wm_TextView m_add_fail;
    /**
     * Null until onCreateOptionsMenu runs; check_done skips it until then, and the menu then
     * applies the same check.
     */
    private MenuItem m_done;

    /**
     * Holds the message currently meant for m_add_fail; it is reset on each bind check.
     */
    private String m_bind_prompt;

    /**
     * Result code the caller receives only when both the bind and the refresh of bound emails
     * succeed.
     */
    private static int ADD_OK = 7002;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_input_email = (EditText)findViewById(R.id.input_email);
        assert m_input_email != null;
        m_input_email.addTextChangedListener(this);

        m_add_fail = (wm_TextView)findViewById(R.id.add_email_fail);
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(getResources().getString(R.string.add_bind_email));
        }
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_add_email;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wm_input_menu,menu);

        m_done = menu.findItem(R.id.action_done);
        // Enabled only while the text is a valid address, as when it is restored after a turn.
        check_done();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish_activity(this,true);
                break;
            case R.id.action_done:
                done();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed input: a valid address goes to the server check, which also updates Done, while
        // an invalid one only updates Done.
        String input = m_input_email.getText().toString().trim();
        if(wm_MailStore.shared_store().is_valid_email(input)){
            check_bind();
        }
        else{
            check_done();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void check_done(){
        // Done follows only the validity of the trimmed text; an address that is already bound
        // still leaves Done enabled.
        if (m_done != null){
            m_done.setEnabled(wm_MailStore.shared_store().is_valid_email(m_input_email.getText().toString().trim()));
        }
    }

    private void check_bind(){
        final String input = m_input_email.getText().toString().trim();
        if(wm_MailStore.shared_store().is_valid_email(input)){
            // input is captured as final so the prompt names the exact address that was checked.
            wm_APICaller.shared_caller().check_email_bind(input,new wm_APICaller.wm_APICaller_CheckEmailBind_CompleteBlock() {
                @Override
                public void CheckEmailBind_CompleteBlock(String email, final boolean bind, final boolean succ) {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           // The stored prompt is cleared first; on a failed check (succ false),
                           // m_add_fail keeps whatever it last showed.
                           m_bind_prompt = null;
                           check_done();
                           if (succ){
                               if(bind){
                                   m_bind_prompt = String.format(getResources().getString(R.string.email_bounded),input);
                                   m_add_fail.setVisibility(View.VISIBLE);
                                   m_add_fail.setText(m_bind_prompt);
                               }
                               else{
                                   m_bind_prompt = null;
                                   m_add_fail.setVisibility(View.GONE);
                                   m_add_fail.setText(m_bind_prompt);
                               }
                           }
                       }
                   });
                }
            });
        }
        else {
            check_done();
        }
    }

    private void done(){
        String email = m_input_email.getText().toString().trim();
        if(wm_MailStore.shared_store().is_valid_email(email)){
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            // The dismiss is posted to the UI thread, and on success the updated list of bound
            // emails is fetched before finishing.
            wm_APICaller.shared_caller().bind_email(email, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });
                    if(succ){
                        wm_APICaller.shared_caller().get_bind_emails(new wm_APICaller.wm_APICaller_CompleteBlock() {
                            @Override
                            public void CompleteBlock(final boolean succ) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the refresh fails, the activity still finishes but
                                        // sets no result, so the caller receives the default
                                        // result.
                                        if(succ){
                                            ArrayList<String> binding_emails = wm_IMAccount.shared_account().binding_emails;
                                            Intent it = new Intent();
                                            it.putStringArrayListExtra("binding_emails",binding_emails);
                                            setResult(ADD_OK,it);
                                        }
                                        finish_activity(wm_IMAddEmailActivity.this,true);
                                    }
                                });
                            }
                        });
                    }
                    else{
                        // On a failed bind, the failure message is shown on the UI thread and the
                        // screen stays open for another try.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_bind_prompt = getResources().getString(R.string.bind_failed);
                                m_add_fail.setVisibility(View.VISIBLE);
                                m_add_fail.setText(m_bind_prompt);
                            }
                        });
                    }
                }
            });

        }
    }

}
