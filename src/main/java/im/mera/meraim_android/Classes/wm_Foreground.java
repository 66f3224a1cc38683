/*
 * Watches the app's activities and tells its listeners when the app comes to the front (its first
 * started activity) and when it leaves it (its last started activity stops).
 */
package im.mera.meraim_android.Classes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

public class wm_Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        public void enter_foreground();

        public void enter_background();
    }

    private static wm_Foreground __shared_foreground;
    private ArrayList<Listener> m_listeners = new ArrayList<Listener>();
    private int m_started;
    private Application m_app;

    public static wm_Foreground get(Application _app) {
        if (__shared_foreground == null) {
            __shared_foreground = new wm_Foreground();
        }
        // One application per run of the app: a new one (a host may start another in the same
        // process) starts with no screen shown and with its own listeners.
        if (__shared_foreground.m_app != _app) {
            if (__shared_foreground.m_app != null) {
                __shared_foreground.m_app.unregisterActivityLifecycleCallbacks(__shared_foreground);
            }
            __shared_foreground.m_app = _app;
            __shared_foreground.m_started = 0;
            __shared_foreground.m_listeners.clear();
            _app.registerActivityLifecycleCallbacks(__shared_foreground);
        }
        return __shared_foreground;
    }

    public void addListener(Listener _listener) {
        m_listeners.add(_listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_started++;
        if (m_started == 1) {
            for (Listener listener : new ArrayList<Listener>(m_listeners)) {
                listener.enter_foreground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        m_started--;
        if (m_started == 0) {
            for (Listener listener : new ArrayList<Listener>(m_listeners)) {
                listener.enter_background();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
