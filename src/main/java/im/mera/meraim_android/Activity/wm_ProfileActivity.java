/*
 * The account's own profile, opened from the settings tab's first row: the header shows the
 * avatar, name, user ID and status. The edit item turns the header into edit mode (name typed in
 * place, avatar picked and cropped); done sends the changes with put_im_avatar and put_im_name.
 * The status row edits the status through wm_InputActivity (put_status_msg). Registered users can
 * change their password; log out removes this device, wipes the local data and returns to the
 * login screen.
 */
package im.mera.meraim_android.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_FacebookOAuth;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_ProfileChangeEvent;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_InfoEditLayout;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_ProfileActivity extends wm_BaseActivity implements View.OnClickListener {
    private static final int REQUEST_STATUS_MSG = 1003;

    private wm_InfoEditLayout m_profile_header;
    private wm_TextView m_status_row;
    private wm_TextView m_change_pwd_row;
    private boolean is_editting = true;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_profile;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_profile_header = (wm_InfoEditLayout) findViewById(R.id.profile_header);
        m_profile_header.init_with_activity(this, getSupportActionBar(), false, 0);
        m_status_row = (wm_TextView) findViewById(R.id.profile_status);
        m_change_pwd_row = (wm_TextView) findViewById(R.id.profile_change_pwd);
        m_status_row.setOnClickListener(this);
        m_change_pwd_row.setOnClickListener(this);
        findViewById(R.id.profile_logout).setOnClickListener(this);
    }

    @Override
    protected void load_data() {
        wm_IMAccount account = wm_IMAccount.shared_account();
        m_profile_header.set_avatar_image(account.get_avatar(true));
        m_profile_header.set_name(account.get_name());
        m_profile_header.set_mera_id(account.uid);
        m_profile_header.set_status_msg(account.get_status_msg());
        m_status_row.setText(wm_APICaller.is_empty(account.get_status_msg()) ? getString(R.string.status_message) : account.get_status_msg());
        m_change_pwd_row.setVisibility(wm_APICaller.is_empty(account.uid) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.my_profile));
        }
    }

    @Override
    protected void onDestroy() {
        m_profile_header.release_image_listener();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        getMenuInflater().inflate(R.menu.wm_input_menu, _menu);
        _menu.findItem(R.id.action_done).setTitle(getResources().getString(R.string.edit));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
            case R.id.action_done:
                if (!is_editting) {
                    item.setTitle(getResources().getString(R.string.edit));
                    done();
                } else {
                    item.setTitle(getResources().getString(R.string.status_done));
                }
                is_editting = !is_editting;
                m_profile_header.start_edit_animator(is_editting);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_status:
                Intent it = new Intent(this, wm_InputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("m_edit_title", getResources().getString(R.string.status_message));
                bundle.putString("m_edit_default", wm_IMAccount.shared_account().get_status_msg());
                bundle.putInt("m_edit_max_len", 140);
                bundle.putBoolean("m_cur_edit_multiple_line", true);
                it.putExtra("intent", bundle);
                intent_to_activity(this, it, REQUEST_STATUS_MSG, true);
                break;
            case R.id.profile_change_pwd:
                intent_to_activity(this, new Intent(this, wm_ChangePwdActivity.class), 0, true);
                break;
            case R.id.profile_logout:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.logout_prompt)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log_out();
                            }
                        }).show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STATUS_MSG && resultCode == REQUEST_STATUS_MSG && data != null) {
            final String status_msg = data.getExtras().getString("status_message");
            wm_APICaller.shared_caller().put_im_status_msg(status_msg, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    profile_saved(succ, null, status_msg, null);
                }
            });
        }
    }

    /**
     * Sends a picked avatar and a changed, non-empty name; each is stored locally once the server
     * took it.
     */
    private void done() {
        final String name = m_profile_header.get_name_text().getText().toString().trim();
        final byte[] avatar_data = m_profile_header.get_pick_image_data();
        if (avatar_data != null) {
            wm_APICaller.shared_caller().put_im_avatar(avatar_data, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    profile_saved(succ, null, null, avatar_data);
                }
            });
        }
        if (name.length() > 0 && !name.equals(wm_IMAccount.shared_account().get_name())) {
            wm_APICaller.shared_caller().put_im_name(name, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    profile_saved(succ, name, null, null);
                }
            });
        } else {
            m_profile_header.set_name(wm_IMAccount.shared_account().get_name());
        }
    }

    private void profile_saved(final boolean _succ, final String _name, final String _status_msg, final byte[] _avatar_data) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (_succ) {
                    if (_name != null) {
                        wm_IMAccount.shared_account().set_name(_name);
                    }
                    if (_status_msg != null) {
                        wm_IMAccount.shared_account().set_status_msg(_status_msg);
                    }
                    if (_avatar_data != null) {
                        wm_IMAccount.shared_account().set_avatar_data(_avatar_data);
                        m_profile_header.clear_pick_image_data();
                    }
                    EventBus.getDefault().post(new wm_ProfileChangeEvent(true));
                } else {
                    Toast.makeText(wm_ProfileActivity.this, R.string.general_err, Toast.LENGTH_SHORT).show();
                }
                load_data();
            }
        });
    }

    private void log_out() {
        wm_APICaller.shared_caller().remove_device(new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(boolean succ) {
                // The device's removal has been sent with the account's credentials: the local
                // account and its data go now.
                wm_IMAccount.shared_account().delete_account();
                wm_MailStore.shared_store().clear_all_im_data();
                wm_Contacts.shared_contacts().clear_all();
                wm_FacebookOAuth.shared_facebook().logout();

                Intent it = new Intent(wm_ProfileActivity.this, wm_LoginActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
                finish();
            }
        }, null);
    }
}
