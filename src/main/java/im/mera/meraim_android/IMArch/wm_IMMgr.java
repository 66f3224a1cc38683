/*
 * The app's IM manager: one shared instance that follows the app to the front and back, and
 * drives the home screen's tabs.
 */
package im.mera.meraim_android.IMArch;

import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;

public class wm_IMMgr {
    private static wm_IMMgr __shared_mgr;
    private wm_MainActivity m_main_activity;

    public static synchronized wm_IMMgr shared_mgr() {
        if (__shared_mgr == null) {
            __shared_mgr = new wm_IMMgr();
        }
        return __shared_mgr;
    }

    public void set_main_activity(wm_MainActivity _activity) {
        m_main_activity = _activity;
    }

    public wm_MainActivity get_main_activity() {
        return m_main_activity;
    }

    public void enter_foreground() {
        if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid)) {
            wm_IMAccount.shared_account().enter_foreground();
        }
    }

    public void enter_background() {
        wm_IMAccount.shared_account().enter_background();
    }

    public void reload(final boolean _reload_sessions) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null && _reload_sessions) {
                    m_main_activity.reload_data();
                }
            }
        });
    }

    public void switch_to_tab(final int _index) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null) {
                    m_main_activity.switch_to_tab(_index);
                }
            }
        });
    }
}
