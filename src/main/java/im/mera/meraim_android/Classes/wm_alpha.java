/*
 * Picks the build flavour by checking whether the app_build string resource equals "alpha". Every
 * other method branches on that check to choose server domains, the debug flag and the version
 * label.
 */
package im.mera.meraim_android.Classes;

import im.mera.meraim_android.R;

public class wm_alpha {

    public static boolean is_alpha()
    {
        return "alpha".equals(wm_Application.get_context().getResources().getString(R.string.app_build));
    }

    public static String build_version()
    {
        String _ret = "2016.06.24-02 (" + wm_Application.get_package_vercode() + ")";
        if (is_alpha())
            _ret = "alpha build: " + _ret;
        else
            _ret = "Mera build: " + _ret;
        return _ret;
    }

    public static String production_domain()
    {
        if (is_alpha())
            return "xmpp.dev-chat.example";
        else
            return "chat.example";
    }

    /**
     * Debug mode has no switch of its own; it follows the alpha check.
     */
    public static boolean is_debug()
    {
        return is_alpha();
    }

    public static String api_domain()
    {
        if (is_alpha())
            return "api.dev-chat.example";
        else
            return "api.chat.example";
    }

    public static String def_xmpp_domain()
    {
        if (is_alpha())
            return "xmpp.dev-chat.example";
        else
            return "xmpp.chat.example";
    }
}
