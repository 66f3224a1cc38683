/*
 * Lightweight group summary holding the title, creator name, member count and picture.
 * picture_by_title draws a rounded letter image colored by session_id, the same way wm_IMSession
 * does for groups.
 */
package im.mera.meraim_android.IMArch;

import android.graphics.Bitmap;

import im.mera.meraim_android.Classes.wm_ImageUtils;

public class wm_IMSimpGroupSession {
    public String session_id;
    public String title;
    public String creator_name;
    public int members_count;
    public Bitmap picture;
    public String pic_md5;

    public Bitmap picture_by_title()
    {
        Bitmap pic = wm_ImageUtils.image_by_letter(this.title, 108, wm_ImageUtils.get_color_for_a_name(this.session_id));

        pic = wm_ImageUtils.rounded_image(pic, false);

        return pic;
    }
};
