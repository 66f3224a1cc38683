package im.mera.meraim_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import im.mera.meraim_android.Activity.wm_OAuthLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Twitter sign-in from Twitter's reply on (Twitter's own pages and servers are outside; here they
 * cannot be reached): the access token reply is handed back by the sign-in screen as
 * "token#MERA#secret" with result code 20001. Google's sign-in in the same screen: its servers can't
 * be reached here either.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_TwitterOAuthTest {

    private static wm_OAuthLoginActivity start() {
        return start("twitter");
    }

    private static wm_OAuthLoginActivity start(String _type) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), wm_OAuthLoginActivity.class).putExtra("oauth_type", _type);
        return Robolectric.buildActivity(wm_OAuthLoginActivity.class, it).setup().get();
    }

    private static void idle_until(Activity _a, long _ms) throws InterruptedException {
        long end = System.currentTimeMillis() + _ms;
        while (!_a.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void access_token_reply_is_returned_with_20001() throws Exception {
        final wm_OAuthLoginActivity screen = start();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                screen.m_twitter_oauth.got_access_token("oauth_token=42-tok&oauth_token_secret=s%2Bcret&user_id=42&screen_name=ann");
            }
        });
        worker.start();
        worker.join(15000);
        idle_until(screen, 5000);

        assertTrue(screen.isFinishing());
        assertEquals(20001, shadowOf(screen).getResultCode());
        Intent r = shadowOf(screen).getResultIntent();
        assertEquals("twitter", r.getStringExtra("type"));
        assertEquals("42-tok#MERA#s+cret", r.getStringExtra("access_token"));
        assertEquals("42", r.getStringExtra("user_id"));
        assertEquals("ann", r.getStringExtra("name"));
    }

    @Test
    public void refused_or_foreign_callback_ends_without_result() throws Exception {
        wm_OAuthLoginActivity screen = start();
        WebView web = (WebView) screen.findViewById(R.id.imlogin_webview);
        // the user refused: Twitter redirects with "denied" and no verifier
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/?denied=abc", null);
        idle_until(screen, 300);
        assertFalse(screen.isFinishing());

        screen.m_twitter_oauth.got_access_token("oauth_problem=token_rejected");
        idle_until(screen, 300);
        assertFalse(screen.isFinishing());
    }

    /** A part of Google's page that fails to load leaves the page up; a code that can't be exchanged ends without result. */
    @Test
    public void google_failed_page_part_or_code_exchange_ends_without_result() throws Exception {
        wm_OAuthLoginActivity screen = start("google");
        WebView web = (WebView) screen.findViewById(R.id.imlogin_webview);
        // a picture in the page, not the page itself, fails to load
        WebResourceRequest part = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, part, null);
        idle_until(screen, 300);
        assertEquals(View.VISIBLE, web.getVisibility());

        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/?code=4-abc", null);
        wm_TestServers.await("exchange failed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
