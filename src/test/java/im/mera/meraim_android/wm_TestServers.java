package im.mera.meraim_android;

import android.os.Looper;

import java.util.concurrent.Callable;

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
}
