/*
 * Supplies the Google-specific pieces of the wm_Oauth flow: the authorization URL built from
 * client id, callback and requested scopes, the token and profile URLs, and parsing of the
 * returned profile JSON into email, name and picture before calling done().
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class wm_GoogleOAuth extends wm_Oauth	{
	static String m_client_id	= "YOUR_GOOGLE_CLIENT_ID";
	static String m_secret		= "YOUR_GOOGLE_CLIENT_SECRET";
	static String m_callback	= "http://localhost";
	static String m_scope		= "https://mail.google.com+https://www.googleapis.com/auth/gmail.modify+https://www.googleapis.com/auth/userinfo.email+https://www.googleapis.com/auth/userinfo.profile+https://www.google.com/calendar/feeds/+http://www.google.com/m8/feeds/";
	static String m_visibleactions = "http://schemas.google.com/AddActivity";
	
	public wm_GoogleOAuth(WebView _wv, Context _ctx, wm_OAuthDelegate _del, ProgressDialog _d) {
		super(_wv, _ctx, _del, _d);
	}
	
	public wm_GoogleOAuth() {
	}
	
	@Override
	public String get_auth_code_url()	{
		// The scope list is already joined with '+', which the query decodes as the spaces
		// separating scopes, so the values are appended without further encoding.
		String code_url = "https://accounts.google.com/o/oauth2/auth?response_type=code" +
				"&client_id=" + m_client_id + 
				"&redirect_uri=" + m_callback + 
			    "&scope="	+m_scope +
			    "&data-requestvisibleactions=" + m_visibleactions;
		
		return code_url;
	}
	
	@Override
	public String get_token_url() 	{
		return "https://accounts.google.com/o/oauth2/token";
	}
	
	@Override
	public String get_client_id() 	{
		return m_client_id;
	}
	
	@Override
	public String get_secret() 	{
		return m_secret;
	}
	
	@Override
	public String get_callback() 	{
		return m_callback;
	}
	
	@Override
	public String get_profile_api_url() 	{
		return "https://www.googleapis.com/oauth2/v1/userinfo";
	}
	
	@Override
	public void got_profile(String _profile) 	{
		try {
	    	// optString returns an empty string for a missing key, so a profile without a picture
	    	// still reaches done(); JSON that does not parse only prints the stack trace, and
	    	// done() is not called.
	    	JSONObject jsonObject = new JSONObject(_profile);
	    	m_email = jsonObject.optString("email");
	    	m_name = jsonObject.optString("name");
	    	m_picture = jsonObject.optString("picture");
	    	done();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String get_service_id() {
		return "Google";
	}

}
