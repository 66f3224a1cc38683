/*
 * Wraps Facebook login behind a single shared instance that reports the outcome through one
 * callback interface. Call init_facebook_sdk first, then init_login_manager to register the
 * callback on the callback manager it creates. loginWithFacebook starts the login screen, and the
 * host activity must pass its results to __onActivityResult so the SDK can deliver them. On
 * success a Graph request fetches the user's name before the callback fires, so success is
 * reported asynchronously and later than cancel or error.
 */
package im.mera.meraim_android.Classes;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

//----------------------------------------------------------------------------------------
public class wm_FacebookOAuth {
//----------------------------------------------------------------------------------------
public interface wm_FacebookOAuthLogin_CompleteBlock {
	/**
	 * On success, token, user_id, name and avatar_url are filled in. On cancel or error they are
	 * all null, and cancelled tells the two apart. extra_flag is false in every call shown here.
	 */
	void Login_CompleteBlock(boolean success, boolean cancelled, boolean extra_flag, String token, String user_id, String name, String avatar_url);
}

//----------------------------------------------------------------------------------------
static wm_FacebookOAuth __shared_facebook = null;
/**
 * The instance is created lazily on first use. This accessor is not synchronized.
 */
public static wm_FacebookOAuth shared_facebook() {
	if (__shared_facebook == null)
		__shared_facebook = new wm_FacebookOAuth();

	return __shared_facebook;
}

//----------------------------------------------------------------------------------------
private CallbackManager m_callback_manager;

// ----------------------------------------------------------------------------------------
wm_FacebookOAuthLogin_CompleteBlock	m_complete_block;

// ----------------------------------------------------------------------------------------
public void	init_facebook_sdk() {
	FacebookSdk.sdkInitialize(wm_Application.get_context());
	// The callback manager is created here and used by init_login_manager and __onActivityResult,
	// so this method must run before either of them.
	m_callback_manager = CallbackManager.Factory.create();
}

// ----------------------------------------------------------------------------------------
public void	init_login_manager(final wm_FacebookOAuthLogin_CompleteBlock	_complete_block){
	m_complete_block = _complete_block;

	// The listener calls the _complete_block parameter, not the m_complete_block field, so
	// changing the field later does not redirect these callbacks.
	LoginManager.getInstance().registerCallback(m_callback_manager, new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// Get The User Info
			AccessToken mAccessToken = AccessToken.getCurrentAccessToken();
			final String access_token = mAccessToken.getToken();

			// Request the user's name
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
					mAccessToken.getUserId(),
					null,
					HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// optString returns an empty string when the response has no name field. The
					// avatar URL is built from the user id rather than read from the response.
					JSONObject user = response.getJSONObject();
					String first_name = user.optString("name");
					String uuid = mAccessToken.getUserId();

					String picture_url = "https://graph.facebook.com/v2.6/" + uuid + "/picture";
					if (_complete_block != null)
						_complete_block.Login_CompleteBlock(true, false, false, access_token, uuid, first_name, picture_url);
				}
			});
			// The request runs in the background, so the success callback arrives only after the
			// Graph response returns.
			request.executeAsync();

		}

		@Override
		public void onCancel() {
			if (_complete_block != null)
				_complete_block.Login_CompleteBlock(false, true, false, null, null, null, null);
		}

		@Override
		public void onError(FacebookException error) {
			if (_complete_block != null)
				_complete_block.Login_CompleteBlock(false, false, false, null, null, null, null);
		}
	});

}

//----------------------------------------------------------------------------------------
public void loginWithFacebook(Activity activity)
{
	// Logging out first clears any cached session, so every call goes through the full login flow
	// and the success path reads a new token.
	logout();

	//  Starts the Login Activity
	LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile","user_friends"));
}

//----------------------------------------------------------------------------------------
public void __onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Forwards the activity result to the callback manager, which is what invokes the onSuccess,
	// onCancel or onError handler registered above.
	m_callback_manager.onActivityResult(requestCode, resultCode, data);
}

//----------------------------------------------------------------------------------------
public void logout()
{
	// The check keeps logout from touching LoginManager before init_facebook_sdk has run.
	if(FacebookSdk.isInitialized())
		LoginManager.getInstance().logOut();
}

//----------------------------------------------------------------------------------------
}
