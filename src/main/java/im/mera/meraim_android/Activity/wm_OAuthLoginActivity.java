/*
 * Runs a third-party sign-in inside a web view and returns the signed-in account to the launching
 * activity. The "oauth_type" extra picks the provider. onCreate reads it and starts a Twitter,
 * Google or LinkedIn flow, giving each flow the web view, the shared progress dialog and this
 * activity as its delegate. The flows report back through oauth_done, oauth_error and
 * webview_ready, and each of these posts its view changes to the UI thread. On success the account
 * data goes into a result bundle with code AUTH_DONE and the activity finishes; for Google the
 * refresh token and account are first stored in the key chain under "mera.im".
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import im.mera.meraim_android.Classes.wm_GoogleOAuth;
import im.mera.meraim_android.Classes.wm_KeyChain;
import im.mera.meraim_android.Classes.wm_LinkedInOAuth;
import im.mera.meraim_android.Classes.wm_OAuthDelegate;
import im.mera.meraim_android.Classes.wm_Oauth;
import im.mera.meraim_android.Classes.wm_TwitterOAuth;
import im.mera.meraim_android.R;

import java.util.HashMap;
import java.util.Map;

public class wm_OAuthLoginActivity extends wm_BaseActivity implements wm_OAuthDelegate{
	/**
	 * Result code set on every successful sign-in; the launching activity receives it as the
	 * resultCode.
	 */
	private static int AUTH_DONE = 20001;
	
    /**
     * Either "twitter", "google" or "linkedin". Any other value starts no flow, and later
     * callbacks then set no result.
     */
    public String m_oauth_type;
    
    /**
     * Set only for Twitter, which uses its own class; m_oauth holds the Google or LinkedIn flow
     * instead.
     */
    public wm_TwitterOAuth m_twitter_oauth;
    
    public wm_Oauth m_oauth;
    
    ProgressDialog m_dialog;

    private WebView m_webview;
    private ProgressBar m_webview_loading;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type must be read before init_oauth_type calls equals on it. A missing extra leaves
        // it null, and that call would then throw.
        this.get_intent();
        this.init_oauth_type();
    }

    public void get_intent(){
        Intent i = getIntent();
        this.m_oauth_type = i.getStringExtra("oauth_type");
    }

    public void init_oauth_type(){
        // The checks are separate ifs, but a type matches at most one of them. Twitter shows the
        // spinner itself and starts through init_with_wb rather than start_oauth.
        if(this.m_oauth_type.equals("twitter")) {
        	// Uses views and the dialog that init_view assigns, so init_view must have run before
        	// this method.
        	this.m_webview_loading.setVisibility(View.VISIBLE);
        	this.m_twitter_oauth = new wm_TwitterOAuth();
        	this.m_twitter_oauth.init_with_wb(this.m_webview, this, this, this.m_dialog);
        }
        
        if(this.m_oauth_type.equals("google")) {
        	this.m_oauth = new wm_GoogleOAuth(this.m_webview, this, this, this.m_dialog);
        	this.m_oauth.start_oauth();
        }
        
        if(this.m_oauth_type.equals("linkedin")) {
        	this.m_oauth = new wm_LinkedInOAuth(this.m_webview, this, this, this.m_dialog);
        	this.m_oauth.start_oauth();
        }
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        this.m_webview = (WebView) this.findViewById(R.id.imlogin_webview);
        this.m_webview_loading = (ProgressBar) this.findViewById(R.id.webview_loading);
        this.m_dialog = new ProgressDialog(this);
    	this.m_dialog.setCancelable(false);
    }

    @Override
    protected void set_activity_title() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_oauth_login;
    }

    public void oauth_done(final String access_token, final String access_secret, final String refresh_token, final String uuid, 
    		final String user_name, final String email, final String pic_url) {
        // Delegate callbacks may come from a non-UI thread, and views may only be changed on the
        // UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webview_loading.setVisibility(View.GONE);
                m_webview.setVisibility(View.GONE);
                
                if(m_oauth_type.equals("twitter")) {
                	// A result is sent only when the matching flow object was created by
                	// init_oauth_type.
                	if(m_twitter_oauth != null) {
                		Intent it = new Intent();
                		Bundle bundle = new Bundle();
                		bundle.putString("type", wm_OAuthLoginActivity.this.m_oauth_type);
                		// Twitter returns both a token and a secret, joined into one string. For
                		// example, "abc" and "xyz" become "abc#MERA#xyz". Email is always null for
                		// Twitter and LinkedIn.
                		bundle.putString("access_token", access_token + "#MERA#" + access_secret);
                		bundle.putString("user_id", uuid);
                		bundle.putString("email", null);
                		bundle.putString("name", user_name);
                		bundle.putString("picture_url", pic_url);
                		it.putExtras(bundle);
                		
                		setResult(AUTH_DONE, it);
                		finish_activity(wm_OAuthLoginActivity.this, true);
                	}
                }//if(oauth_type)
                
                if(m_oauth_type.equals("linkedin")) {
                	if(m_oauth != null) {
                		Intent it = new Intent();
                		Bundle bundle = new Bundle();
                		bundle.putString("type", wm_OAuthLoginActivity.this.m_oauth_type);
                		bundle.putString("access_token", access_token);
                		bundle.putString("user_id", uuid);
                		bundle.putString("email", null);
                		bundle.putString("name", user_name);
                		bundle.putString("picture_url", pic_url);
                		it.putExtras(bundle);
                		
                		setResult(AUTH_DONE, it);
                		finish_activity(wm_OAuthLoginActivity.this, true);
                	}
                }//if(oauth_type)
                
                if(m_oauth_type.equals("google")) {
                	if(m_oauth != null) {
	                	// Loads the existing map so that other stored entries are kept. When
	                	// nothing has been saved yet, the result is null and an empty map is used.
	                	Map<String, String> kc = wm_KeyChain.load("mera.im");
	                	if(kc == null) {
	                		kc = new HashMap<String, String>();
	                	}
	                    // Each Google sign-in overwrites the previously stored token and account.
	                    kc.put("oauth_google_refresh_token", refresh_token);
	                    kc.put("oauth_google_account", email);
	                    wm_KeyChain.save("mera.im", kc);
	                    
	                    Intent it = new Intent();
	                    Bundle bundle = new Bundle();
	                    bundle.putString("type", wm_OAuthLoginActivity.this.m_oauth_type);
	                    bundle.putString("access_token", access_token);
	                    bundle.putString("user_id", uuid);
	                    bundle.putString("email", email);
	                    bundle.putString("name", user_name);
	                    bundle.putString("picture_url", pic_url);
	                    it.putExtras(bundle);
	                    
	                    setResult(AUTH_DONE, it);
	                    finish_activity(wm_OAuthLoginActivity.this, true);
                	}
                }
                
            }//run
        });
    }

    /**
     * Hides both views but sets no result and does not finish, so the activity stays open until
     * the user leaves it.
     */
    public void oauth_error(String _error) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// TODO show error/fail hint
                m_webview_loading.setVisibility(View.GONE);
                m_webview.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides only the spinner, so the web view remains visible for the user to sign in.
     */
    public void webview_ready() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webview_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through the home button calls no setResult, so the caller gets no
                // AUTH_DONE result.
                finish_activity(this, true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The dialog belongs to this activity and is shared with the flow objects. Dismissing it
    	// here keeps it from staying attached to a destroyed window.
    	this.m_dialog.dismiss();
    }
    

}
