/*
 * Represents an address-book contact identified by phone number, supplying the display name,
 * picture, search text and key that wm_Contact asks for. A missing name falls back to the empty
 * string, and a missing picture falls back to a letter image or the default user icon.
 */
package im.mera.meraim_android.ContactsArch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.R;

public class wm_PhoneContact extends wm_Contact {
    @Override
    public String get_display_name() {
        String r = "";
        if( !wm_APICaller.is_empty(name) ) {
            r = name;
        }

        return r;
    }

    @Override
    public Bitmap get_picture(boolean _big) {
        // The big picture is read from the mail store by phone number and the small one comes from
        // list_pic; if either is null, the fallbacks below apply.
        Bitmap r = null;
        if( _big )
        {
            r = wm_MailStore.shared_store().get_contact_phone_picture(phone);
        } else {
            r = list_pic;
        }

        if( r == null )
        {
            if( !wm_APICaller.is_empty(name) )
            {
                // The colour comes from the phone number, not the name, so a number keeps its
                // colour if the name changes; 108 is the size argument passed.
                r = wm_ImageUtils.image_by_letter(name, 108, wm_ImageUtils.get_color_for_a_name(phone));
            } else {
                Drawable drawable = wm_Application.get_context().getResources().getDrawable(R.mipmap.user);
                if( drawable != null )
                {
                    r = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        }

        return r;
    }

    @Override
    public String get_search_string() {
        // Example: name "Ann" and phone "555" give "|ann|555"; with no name, "|555".
        String r = "";
        if( !wm_APICaller.is_empty(name) ) {
            r += "|" + name;
        }

        r += "|" + phone;

        r = r.toLowerCase();

        return r;
    }

    @Override
    public String get_key() {
        // The "phone|" prefix keeps this key apart from any key that does not start with it.
        return "phone|" + phone;
    }

    public String get_display_full_name_phone() {
        // Example: name "Ann" and phone "555" give "Ann <555>"; with no name, "<555>".
        String r = "<" + phone + ">";
        String display_name = get_display_name();

        if( !wm_APICaller.is_empty(display_name) )
        {
            r = display_name + " " + r;
        }

        return r;
    }

    public String phone;
    public String type;
    public String name;
    public Bitmap list_pic;
}
