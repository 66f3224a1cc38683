/*
 * Puts a content provider under the MediaStore authority that serves three generated PNG files, so
 * the image picker lists them as the gallery. The picker activity is driven through its grid, and
 * each screen it opens for a result (crop, preview, camera) is captured. That screen is built from
 * the captured intent and its result is sent back. AndroidImagePicker is a singleton that keeps
 * its settings, selection and listeners between tests, so each test sets it up again and removes
 * its listener at the end.
 */
package im.mera.meraim_android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.bean.ImageItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import im.mera.meraim_android.Activity.wm_ImageCropActivity;
import im.mera.meraim_android.Activity.wm_ImagePreviewActivity;
import im.mera.meraim_android.Activity.wm_ImagesPickerActivity;
import im.mera.meraim_android.Activity.wm_NewGroupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking pictures from the gallery (Robolectric's content resolver with a MediaStore of picture
 * files standing in for the phone's gallery): a new group's avatar picked and cropped, and several
 * pictures picked, previewed and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_ImagePickerTest {

    /**
     * Gives each test a new folder for its picture files, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /** The gallery: picture files, newest first. */
    public static class wm_Gallery extends ContentProvider {
        /**
         * This is static because Robolectric creates the provider instance itself; the test fills
         * the list and query reads from it.
         */
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Selection and sort order are ignored. Each row is path, name and 1000 minus the index
         * (1000, 999, 998), placed in whatever three columns the projection names. A projection
         * with any other number of columns makes addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++)
                c.addRow(new Object[] {files.get(i).getPath(), files.get(i).getName(), 1000L - i});
            return c;
        }
        /**
         * Every URI is reported as PNG, and the write methods below do nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void gallery() throws Exception {
        wm_TestServers.forget_file_provider_folders();
        // The list is static, so it would otherwise keep the previous test's files.
        wm_Gallery.files.clear();
        for (int i = 0; i < 3; i++) {
            File f = m_dir.newFile("p" + i + ".png");
            // Three blank 300 by 200 pictures, p0 to p2, so the picker has real image files to
            // decode and crop.
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", f);
            wm_Gallery.files.add(f);
        }
        // Registering under MediaStore.AUTHORITY makes the picker's MediaStore queries reach
        // wm_Gallery.
        Robolectric.setupContentProvider(wm_Gallery.class, MediaStore.AUTHORITY);
    }

    private static GridView grid_of(Activity _a) {
        // Idling the main looper runs any queued work first, so the grid is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) _a.findViewById(R.id.container)).getChildAt(0);
    }

    @Test
    public void group_avatar_is_picked_cropped_and_shown() throws Exception {
        // Granting these permissions lets the picker's permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        wm_NewGroupActivity group = Robolectric.buildActivity(wm_NewGroupActivity.class).setup().get();
        final ImageView avatar = (ImageView) group.findViewById(R.id.group_image);
        // The starting drawable is kept so the wait below can tell when the cropped image replaces
        // it.
        final Drawable placeholder = avatar.getDrawable();
        group.findViewById(R.id.pick_image).performClick();
        ShadowActivity.IntentForResult pick_it = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(wm_ImagesPickerActivity.class.getName(), pick_it.intent.getComponent().getClassName());

        wm_ImagesPickerActivity pick = Robolectric.buildActivity(wm_ImagesPickerActivity.class, pick_it.intent).setup().get();
        GridView grid = grid_of(pick);
        assertEquals(4, grid.getAdapter().getCount());      // the camera cell and three pictures
        // Cell 0 is the camera, so position 2 holds p1, which is why the crop path is compared
        // with files.get(1).
        grid.performItemClick(grid.getChildAt(2), 2, 2);     // the second picture

        ShadowActivity.IntentForResult crop = shadowOf(pick).getNextStartedActivityForResult();
        // 1431 is the request code the picker is expected to use when it launches the crop screen.
        assertEquals(1431, crop.requestCode);
        assertEquals(wm_Gallery.files.get(1).getPath(), crop.intent.getStringExtra("key_pic_path"));

        wm_ImageCropActivity crop_screen = Robolectric.buildActivity(wm_ImageCropActivity.class, crop.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 confirms the crop; the asserts that follow check that both the crop screen
        // and the picker close.
        assertTrue(shadowOf(crop_screen).clickMenuItem(1));
        assertEquals(Activity.RESULT_OK, shadowOf(crop_screen).getResultCode());
        assertTrue(crop_screen.isFinishing());
        assertTrue(pick.isFinishing());

        // the new-group screen gets the crop and shows it
        wm_TestServers.await("avatar shown", () -> avatar.getDrawable() != placeholder);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The crop comes from a 300 by 200 source, so its size must fit inside those bounds.
        assertTrue(shown.getWidth() > 0 && shown.getWidth() <= 300 && shown.getHeight() <= 200);
        group.finish();
    }

    @Test
    public void pictures_picked_previewed_and_sent() {
        AndroidImagePicker picker = AndroidImagePicker.getInstance();
        // These picker settings allow up to 9 pictures with a camera cell. They are set again here
        // because the singleton keeps whatever the previous test left.
        picker.setSelectMode(1);
        picker.setShouldShowCamera(true);
        picker.setSelectLimit(9);
        // Clears any selection left on the singleton by a previous test.
        picker.clearSelectedImages();
        final List<ImageItem> sent = new ArrayList<>();
        AndroidImagePicker.OnImagePickCompleteListener listener = new AndroidImagePicker.OnImagePickCompleteListener() {
            @Override public void onImagePickComplete(List<ImageItem> items) { sent.addAll(items); }
        };
        picker.addOnImagePickCompleteListener(listener);

        wm_ImagesPickerActivity pick = Robolectric.buildActivity(wm_ImagesPickerActivity.class).setup().get();
        TextView send = (TextView) pick.findViewById(R.id.btn_ok);
        GridView grid = grid_of(pick);
        for (int position = 1; position <= 2; position++) {
            // Positions 1 and 2 are p0 and p1. Child 1 of each cell is its checkbox, and ticking
            // it selects the picture without opening it.
            View check = ((ViewGroup) grid.getChildAt(position)).getChildAt(1);
            assertTrue(check instanceof CheckBox);
            check.performClick();
        }
        String send_text = pick.getString(R.string.send);
        // The send button shows the selected count over the limit, here 2 out of 9.
        assertEquals(send_text + " (2/9)", send.getText().toString());

        // Tapping a picture cell outside its checkbox opens the preview; position 3 is p2.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult preview = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(2347, preview.requestCode);
        // The preview opens at picture index 2, which is grid position 3 minus the camera cell.
        assertEquals(2, preview.intent.getIntExtra("key_pic_selected", -1));

        wm_ImagePreviewActivity preview_screen = Robolectric.buildActivity(wm_ImagePreviewActivity.class, preview.intent).setup().get();
        CheckBox select = (CheckBox) preview_screen.findViewById(R.id.check_select);
        assertTrue(!select.isChecked());
        select.performClick();
        // The preview and the picker share the singleton's selection, so ticking p2 in the preview
        // updates the picker's button to 3 out of 9.
        assertEquals(send_text + " (3/9)", send.getText().toString());
        assertTrue(shadowOf(preview_screen).clickMenuItem(1));
        assertEquals(Activity.RESULT_OK, shadowOf(preview_screen).getResultCode());

        // The preview's OK result is sent back to the picker, which finishes and passes the
        // selection to the listener.
        shadowOf(pick).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertTrue(pick.isFinishing());
        assertEquals(3, sent.size());
        // The delivered items follow gallery order, p0 to p2, not the order in which they were
        // ticked.
        assertEquals(wm_Gallery.files.get(0).getPath(), sent.get(0).path);
        assertEquals(wm_Gallery.files.get(2).getPath(), sent.get(2).path);
        // The listener is removed so the singleton does not add to this list during later tests.
        picker.removeOnImagePickCompleteListener(listener);
    }
    @Test
    public void camera_shot_joins_a_chat_pick() throws Exception {
        // a camera app on the phone
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        // CATEGORY_DEFAULT is added so that the capture intent, when resolved, finds the fake
        // camera activity.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);

        AndroidImagePicker picker = AndroidImagePicker.getInstance();
        picker.setSelectMode(1);
        picker.setShouldShowCamera(true);
        picker.setSelectLimit(9);
        picker.clearSelectedImages();
        final List<ImageItem> sent = new ArrayList<>();
        AndroidImagePicker.OnImagePickCompleteListener listener = new AndroidImagePicker.OnImagePickCompleteListener() {
            @Override public void onImagePickComplete(List<ImageItem> items) { sent.addAll(items); }
        };
        picker.addOnImagePickCompleteListener(listener);

        wm_ImagesPickerActivity pick = Robolectric.buildActivity(wm_ImagesPickerActivity.class).setup().get();
        GridView grid = grid_of(pick);
        ((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick();
        // Position 0 is the camera cell, and tapping it starts the capture for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult shot = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The output location is given to the camera as a content URI, not as a file path.
        assertEquals("content", ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // the camera writes its picture to the file shared with it
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(picker.getCurrentPhotoPath()));
        // The camera's OK result reaches the picker, which finishes with the selected p0 followed
        // by the new shot.
        shadowOf(pick).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(pick.isFinishing());
        assertEquals(2, sent.size());
        assertEquals(wm_Gallery.files.get(0).getPath(), sent.get(0).path);
        assertEquals(picker.getCurrentPhotoPath(), sent.get(1).path);
        picker.removeOnImagePickCompleteListener(listener);
    }
}
