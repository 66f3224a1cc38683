/*
 * Captures the application context and this instance in statics during onCreate. It forwards
 * foreground and background transitions from wm_Foreground to wm_IMMgr, and configures the global
 * ImageLoader once. The static getters return null until onCreate has run, so helpers that open
 * databases through get_context depend on the application having started.
 */
package im.mera.meraim_android.Classes;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import im.mera.meraim_android.IMArch.wm_IMMgr;

public class wm_Application extends Application {
    private static Context m_context;
    private static wm_Application __shared_application;

    /**
     * Relays each visibility transition to the shared IM manager.
     */
    wm_Foreground.Listener listener = new wm_Foreground.Listener() {
        @Override
        public void enter_foreground() {
            wm_IMMgr.shared_mgr().enter_foreground();
        }

        @Override
        public void enter_background() {
            wm_IMMgr.shared_mgr().enter_background();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        m_context = getApplicationContext();
        __shared_application = this;

        wm_Foreground.get(this).addListener(listener);

        // The guard stops a repeated onCreate from initialising the singleton loader a second
        // time.
        if(!ImageLoader.getInstance().isInited()) {
            // Loader threads run two steps below normal priority. The disk cache is capped at 500
            // MB with MD5-named files. The newest requests are processed first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(m_context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .diskCacheSize(500 * 1024 * 1024)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config);
        }
    }

    public static Context get_context() {
        return m_context;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int get_package_vercode() {
        int r = 0;
        try {
            PackageInfo pInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            if(pInfo != null)
                r = pInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            // should never happen
        }

        return r;
    }

    public static wm_Application shared_application() {
        return __shared_application;
    }

    /**
     * Reads the top activity of the most recent task. It needs at least one running task, since
     * the list is indexed at 0.
     */
    public static String get_cur_class_name() {
        String r = null;
        ActivityManager am = (ActivityManager) m_context.getSystemService(ACTIVITY_SERVICE);
        if(am != null) {
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            if(cn != null) {
                r = cn.getClassName();
            }
        }

        return r;
    }

    /**
     * True only when the top activity of the most recent task belongs to this app's package.
     */
    public boolean is_running_foreground() {
        boolean r = false;
        ActivityManager am = (ActivityManager) m_context.getSystemService(ACTIVITY_SERVICE);
        if(am != null) {
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            if (cn != null) {
                String current_package_name = cn.getPackageName();
                if(current_package_name != null && current_package_name.equals(getPackageName()))
                    r = true;
                else
                    r = false;

            }
        }

        return r;
    }
}
