/*
 * Tells whether the network is up, and posts a wm_ReachabilityEvent on EventBus each time the
 * connectivity changes.
 */
package im.mera.meraim_android.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

public class wm_Reachability {
    private static BroadcastReceiver m_receiver;
    private static Context m_context;

    /** Listens on the running application (a host may start another one in the same process). */
    public static synchronized void init() {
        if (m_receiver != null && m_context != wm_Application.get_context()) {
            try {
                m_context.unregisterReceiver(m_receiver);
            } catch (IllegalArgumentException e) {
                // that application is gone
            }
            m_receiver = null;
        }
        if (m_receiver == null) {
            m_context = wm_Application.get_context();
            m_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isInitialStickyBroadcast()) {
                        EventBus.getDefault().post(new wm_ReachabilityEvent(reachable_server()));
                    }
                }
            };
            m_context.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static boolean reachable_server() {
        ConnectivityManager cm = (ConnectivityManager) wm_Application.get_context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
