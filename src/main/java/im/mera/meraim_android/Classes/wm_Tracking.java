/*
 * The device's lasting id: made once on first use and kept in the app's preferences, so it stays
 * the same across starts. It is the XMPP resource and the device_uuid that the API acts send.
 */
package im.mera.meraim_android.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class wm_Tracking {
    private static wm_Tracking __shared_tracking;
    private static String m_guid;

    public static synchronized wm_Tracking shared_tracking() {
        if (__shared_tracking == null) {
            __shared_tracking = new wm_Tracking();
        }
        return __shared_tracking;
    }

    public static synchronized String get_guid() {
        if (m_guid == null) {
            SharedPreferences prefs = wm_Application.get_context().getSharedPreferences("wm_tracking", Context.MODE_PRIVATE);
            m_guid = prefs.getString("guid", null);
            if (m_guid == null) {
                m_guid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("guid", m_guid).commit();
            }
        }
        return m_guid;
    }
}
