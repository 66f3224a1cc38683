package im.mera.meraim_android.UtilsViews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Saves a picture to the phone's gallery through MediaStore (QR cards, avatars, chat images).
 */
public class wm_CapturePhotoUtils {

    /**
     * Adds the bitmap to the gallery as a JPEG and returns the new entry's content URL, or null
     * when it could not be written (the half-made entry is then removed). A null title names the
     * picture after the current time.
     */
    public static final String insertImage(ContentResolver _cr, Bitmap _source, String _title, String _description) {
        long now = System.currentTimeMillis();
        String name = (_title != null) ? _title : "IMG_" + now;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, _description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        Uri url = null;
        try {
            url = _cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url != null && _source != null) {
                OutputStream out = _cr.openOutputStream(url);
                try {
                    _source.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } else if (url != null) {
                _cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                _cr.delete(url, null, null);
                url = null;
            }
        }

        return (url != null) ? url.toString() : null;
    }
}
