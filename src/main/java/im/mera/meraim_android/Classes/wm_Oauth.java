/*
 * Runs an OAuth authorization-code sign-in inside a WebView, then fetches the user's profile.
 * Overridable methods supply the service-specific URLs, client credentials and callback; here they
 * return null or defaults. start_oauth clears cookies and cache, loads the authorization page and
 * watches each page start; when a page starts on the callback host, the code is taken from its
 * query and posted to the token URL on a new thread. On success that same thread requests the
 * profile, and every result comes back through Handlers to the thread that built the object, which
 * reports to the delegate through got_profile, done or error. A stored refresh token can re-enter
 * the flow at the token step through get_access_token_by_refresh_token.
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class wm_Oauth
{
    public WebView m_webview = null;
    public Context m_context = null;
    /**
     * Receives webview_ready after each page load, oauth_error for failures and oauth_done on
     * completion.
     */
    public wm_OAuthDelegate m_delegate;
    /**
     * Put into the message sent to done_handler after a failed profile request; done_handler never
     * reads it.
     */
    public int ACTION_DONE = 100;
    /**
     * Each Handler here is built with no Looper argument, so it binds to the Looper of the thread
     * that constructs this object. The worker threads post to these Handlers, so dialog and
     * delegate calls run on that thread. error_handler closes the progress dialog and forwards the
     * message text to error.
     */
    Handler error_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(m_dialog != null)
            {
                m_dialog.dismiss();
            }
            String result = (String)msg.obj;
            error(result);
        }
    };
    /**
     * Receives the raw profile response body from do_get_user_info and passes it to got_profile;
     * unlike the other handlers it does not close the progress dialog.
     */
    Handler get_user_info_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            final String result = (String)msg.obj;
            got_profile(result);
        }
    };
    /**
     * Handles the reply to the refresh-token request. The body arrives in msg.obj, and the refresh
     * token that was sent comes in the Bundle under r_token. When the reply has no refresh_token,
     * optString gives an empty string and the old token is kept. After storing the token and
     * expiry it starts a profile request on a new thread; a body that is not JSON is reported as
     * an access-token failure.
     */
    Handler get_access_token_by_refresh_token_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String result = (String)msg.obj;
            String m_r_token = msg.getData().getString("r_token");
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                m_access_token = jsonObject.optString("access_token");
                m_refresh_token = jsonObject.optString("refresh_token");
                if(wm_APICallerEngine.is_empty(m_refresh_token))
                    m_refresh_token = m_r_token;
                int expires_in = wm_MailStore.intOf(jsonObject.optString("expires_in"));
                // expires_in is in seconds, so 3600 gives now + 3,600,000 ms. The multiply is done
                // in long, so lifetimes of weeks do not overflow.
                m_expires = System.currentTimeMillis() + expires_in * 1000L;
                get_user_info(m_access_token);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Message msg_err = new Message();
                msg_err.obj = "Failed to get access token";
                error_handler.sendMessage(msg_err);
            }
        }
    };
    /**
     * Set in both constructors from get_service_id; onPageStarted calls get_service_id again
     * instead of reading this field.
     */
    public String m_service_id;
    public String m_access_token;
    public String m_refresh_token;
    /**
     * Absolute expiry time in epoch milliseconds, computed from the expires_in value in the token
     * reply.
     */
    public long m_expires;
    /**
     * These four profile fields are read only by done; nothing in this class assigns them.
     */
    public String m_user_id;
    public String m_name;
    public String m_email;
    public String m_picture;
    /**
     * Optional. It is shown when the callback page starts and dismissed by error_handler and
     * done_handler, and each use checks it for null.
     */
    private ProgressDialog m_dialog;
    /**
     * A failure to fetch the profile ends here. It reports done with the token and whatever
     * profile fields are set.
     */
    Handler done_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(m_dialog != null)
            {
                m_dialog.dismiss();
            }
            done();
        }
    };
    /**
     * Leaves the WebView, context, delegate and dialog null, which suits the refresh-token and
     * profile calls; start_oauth does nothing without a WebView, and init_ssl is not run here.
     */
    public wm_Oauth()
    {
        m_service_id = get_service_id();
    }
    /**
     * Installs the TLS socket factory at once, because neither token request calls init_ssl
     * itself.
     */
    public wm_Oauth(WebView webView, Context context, wm_OAuthDelegate delegate, ProgressDialog _dialog)
    {
        this.m_webview = webView;
        this.m_context = context;
        this.m_delegate = delegate;
        m_service_id = get_service_id();
        m_dialog = _dialog;
        init_ssl();
    }
    public void start_oauth()
    {
        if(m_webview != null)
        {
            // Cookies, cache and history are wiped so that a stored login session is not reused
            // and the sign-in page starts fresh.
            CookieSyncManager.createInstance(m_context);
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            m_webview.clearCache(true);
            m_webview.clearHistory();
            m_webview.getSettings().setJavaScriptEnabled(true);
            String url = get_auth_code_url();
            m_webview.loadUrl(url);
            m_webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                    String verifier = null;
                    try
                    {
                        URL myurl = new URL(url);
                        String urlhost = myurl.getHost();
                        // The callback URL carries the authorization code in its query
                        if(urlhost.equals(get_callback_host()))
                        {
                            if(m_dialog != null)
                            {
                                m_dialog.show();
                            }
                            // The query is whatever follows the first '?'. For LinkedIn the first
                            // '&'-separated parameter is used, so ...?code=abc&state=xyz gives
                            // abc. For other services the whole query is split on '=' and the
                            // second piece is used, so ...?code=abc gives abc. With no query, or
                            // no '=', the verifier stays null and error reports no code.
                            String[] url_parts = url.split("\\?");
                            if(url_parts.length > 1)
                            {
                                if(get_service_id().equals("LinkedIn"))
                                {
                                    String[] params = url_parts[1].split("&");
                                    if(params.length > 0)
                                    {
                                        String first_param = params[0];
                                        if(!wm_APICaller.is_empty(first_param))
                                        {
                                            String[] name_value = first_param.split("=");
                                            if(name_value.length > 1)
                                            {
                                                verifier = name_value[1];
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    String[] name_value = url_parts[1].split("=");
                                    if(name_value.length > 1)
                                    {
                                        verifier = name_value[1];
                                    }
                                }
                            }
                            if(verifier != null)
                            {
                                get_access_token_by_code(verifier);
                            }
                            else
                            {
                                error("no code");
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        error(e.getMessage());
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // Runs after every page load, redirects included, so the delegate may get
                    // webview_ready more than once.
                    if(m_delegate != null)
                    {
                        m_delegate.webview_ready();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    super.onReceivedError(view, request, error);
                    // Only the main page counts; the callback on localhost is read in onPageStarted
                    // and is never served.
                    if (request.isForMainFrame() && !get_callback_host().equals(request.getUrl().getHost()))
                        error("net work");
                }
            });
        }
    }
    public String get_auth_code_url()
    {
        return null;
    }
    public String get_callback_host()
    {
        return "localhost";
    }
    public void error(String _error)
    {
        if(m_delegate != null)
        {
            m_delegate.oauth_error(_error);
        }
    }
    /**
     * Hides the WebView so the callback page is not shown, then runs the token exchange on a new
     * thread, since Android forbids network calls on the main thread.
     */
    public void get_access_token_by_code(final String code)
    {
        m_webview.setVisibility(View.GONE);
        new Thread(new Runnable()
        {
            public void run()
            {
                do_get_access_token_by_code(code);
            }
        }).start();
    }
    /**
     * Runs on a worker thread and reports only through the Handlers. It posts a form-encoded body
     * to get_token_url. On a 200 reply with an access_token it records the tokens and expiry, then
     * fetches the profile on this same thread. A non-200 status or any thrown exception, such as a
     * bad URL, an I/O failure or a null parameter, is reported as connection.
     */
    public void do_get_access_token_by_code(String code)
    {
        try
        {
            HttpsURLConnection conn = null;
            URL url = new URL(get_token_url());
            conn = (HttpsURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 30 seconds to read and 10 seconds to connect.
            conn.setReadTimeout( 30000);
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true );
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            // A HashMap keeps no fixed order, so the pairs may reach the body in any order, for
            // example grant_type=authorization_code&code=abc&..., which form encoding allows.
            Map<String,String> _post_data = new HashMap<String,String>();
            _post_data.put("code", code);
            _post_data.put("client_id", get_client_id());
            _post_data.put("redirect_uri", get_callback());
            _post_data.put("client_secret", get_secret());
            _post_data.put("grant_type", "authorization_code");

            String m_post_str = null;

            for (String key : _post_data.keySet())
            {
                // Every value is URL-encoded. A null getter result makes url_encode throw, and the
                // outer catch then turns it into an error.
                String value = url_encode(_post_data.get(key));
                // The first pair is written without a leading '&'.
                if(m_post_str == null)
                {
                    m_post_str = key + "=" + value;
                }
                else
                {
                    m_post_str += "&" +key + "=" + value;
                }
            }

            OutputStream output_stream = conn.getOutputStream();
            // After url_encode the body is all ASCII, so the writer's default charset leaves it
            // unchanged. Closing the writer ends the request body before the status is read.
            OutputStreamWriter writer = new OutputStreamWriter(output_stream);
            writer.write(m_post_str);
            writer.flush();
            writer.close();

            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Message msg = new Message();
                msg.obj = "connection";
                error_handler.sendMessage(msg);
            }
            else
            {
                InputStream in_stream = conn.getInputStream();
                String post_result = get_string_from_input_stream(in_stream);
                try
                {
                    JSONObject post_result_json = new JSONObject(post_result);
                    m_access_token = post_result_json.optString("access_token");
                    if(wm_APICallerEngine.is_empty(m_access_token))
                    {
                        // The failure is reported once, through error_handler on the UI thread.
                        Message msg = new Message();
                        msg.obj = "Failed to get access token";
                        error_handler.sendMessage(msg);
                    }
                    else
                    {
                        m_refresh_token = post_result_json.optString("refresh_token");
                        int expires_in = wm_MailStore.intOf(post_result_json.optString("expires_in"));
                        m_expires = System.currentTimeMillis() + expires_in * 1000L;
                        // Called directly rather than through get_user_info, because this code
                        // already runs off the main thread.
                        do_get_user_info(m_access_token);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.obj = "Failed to get access token";
                    error_handler.sendMessage(msg);
                }
            }
        }
        catch (Exception e)
        {
            Message msg = new Message();
            msg.obj = "connection";
            error_handler.sendMessage(msg);
        }
    }

    /**
     * Called from the refresh-token handler, which runs on the Handler's thread, so the profile
     * request gets its own worker thread.
     */
    public void get_user_info(final String access_token)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                do_get_user_info(access_token);
            }
        }).start();
    }
    /**
     * Reinstalls the TLS factory, then sends a GET for the profile. A 200 body goes to
     * get_user_info_handler and a non-200 status goes to error_handler. Any exception goes to
     * done_handler, which still finishes the sign-in with the tokens already held.
     */
    public void do_get_user_info(String access_token)
    {
        init_ssl();
        try
        {
            URL url = null;
            HttpsURLConnection conn = null;
            // When get_profile_api_bearer is true, the token is appended as-is to
            // get_profile_api_url, so that URL must end where the token belongs. Otherwise the
            // token is added as a query parameter, giving <profile url>?access_token=T. The token
            // is not URL-encoded in either case.
            if(get_profile_api_bearer())
            {
                String get_url = get_profile_api_url() + access_token;
                url = new URL(get_url);
                conn = (HttpsURLConnection) url.openConnection();
            }
            else
            {
                String get_url = get_profile_api_url() + "?access_token=" + access_token;
                url = new URL(get_url);
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setReadTimeout( 30000);
            conn.setConnectTimeout(10000);
            conn.connect();
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Message msg = new Message();
                msg.obj = "connection";
                error_handler.sendMessage(msg);
            }
            else
            {
                InputStream in_stream = conn.getInputStream();
                String post_result = get_string_from_input_stream(in_stream);
                Message msg = new Message();
                msg.obj = post_result;
                get_user_info_handler.sendMessage(msg);
            }
        }
        catch (Exception e)
        {
            Message msg = new Message();
            msg.obj = ACTION_DONE;
            done_handler.sendMessage(msg);
        }
    }
    /**
     * Renews a session from a stored refresh token: it posts to the same token URL on a worker
     * thread, and success leads through the refresh handler to a profile request, as in the code
     * flow.
     */
    public void get_access_token_by_refresh_token(final String r_token)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                do_get_access_token_by_refresh_token(r_token);
            }
        }).start();
    }
    public void do_get_access_token_by_refresh_token(String r_token)
    {
        try
        {
            URL url = new URL(get_token_url());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            Map<String,String> _post_data = new HashMap<String,String>();
            _post_data.put("client_id", get_client_id());
            _post_data.put("refresh_token", r_token);
            _post_data.put("client_secret", get_secret());
            _post_data.put("grant_type", "refresh_token");

            String m_post_str = null;

            for (String key : _post_data.keySet())
            {
                String value = url_encode(_post_data.get(key));
                if(m_post_str == null)
                {
                    m_post_str = key + "=" + value;
                }
                else
                {
                    m_post_str += "&" +key + "=" + value;
                }
            }

            OutputStream output_stream = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(output_stream);
            writer.write(m_post_str);
            writer.flush();
            writer.close();

            // A non-200 reply is reported as an error.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream in_stream = conn.getInputStream();
                String post_result = get_string_from_input_stream(in_stream);
                Message msg = new Message();
                msg.obj = post_result;
                // The refresh token that was sent travels in the Bundle, so the handler can keep
                // it if the reply holds none.
                Bundle bundle = new Bundle();
                bundle.putString("r_token", r_token);
                msg.setData(bundle);
                get_access_token_by_refresh_token_handler.sendMessage(msg);
            }
            else
            {
                Message msg = new Message();
                msg.obj = "connection";
                error_handler.sendMessage(msg);
            }
        }
        catch (Exception e)
        {
            Message msg = new Message();
            msg.obj = "connection";
            error_handler.sendMessage(msg);
        }
    }

    /**
     * Reports success to the delegate with null as the second argument. It reads m_delegate
     * without a null check, so a delegate must be set.
     */
    public void done()
    {
        m_delegate.oauth_done(m_access_token, null, m_refresh_token, m_user_id, m_name, m_email, m_picture);
    }
    /**
     * Each of these getters returns null or a default here; they are public and non-final, so a
     * subclass can supply the token URL, credentials, callback and profile URL. With the base
     * values the requests cannot run: new URL(null) throws, and that is reported as connection.
     */
    public String get_token_url()
    {
        return null;
    }
    public String get_client_id()
    {
        return null;
    }
    public String get_secret()
    {
        return null;
    }
    public String get_callback()
    {
        return null;
    }
    public String get_profile_api_url()
    {
        return null;
    }
    public String get_service_id()
    {
        return null;
    }
    /**
     * Receives the profile body on the Handler's thread. It does nothing here, so in this class
     * done is reached only through done_handler.
     */
    public void got_profile(String _profile)
    {
    }
    /**
     * Chooses how do_get_user_info attaches the token; false here selects the access_token query
     * parameter.
     */
    public boolean get_profile_api_bearer()
    {
        return false;
    }
    /**
     * Replaces the process-wide default socket factory for every HttpsURLConnection opened
     * afterward. A failure is ignored and leaves the previous factory in place.
     */
    public void init_ssl()
    {
        // Install a TLS context that uses the platform's default certificate checks
        try
        {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e1)
        {
        }
    }
    /**
     * Form-encodes in UTF-8, so a space becomes + and & becomes %26; for example, a b&c gives
     * a+b%26c.
     */
    public String url_encode(String _param)
    {
        String r = null;
        try
        {
            r = URLEncoder.encode(_param, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return r;
    }
    /**
     * Reads the whole stream as text. readLine strips line breaks, so a multi-line JSON reply
     * still parses as one string. An IOException partway through returns what was read so far, and
     * the reader is closed in every case, which also closes the stream.
     */
    private static String get_string_from_input_stream(InputStream input_stream)
    {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(input_stream));
            String line = null;
            while((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
