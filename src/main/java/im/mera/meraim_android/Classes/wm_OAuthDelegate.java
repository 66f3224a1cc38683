/*
 * Callbacks an OAuth flow reports through: webview readiness, success with tokens and profile
 * fields, or an error message.
 */
package im.mera.meraim_android.Classes;

public interface wm_OAuthDelegate {
    public void webview_ready();
    public void oauth_done(String token, String secret, String refresh_token, String user_id, String username, String email, String picture);
    public void oauth_error(String error_msg);
}
