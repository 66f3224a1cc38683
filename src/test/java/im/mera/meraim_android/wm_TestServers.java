package im.mera.meraim_android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the replacement servers in this JVM, and waits for the app's background
 * work while running what it posts to the main thread.
 */
public class wm_TestServers {
    public static void start() {
        replacement.wm_ReplacementServer.start();
    }

    public static void await(String _what, Callable<Boolean> _done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!_done.call()) {
            assertTrue("timed out: " + _what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the app's API requests back, as a slow network would, until the lock returned is
     * unlocked (by the same thread).
     */
    public static Lock hold_api_requests() throws Exception {
        Class<?> engine = Class.forName("im.mera.meraim_android.Classes.wm_APICallerEngine");
        Lock held = ((ReadWriteLock) ReflectionHelpers.getStaticField(engine, "conn_lock")).readLock();
        held.lock();
        return held;
    }

    /**
     * The network goes: no connection to the servers' HTTPS completes (each handshake fails) until
     * the returned factory is put back with HttpsURLConnection.setDefaultSSLSocketFactory.
     */
    public static javax.net.ssl.SSLSocketFactory network_down() throws Exception {
        javax.net.ssl.SSLSocketFactory up = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.SSLContext none = javax.net.ssl.SSLContext.getInstance("TLS");
        none.init(null, new javax.net.ssl.TrustManager[0], null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        return up;
    }

    /**
     * Robolectric gives each test its own app folders, but the support FileProvider keeps the
     * folders of the first test that it served; a test that hands files on starts without them.
     */
    public static void forget_file_provider_folders() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * The groups tab's tips rotate while its view lives; a closed home screen's are stopped here
     * at once, or the frames of several rotations could keep the looper from ever idling.
     */
    public static void stop_group_tips(Activity _main) {
        Object tabs = ReflectionHelpers.getField(_main, "m_group_fragment");
        View tip = tabs == null ? null : (View) ReflectionHelpers.getField(tabs, "m_create_group_title_tip");
        if (tip == null) return;
        tip.clearAnimation();
        ((Handler) ReflectionHelpers.getField(tabs, "handler")).removeCallbacksAndMessages(null);
        tip.clearAnimation();
    }
}
