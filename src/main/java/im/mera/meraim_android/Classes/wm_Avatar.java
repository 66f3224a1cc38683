/*
 * Builds a group avatar by drawing up to four round member icons on a square canvas and encoding
 * the result as PNG. Ids with the "emails|" prefix get a coloured letter image. The current
 * account's uuid gets its own avatar. Any other uuid uses its contact picture from wm_Contacts.
 * Bundled men and women head images fill the corners when there are fewer than four members.
 */
package im.mera.meraim_android.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;

import java.util.ArrayList;

public class wm_Avatar {
    /**
     * Scales to size×size only when size is positive. Returns whatever the account gives, possibly
     * null, otherwise.
     */
    private static Bitmap get_self_avatar(int size) {
        Bitmap r = wm_IMAccount.shared_account().get_avatar(true);
        if(r != null && size > 0)
            r = wm_ImageUtils.image_from_image(r, size, size);
        return r;
    }

    /**
     * Returns null when _members is empty; otherwise returns PNG bytes of a _size×_size image.
     */
    public static byte[] create_avatar_for_group(Context _context, ArrayList<String> _members, int _size) {
        Bitmap canvasBitmap = Bitmap.createBitmap(_size, _size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
        Bitmap icon = null;
        // Each icon is 60% of the canvas, so the four corner icons overlap. For example, _size 100
        // gives 60-pixel icons placed at offsets 0 and 40.
        float icon_size = (float)(_size * 0.6);

        for(String uuid : _members) {
            // The text after the prefix is the email, which sets both the letter and its colour.
            if(uuid.startsWith("emails|")) {
                String email = uuid.substring("emails|".length());
                Bitmap bitmap_want = wm_ImageUtils.image_by_letter(email, (int) icon_size, wm_ImageUtils.get_color_for_a_name(email));

                icon = wm_ImageUtils.rounded_image(bitmap_want, false);

            } else {
                if(wm_IMAccount.shared_account().uuid != null && uuid.equals(wm_IMAccount.shared_account().uuid))
                    icon = wm_ImageUtils.rounded_image(get_self_avatar((int)icon_size), false);
                else {
                    Bitmap bitmap_want = wm_Contacts.shared_contacts().get_uuid_picture(uuid, true);
                    bitmap_want = wm_ImageUtils.image_from_image(bitmap_want, (int)icon_size, (int)icon_size);
                    icon = wm_ImageUtils.rounded_image(bitmap_want, false);
                }
            }

            icons.add(icon);
            if(icons.size() > 4)
                break;
        }

        Bitmap men_icon = null;
        Bitmap women_icon = null;

        // Placeholders are decoded only when needed: the men head for fewer than four icons, the
        // women head for fewer than three.
        if(icons.size() < 4) {
            men_icon = BitmapFactory.decodeResource(_context.getResources(), R.mipmap.men_head);
            men_icon = Bitmap.createScaledBitmap(men_icon, (int)icon_size, (int)icon_size, true);
        }

        if(icons.size() < 3) {
            women_icon = BitmapFactory.decodeResource(_context.getResources(), R.mipmap.women_head);
            women_icon = Bitmap.createScaledBitmap(women_icon, (int)icon_size, (int)icon_size, true);
        }

        if(icons.size() == 0) {
            return null;
        }

        // Corners are drawn top-right, bottom-right, bottom-left, then top-left last, so the first
        // member sits on top of the overlapping area.
        if(icons.size() == 1) {
            icon = men_icon;
            canvas.drawBitmap(icon, _size - icon_size, 0, null);

            icon = women_icon;
            canvas.drawBitmap(icon, _size - icon_size, _size - icon_size, null);

            icon = men_icon;
            canvas.drawBitmap(icon, 0, _size - icon_size, null);

            icon = icons.get(0);
            canvas.drawBitmap(icon, 0, 0, null);
        } else if(icons.size() == 2) {
            icon = men_icon;
            canvas.drawBitmap(icon, _size - icon_size, 0, null);

            icon = icons.get(1);
            canvas.drawBitmap(icon, _size - icon_size, _size - icon_size, null);

            icon = women_icon;
            canvas.drawBitmap(icon, 0, _size - icon_size, null);

            icon = icons.get(0);
            canvas.drawBitmap(icon, 0, 0, null);
        } else if(icons.size() == 3) {
            icon = men_icon;
            canvas.drawBitmap(icon, _size - icon_size, 0, null);

            icon = icons.get(2);
            canvas.drawBitmap(icon, _size - icon_size, _size - icon_size, null);

            icon = icons.get(1);
            canvas.drawBitmap(icon, 0, _size - icon_size, null);

            icon = icons.get(0);
            canvas.drawBitmap(icon, 0, 0, null);
        } else if(icons.size() >= 4) {
            icon = icons.get(1);
            canvas.drawBitmap(icon, _size - icon_size, 0, null);

            icon = icons.get(3);
            canvas.drawBitmap(icon, _size - icon_size, _size - icon_size, null);

            icon = icons.get(2);
            canvas.drawBitmap(icon, 0, _size - icon_size, null);

            icon = icons.get(0);
            canvas.drawBitmap(icon, 0, 0, null);
        }

        return wm_ImageUtils.image_to_png(canvasBitmap);
    }
}
