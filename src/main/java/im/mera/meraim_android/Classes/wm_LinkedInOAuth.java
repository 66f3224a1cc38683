/*
 * Supplies LinkedIn settings to the wm_Oauth base class: an authorization-code URL built from the
 * client id and callback, the token endpoint, the credentials, and a profile URL. got_profile
 * parses the returned profile JSON into inherited fields and then calls done().
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class wm_LinkedInOAuth extends  wm_Oauth
{
    static String m_client_id = "YOUR_LINKEDIN_CLIENT_ID";
    static String m_secret = "YOUR_LINKEDIN_CLIENT_SECRET";
    static String m_callback = "http://localhost";

    public wm_LinkedInOAuth(WebView _webview, Context _context, wm_OAuthDelegate _delegate, ProgressDialog _dialog)
    {
        super(_webview, _context, _delegate, _dialog);
    }

    public String get_service_id() { return "LinkedIn"; }

    public String get_auth_code_url()
    {
        String url = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id=" +
            m_client_id + "&redirect_uri=" + m_callback + "&state=dfbba6a73d460daec5c";

        return url;
    }

    public String get_token_url() { return "https://www.linkedin.com/uas/oauth2/accessToken"; }
    public String get_client_id() { return m_client_id; }
    public String get_secret() { return m_secret; }
    public String get_callback() { return m_callback; }
    /**
     * The URL ends with an empty oauth2_access_token parameter, so an access token has to be
     * appended to complete the request.
     */
    public String get_profile_api_url() { return "https://api.linkedin.com/v1/people/~:(id,formatted-name,email-address,picture-url)?format=json&oauth2_access_token="; }
    public boolean get_profile_api_bearer() { return true; }

    public void got_profile(String _profile)
    {
        try {
            JSONObject obj = new JSONObject(_profile);

            // optString yields an empty string for a missing key, so an absent name, email or id
            // becomes empty rather than null.
            m_name = obj.optString("formattedName");
            m_email = obj.optString("emailAddress");
            // pictureUrl is read only when it is present and non-null; otherwise m_picture keeps
            // whatever value it already had.
            if (!obj.isNull("pictureUrl"))
                m_picture = obj.optString("pictureUrl");
            m_user_id = obj.optString("id");

            // Reached only after a successful parse; malformed JSON prints the stack trace, and
            // done() is not called.
            done();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
