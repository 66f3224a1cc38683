/*
 * The login screen, shown while no account is stored: start as a guest under a name, log in with a
 * user ID and password, register a user ID, or sign in with Facebook, Google, LinkedIn or Twitter.
 * Every way ends with the shared account set and the home screen opened.
 */
package im.mera.meraim_android.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_FacebookOAuth;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;

public class wm_LoginActivity extends wm_BaseActivity implements View.OnClickListener {
    private static final int OAUTH_REQUEST = 3000;
    private static final int REGISTER_REQUEST = 1000;
    private static final int REGISTER_DONE = 1004;
    private static final int AUTH_DONE = 20001;

    private EditText m_name;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_login;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_name = (EditText) findViewById(R.id.login_name);
        int[] ids = {R.id.login_guest, R.id.login_id, R.id.login_register, R.id.login_facebook,
                R.id.login_google, R.id.login_linkedin, R.id.login_twitter};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        m_progress_dialog = new ProgressDialog(this);
        m_progress_dialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ID login and register screens set the account themselves and close.
        if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid)) {
            open_main();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_guest:
                start_as_guest();
                break;
            case R.id.login_id:
                intent_to_activity(this, new Intent(this, wm_IMAuthActivity.class), 0, true);
                break;
            case R.id.login_register:
                // The new account is registered under the name typed here.
                String name = typed_name();
                if (name.length() > 0) {
                    intent_to_activity(this, new Intent(this, wm_RegisterActivity.class).putExtra("name", name), REGISTER_REQUEST, true);
                }
                break;
            case R.id.login_facebook:
                login_with_facebook();
                break;
            case R.id.login_google:
                login_with_oauth("google");
                break;
            case R.id.login_linkedin:
                login_with_oauth("linkedin");
                break;
            case R.id.login_twitter:
                login_with_oauth("twitter");
                break;
        }
    }

    /** The name typed, or "" after telling the user that one is needed. */
    private String typed_name() {
        String name = m_name.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_SHORT).show();
        }
        return name;
    }

    private void start_as_guest() {
        final String name = typed_name();
        if (name.length() == 0) {
            return;
        }
        hide_keyboard();
        m_progress_dialog.show();
        wm_APICaller.shared_caller().guest_user(name, new wm_APICaller.wm_APICaller_RegisterUser_CompleteBlock() {
            @Override
            public void RegisterUser_CompleteBlock(final boolean succ, final String uuid, String uid, final String got_name, String page_path, String xmpp_domain) {
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        m_progress_dialog.dismiss();
                        if (succ && uuid != null) {
                            wm_IMAccount account = wm_IMAccount.shared_account();
                            account.uuid = uuid;
                            account.save();
                            account.set_guest(true);
                            account.set_name(got_name != null ? got_name : name);
                            // A guest has no password of its own: the one made here is its
                            // credential from now on.
                            account.set_password(UUID.randomUUID().toString());
                            wm_IMAuthActivity.load_account(uuid);
                            open_main();
                        } else {
                            show_failed();
                        }
                    }
                });
            }
        });
    }

    private void login_with_facebook() {
        wm_FacebookOAuth.shared_facebook().init_facebook_sdk();
        wm_FacebookOAuth.shared_facebook().init_login_manager(new wm_FacebookOAuth.wm_FacebookOAuthLogin_CompleteBlock() {
            @Override
            public void Login_CompleteBlock(boolean success, boolean cancelled, boolean extra_flag, String token, String user_id, String name, String avatar_url) {
                if (success) {
                    thirdparty_login("facebook", token, name);
                } else if (!cancelled) {
                    show_failed();
                }
            }
        });
        wm_FacebookOAuth.shared_facebook().loginWithFacebook(this);
    }

    private void login_with_oauth(String _type) {
        Intent it = new Intent(this, wm_OAuthLoginActivity.class);
        it.putExtra("oauth_type", _type);
        intent_to_activity(this, it, OAUTH_REQUEST, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OAUTH_REQUEST) {
            if (resultCode == AUTH_DONE && data != null) {
                thirdparty_login(data.getStringExtra("type"), data.getStringExtra("access_token"), data.getStringExtra("name"));
            }
        } else if (requestCode == REGISTER_REQUEST) {
            if (resultCode == REGISTER_DONE) {
                m_progress_dialog.show();
                wait_for_account(100);
            }
        } else {
            wm_FacebookOAuth.shared_facebook().__onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A user ID registered here has no uuid until the auth_user that the register screen's
     * set_password sends comes back: the home screen opens once it did.
     */
    private void wait_for_account(final int _tries) {
        if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid)) {
            m_progress_dialog.dismiss();
            wm_IMAuthActivity.load_account(wm_IMAccount.shared_account().uuid);
            open_main();
        } else if (_tries <= 0) {
            m_progress_dialog.dismiss();
            show_failed();
        } else {
            m_name.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wait_for_account(_tries - 1);
                }
            }, 200);
        }
    }

    private void thirdparty_login(String _type, String _token, final String _name) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                m_progress_dialog.show();
            }
        });
        wm_APICaller.shared_caller().thirdparty_user(_type, _token, new wm_APICaller.wm_APICaller_ThirdpartyUser_CompleteBlock() {
            @Override
            public void wm_APICaller_ThirdpartyUser_CompleteBlock(final boolean succ, final String uuid, final String uid, String type, String thirdparty_id,
                                                                  final String name, final String password, final String page_path, final String xmpp_domain) {
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        m_progress_dialog.dismiss();
                        if (succ && uuid != null && password != null) {
                            wm_IMAccount account = wm_IMAccount.shared_account();
                            account.uuid = uuid;
                            account.uid = uid;
                            account.set_page_path(page_path);
                            account.set_password_directly(password, xmpp_domain);
                            // A new account has no name on the server yet: it takes the provider's.
                            if (name != null || _name != null) {
                                account.set_name(name != null ? name : _name);
                            }
                            wm_IMAuthActivity.load_account(uuid);
                            open_main();
                        } else {
                            show_failed();
                        }
                    }
                });
            }
        });
    }

    private void show_failed() {
        new AlertDialog.Builder(this).setMessage(R.string.login_failed).setPositiveButton(R.string.ok, null).show();
    }

    private void open_main() {
        if (!isFinishing()) {
            startActivity(new Intent(this, wm_MainActivity.class));
            finish();
        }
    }
}
