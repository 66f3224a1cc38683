/*
 * Base contact type whose methods return empty strings or a null picture until a subclass
 * overrides them.
 */
package im.mera.meraim_android.ContactsArch;

import android.graphics.Bitmap;

public class wm_Contact {
    public String get_display_name()
    {
        return "";
    }

    public String get_key()
    {
        return "";
    }

    public Bitmap get_picture(boolean _big)
    {
        return null;
    }

    public String get_search_string()
    {
        return "";
    }
}
