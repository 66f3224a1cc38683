/*
 * Every step after init_with_wb hangs on fields it fills in order: the request token and secret
 * from the first call feed the authorise URL, the check in got_callback and the signing of the
 * exchange, and the access token and secret then sign the profile call. Network work runs on
 * worker threads, first one started here and then the one the inherited get_access_token_by_code
 * uses for do_get_access_token_by_code, while outcomes go back through wm_Oauth's handlers. Every
 * request to Twitter goes through signed_request, which builds the OAuth Authorization header.
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter sign-in in the web view of wm_OAuthLoginActivity, beside wm_GoogleOAuth and
 * wm_LinkedInOAuth. Twitter speaks OAuth 1.0a, so init_with_wb runs its own steps on wm_Oauth's
 * fields and handlers: a request token signed with the app's consumer key, Twitter's authorise
 * page for it, the redirect to localhost carrying oauth_token and oauth_verifier, the exchange for
 * the user's access token and secret (with user_id and screen_name), then the profile from
 * verify_credentials for the name and picture. The delegate gets the token and the secret.
 */
public class wm_TwitterOAuth extends wm_Oauth
{
    /**
     * Static, so every instance shares them: the key goes into each request as oauth_consumer_key
     * and the secret is the first half of every signing key.
     */
    static String m_client_id = "YOUR_TWITTER_CONSUMER_KEY";
    static String m_secret = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Sent as oauth_callback when asking for the request token; onPageStarted later stops any page
     * whose host equals get_callback_host().
     */
    static String m_callback = "http://localhost";
    static String m_request_token_url = "https://api.twitter.com/oauth/request_token";

    /**
     * Filled by got_access_token; it signs the profile call as the token secret and goes to the
     * delegate beside the token.
     */
    public String m_access_secret;
    /**
     * Written on the worker thread and read on the main thread by got_callback and
     * get_auth_code_url.
     */
    private String m_request_token;
    private String m_request_secret;
    /**
     * wm_Oauth keeps its own dialog private, so this flow shows and dismisses the one it is given.
     */
    private ProgressDialog m_progress;

    /**
     * Nothing is set here; init_with_wb must run before any other call.
     */
    public wm_TwitterOAuth()
    {
    }

    /**
     * The fields are set before the web view client is installed and the worker started, because
     * both read them straight away.
     */
    public void init_with_wb(WebView _webview, Context _context, wm_OAuthDelegate _delegate, ProgressDialog _dialog)
    {
        m_webview = _webview;
        m_context = _context;
        m_delegate = _delegate;
        m_progress = _dialog;
        init_ssl();

        // As in start_oauth: a fresh web session, so Twitter asks the user to sign in.
        CookieSyncManager.createInstance(m_context);
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        m_webview.clearCache(true);
        m_webview.clearHistory();
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // A URL without a host gives null, which never equals the callback host, so such
                // pages load normally.
                Uri uri = Uri.parse(url);
                if (get_callback_host().equals(uri.getHost()))
                {
                    // Stops the web view from trying to load the callback address itself, then the
                    // query is read from the URL alone.
                    view.stopLoading();
                    got_callback(uri);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Runs after every page that finishes, so the delegate may hear webview_ready more
                // than once per sign-in.
                if (m_delegate != null)
                {
                    m_delegate.webview_ready();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                // the redirect to localhost is caught above and never served
                if (request.isForMainFrame() && !get_callback_host().equals(request.getUrl().getHost()))
                {
                    post_error("net work");
                }
            }
        });

        // Android forbids network calls on the main thread, so the request token is fetched on a
        // thread of its own.
        new Thread(new Runnable()
        {
            public void run()
            {
                do_get_request_token();
            }
        }).start();
    }

    private void do_get_request_token()
    {
        try
        {
            Map<String, String> extra = new HashMap<String, String>();
            // It sits among the signed parameters, so it is covered by the signature as well as
            // sent in the header.
            extra.put("oauth_callback", get_callback());
            // No token and no token secret: the signing key is the consumer secret followed by a
            // bare "&".
            String reply = signed_request("POST", m_request_token_url, extra, null, null);
            Map<String, String> r = parse_form(reply);
            m_request_token = r.get("oauth_token");
            m_request_secret = r.get("oauth_token_secret");
            // Without a request token there is nothing to authorise, so the flow ends before the
            // page loads.
            if (wm_APICallerEngine.is_empty(m_request_token))
            {
                post_error("Failed to get request token");
                return;
            }
            // The web view may only be touched on its own thread, so loadUrl is queued there from
            // the worker.
            m_webview.post(new Runnable()
            {
                public void run()
                {
                    m_webview.loadUrl(get_auth_code_url());
                }
            });
        }
        catch (Exception e)
        {
            // A refused request arrives with a message such as "HTTP 401", built by
            // OAuthRefusedException.
            post_error(e.getMessage());
        }
    }

    /**
     * The redirect after the user's choice: it carries the request token and its verifier, or
     * "denied" when the user refused.
     */
    private void got_callback(Uri _uri)
    {
        if (m_progress != null)
        {
            // The web view client calls this on the main thread, so the dialog can be shown
            // directly.
            m_progress.show();
        }
        String token = _uri.getQueryParameter("oauth_token");
        String verifier = _uri.getQueryParameter("oauth_verifier");
        // The token must be the one fetched in the first step; when the user refuses there is no
        // verifier, so both cases end in "no code".
        if (verifier != null && token != null && token.equals(m_request_token))
        {
            get_access_token_by_code(verifier);
        }
        else
        {
            post_error("no code");
        }
    }

    /**
     * The exchange is signed with the request token and its secret; the reply goes to
     * got_access_token on the same worker thread.
     */
    @Override
    public void do_get_access_token_by_code(String verifier)
    {
        try
        {
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("oauth_verifier", verifier);
            got_access_token(signed_request("POST", get_token_url(), extra, m_request_token, m_request_secret));
        }
        catch (Exception e)
        {
            post_error(e.getMessage());
        }
    }

    /**
     * Reads Twitter's access token reply (form encoded: oauth_token, oauth_token_secret, user_id,
     * screen_name) and goes on to the profile. Runs on a worker thread.
     */
    public void got_access_token(String _reply)
    {
        Map<String, String> r = parse_form(_reply);
        m_access_token = r.get("oauth_token");
        m_access_secret = r.get("oauth_token_secret");
        m_user_id = r.get("user_id");
        // screen_name stands in as the name until got_profile finds a fuller one.
        m_name = r.get("screen_name");
        if (wm_APICallerEngine.is_empty(m_access_token) || wm_APICallerEngine.is_empty(m_access_secret))
        {
            post_error("Failed to get access token");
            return;
        }
        // Only the token is passed; the secret comes from m_access_secret.
        do_get_user_info(m_access_token);
    }

    /**
     * As in wm_Oauth: a refused request is an error, while a failure to reach the profile still
     * ends the sign-in with what the token reply gave.
     */
    @Override
    public void do_get_user_info(String access_token)
    {
        init_ssl();
        try
        {
            // An empty map: the GET carries only the OAuth parameters.
            String reply = signed_request("GET", get_profile_api_url(), new HashMap<String, String>(), access_token, m_access_secret);
            Message msg = new Message();
            msg.obj = reply;
            // The profile JSON goes to the inherited get_user_info_handler rather than being read
            // on this thread.
            get_user_info_handler.sendMessage(msg);
        }
        catch (OAuthRefusedException e)
        {
            post_error("connection");
        }
        catch (Exception e)
        {
            // Asks the inherited done_handler to finish with the name and id that the token reply
            // gave.
            Message msg = new Message();
            msg.obj = ACTION_DONE;
            done_handler.sendMessage(msg);
        }
    }

    @Override
    public void got_profile(String _profile)
    {
        try
        {
            JSONObject obj = new JSONObject(_profile);
            // isNull is true both for a missing key and for JSON null, so either keeps the earlier
            // value.
            if (!obj.isNull("name"))
                m_name = obj.optString("name");
            if (!obj.isNull("profile_image_url_https"))
                m_picture = obj.optString("profile_image_url_https");
            if (!obj.isNull("id_str"))
                m_user_id = obj.optString("id_str");
            done();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // An unreadable profile still finishes the sign-in with the fields already held.
            done();
        }
    }

    @Override
    public void done()
    {
        if (m_progress != null)
        {
            m_progress.dismiss();
        }
        // The third value passed is always null.
        m_delegate.oauth_done(m_access_token, m_access_secret, null, m_user_id, m_name, m_email, m_picture);
    }

    @Override
    public void error(String _error)
    {
        if (m_progress != null)
        {
            m_progress.dismiss();
        }
        // The dialog goes first; wm_Oauth's own error handling runs after.
        super.error(_error);
    }

    /**
     * Workers call this instead of error(), so error() runs from error_handler and not on the
     * failing thread.
     */
    private void post_error(String _error)
    {
        Message msg = new Message();
        msg.obj = _error;
        error_handler.sendMessage(msg);
    }

    //---- OAuth 1.0a requests

    private static class OAuthRefusedException extends Exception
    {
        OAuthRefusedException(int _code)
        {
            super("HTTP " + _code);
        }
    }

    /**
     * Sends a request with no parameters besides the OAuth ones, which go, signed with HMAC-SHA1
     * over the consumer secret and the token secret, into the Authorization header. Returns the
     * reply body; a reply other than 200 throws OAuthRefusedException.
     */
    private String signed_request(String _method, String _url, Map<String, String> _extra, String _token, String _token_secret) throws Exception
    {
        // 16 random bytes in URL-safe Base64 without padding give a 22-character nonce.
        byte[] nonce_bytes = new byte[16];
        new SecureRandom().nextBytes(nonce_bytes);
        // A TreeMap keeps the keys sorted, the order the signature base string needs; the same
        // order is reused for the header.
        TreeMap<String, String> oauth = new TreeMap<String, String>(_extra);
        oauth.put("oauth_consumer_key", get_client_id());
        oauth.put("oauth_nonce", Base64.encodeToString(nonce_bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // OAuth wants whole seconds, so the milliseconds are divided by 1000.
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        if (_token != null)
        {
            oauth.put("oauth_token", _token);
        }

        // For the request token the string opens as
        // "oauth_callback=http%3A%2F%2Flocalhost&oauth_consumer_key=...".
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : oauth.entrySet())
        {
            if (params.length() > 0)
                params.append('&');
            params.append(percent(e.getKey())).append('=').append(percent(e.getValue()));
        }
        // The parameter string is encoded a second time here, so "=" becomes "%3D" and "&" becomes
        // "%26" inside the base.
        String base = _method + "&" + percent(_url) + "&" + percent(params.toString());
        // Both halves are always present: with no token secret the key is the encoded consumer
        // secret plus "&".
        String key = percent(get_secret()) + "&" + percent(_token_secret == null ? "" : _token_secret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // The signature is added only after signing so it is not part of its own base, yet it
        // still lands in the header below.
        oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet())
        {
            // Longer than six means something already follows the "OAuth " prefix, so a separator
            // is needed.
            if (header.length() > 6)
                header.append(", ");
            header.append(percent(e.getKey())).append("=\"").append(percent(e.getValue())).append('"');
        }

        HttpsURLConnection conn = (HttpsURLConnection) new URL(_url).openConnection();
        conn.setReadTimeout(30000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod(_method);
        conn.setUseCaches(false);
        conn.setRequestProperty("Authorization", header.toString());
        if ("POST".equals(_method))
        {
            // Opening and closing the output stream sends the POST with an empty body, as every
            // parameter is in the header.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.close();
        }
        int code = conn.getResponseCode();
        // Any status but 200, such as a 401 for a bad signature, throws before the body is read.
        if (code != HttpURLConnection.HTTP_OK)
        {
            throw new OAuthRefusedException(code);
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try
        {
            String line;
            // readLine drops line breaks, so a reply spread over several lines comes back joined.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        finally
        {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * RFC 3986 percent encoding, as OAuth 1.0a signs with it.
     */
    private static String percent(String _s) throws Exception
    {
        // URLEncoder does form encoding, so the replaces turn it into RFC 3986: "a b*~" encodes to
        // "a+b*%7E" and leaves as "a%20b%2A~".
        return URLEncoder.encode(_s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * A null reply gives an empty map; pairs with no "=" or an empty key are skipped, a repeated
     * key keeps its last value, and a pair with a bad escape is logged and dropped.
     */
    private static Map<String, String> parse_form(String _form)
    {
        Map<String, String> r = new HashMap<String, String>();
        if (_form == null)
            return r;
        for (String pair : _form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            try
            {
                r.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    //---- Twitter's endpoints and the app's client values

    @Override
    public String get_service_id()
    {
        return "Twitter";
    }

    @Override
    public String get_auth_code_url()
    {
        // The request token goes in unencoded, so this is only right once do_get_request_token has
        // stored it.
        return "https://api.twitter.com/oauth/authenticate?oauth_token=" + m_request_token;
    }

    @Override
    public String get_token_url()
    {
        return "https://api.twitter.com/oauth/access_token";
    }

    @Override
    public String get_client_id()
    {
        return m_client_id;
    }

    @Override
    public String get_secret()
    {
        return m_secret;
    }

    @Override
    public String get_callback()
    {
        return m_callback;
    }

    @Override
    public String get_profile_api_url()
    {
        // Called with GET through signed_request, signed with the user's token and secret.
        return "https://api.twitter.com/1.1/account/verify_credentials.json";
    }
}
