/*
 * Sends one form-encoded POST to the API endpoint on a background thread and hands the parsed JSON
 * reply to a completion callback. The constructor URL-encodes the post values into a body string.
 * act() then runs do_act either on a named wm_GCD queue or on a fresh thread. do_act prepends the
 * action name, writes the body, reads and parses the reply, and reports through the callback.
 * Every open connection sits in the shared static conns set, guarded by conn_lock, from the moment
 * it opens until its result or failure has been reported.
 */
package im.mera.meraim_android.Classes;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

class wm_APICallerEngine {
    String m_act;
    String m_post_str;
    public wm_APICallerEngine_CompletedBlock m_complete_block;
    String m_download_queue_name;
    public HttpsURLConnection m_conn;
    /**
     * Shared by every instance of the engine; each add and remove in this class happens under
     * conn_lock's write lock.
     */
    public static Set<HttpsURLConnection> conns = new HashSet<HttpsURLConnection>();
    public static ReadWriteLock conn_lock = new ReentrantReadWriteLock();

    /**
     * _err is the server's numeric result, or -100 for a non-200 status or any exception. _msg and
     * _data may be null. _succ is true only when the result is positive and a non-empty message
     * came back.
     */
    public interface wm_APICallerEngine_CompletedBlock {
        void CompletedBlock(int _err, String _msg, Object _data, boolean _succ);
    }

    /**
     * Installs a process-wide default socket factory from a TLS context built with the platform's
     * default key and trust managers. Any exception is swallowed, leaving the previous default in
     * place.
     */
    public static void init_ssl() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    public String url_encode(String _param) {
        // Null becomes "", so a missing value is sent as "key=" rather than "key=null".
        String _p = (_param == null ? "" : _param);
        String r = null;

        try {
            r = URLEncoder.encode(_p, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Only values are encoded; keys are appended as they are, in the map's iteration order. For
     * example, a map yielding a="x y" then b=null gives "a=x+y&b=".
     */
    public wm_APICallerEngine(String _act, Map<String, String> _post_data, wm_APICallerEngine_CompletedBlock _complete_block) {
        m_complete_block = _complete_block;
        m_act = _act;
        // Null means no parameters, which do_act turns into a body of just "act=...".
        m_post_str = null;

        if(_post_data != null) {
            StringBuilder sb = new StringBuilder();

            for (String key : _post_data.keySet()) {
                String value = url_encode(_post_data.get(key));

                // The separator goes before every pair except the first.
                if (sb.length() > 0) {
                    sb.append('&');
                }

                sb.append(key); sb.append('='); sb.append(value);
            }

            m_post_str = sb.toString();
        }
    }

    /**
     * Giving a queue name makes act() dispatch onto that wm_GCD queue instead of starting a new
     * thread.
     */
    public wm_APICallerEngine(String _act, Map<String, String> _post_data, String _thread_name, wm_APICallerEngine_CompletedBlock _complete_block) {
        this(_act, _post_data, _complete_block);
        m_download_queue_name = _thread_name;
    }

    /**
     * Returns at once, so the callback always runs on the worker thread, never on the caller's
     * thread.
     */
    public void act() {
        if(m_download_queue_name != null) {
            wm_GCD.dispatch_async(m_download_queue_name, new Runnable() {
                @Override
                public void run() {
                    do_act();
                }
            });
        } else {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            do_act();
                        }
                    }
            ).start();
        }
    }

    private void do_act() {
        try {
            URL url = new URL("https://" + wm_alpha.api_domain() + "/api.php");
            m_conn = (HttpsURLConnection)url.openConnection();
            // The connection is registered right after opening, so it stays in conns for the whole
            // request.
            conn_lock.writeLock().lock();
            conns.add(m_conn);
            conn_lock.writeLock().unlock();

            // ==== applying basic authentication
            String basicAuth = "Basic " + Base64.encodeToString(
                    "API_USER:API_PASSWORD".getBytes(),
                    Base64.NO_WRAP);

            m_conn.setRequestProperty("Authorization", basicAuth);

            m_conn.setReadTimeout(30 * 1000);
            m_conn.setConnectTimeout(10 * 1000);
            m_conn.setDoOutput(true);
            m_conn.setDoInput(true);
            m_conn.setRequestMethod("POST");
            m_conn.setUseCaches(false);

            // act is placed first and m_act is not encoded. For example, m_act "login" with body
            // "a=x+y" sends "act=login&a=x+y".
            if(m_post_str != null)
                m_post_str = "act=" + m_act + "&" + m_post_str;
            else
                m_post_str = "act=" + m_act;

            // Getting the output stream starts the request. OutputStreamWriter writes the body in
            // the platform default charset.
            OutputStream output_stream = m_conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(output_stream);
            writer.write(m_post_str);
            writer.flush();
            writer.close();

            // Any status other than 200 reports -100 without reading the body.
            if(m_conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (m_complete_block != null)
                    m_complete_block.CompletedBlock(-100, null, null, false);
                conn_lock.writeLock().lock();
                conns.remove(m_conn);
                conn_lock.writeLock().unlock();
                m_conn.disconnect();
            } else {
                InputStream in_stream = m_conn.getInputStream();
                String post_result = get_string_from_input_stream(in_stream);
                if(wm_alpha.is_debug()) Log.d("APICALL", "(act: " + m_act + "): " + post_result);
                // A body that is not a JSON object throws here and falls into the catch, which
                // reports -100.
                JSONObject post_result_json = new JSONObject(post_result);
                String msg = post_result_json.optString("message");
                String r_str = post_result_json.optString("result");
                int result = 0;
                // A missing, blank, "null" or "<null>" result leaves result at 0, which never
                // counts as success.
                if(!wm_APICallerEngine.is_empty(r_str)) {
                    result = wm_MailStore.intOf(r_str);
                }

                Object data = post_result_json.opt("data");

                if(wm_APICallerEngine.is_empty(msg)) {
                    msg = null;
                }

                // The literal string "<null>" is treated as absent data.
                if(data != null && data.equals("<null>")) {
                    data = null;
                }

                if (m_complete_block != null) {
                    // Success needs both conditions. Result 1 with message "ok" gives true; result
                    // 1 with no message, or result 0 with a message, gives false.
                    m_complete_block.CompletedBlock(result, msg, data, ((result > 0) && (msg != null)));
                }

                conn_lock.writeLock().lock();
                conns.remove(m_conn);
                conn_lock.writeLock().unlock();
            }
        } catch(Exception e) {
            Log.e("APICALL", "(act: " + m_act + "): " + e.getLocalizedMessage());
            if(m_complete_block != null)
                m_complete_block.CompletedBlock(-100, null, null, false);
            conn_lock.writeLock().lock();
            conns.remove(m_conn);
            conn_lock.writeLock().unlock();
            if (m_conn != null)
                m_conn.disconnect();
        }
    }

    /**
     * True for null, empty, whitespace-only, and the literal strings "null" and "<null>".
     */
    public static boolean is_empty(String s) {
        boolean r = true;

        if(s == null || s.length() == 0 || s.trim().length() == 0 || s.equals("<null>") || s.equals("null"))
            r = true;
        else
            r = false;

        return r;
    }

    /**
     * Returns true for null or for a JSONObject with no keys.
     */
    public static boolean is_empty(JSONObject s) {
        boolean r = true;

        if(s == null || s.length() == 0 || s.equals("<null>") || s.equals("null"))
            r = true;
        else
            r = false;

        return r;
    }


    /**
     * Joins the lines with their line breaks dropped, so "{\n\"a\":1\n}" becomes "{\"a\":1}". A
     * read error returns whatever was collected before it.
     */
    private static String get_string_from_input_stream(InputStream input_stream) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(input_stream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
