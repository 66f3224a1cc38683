/*
 * The shared picker behind the picture screens: how a pick is set up (single or multi select, the
 * limit, whether the grid offers the camera), the current image set read from the device's
 * MediaStore, the selection, and the listeners told about selection changes, finished picks and
 * finished crops. A camera shot is written to a file of the app whose path is kept here and handed
 * on, tagged with the id of the screen that asked for it, as an ImagePickerPictureTakeEvent.
 */
package com.renredex.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.renredex.imagepicker.bean.ImageItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class AndroidImagePicker {

    private static AndroidImagePicker m_instance;

    /**
     * Id of the screen that asked for the current camera shot ("newgroup_activity",
     * "infoedit_layout", ...); it goes with the shot's event so only that screen crops it.
     */
    public String cur_take_picture_caller_id;
    /**
     * Set when the picker screen was recreated while the camera was open: the next shot's event is
     * then posted sticky, so a screen that registers on the bus only after its own recreation still
     * finds it.
     */
    public boolean next_stick_event;

    /**
     * 1: multi select, 0: single select.
     */
    private int m_select_mode = 1;
    private int m_select_limit = 9;
    private boolean m_should_show_camera = true;
    private String m_current_photo_path;

    private final List<ImageItem> m_current_image_set = new ArrayList<ImageItem>();
    private final List<ImageItem> m_selected_images = new ArrayList<ImageItem>();

    private final List<OnImageSelectedListener> m_selected_listeners = new ArrayList<OnImageSelectedListener>();
    private final List<OnImageCropCompleteListener> m_crop_listeners = new ArrayList<OnImageCropCompleteListener>();
    private final List<OnImagePickCompleteListener> m_pick_listeners = new ArrayList<OnImagePickCompleteListener>();

    public static synchronized AndroidImagePicker getInstance() {
        if (m_instance == null) {
            m_instance = new AndroidImagePicker();
        }
        return m_instance;
    }

    public interface OnImageSelectedListener {
        void onImageSelected(int position, ImageItem item, int selectedItemsCount, int maxSelectLimit);
    }

    public interface OnImageCropCompleteListener {
        /**
         * @param ratio width over height of the cropped picture
         */
        void onImageCropComplete(Bitmap bmp, float ratio);
    }

    public interface OnImagePickCompleteListener {
        void onImagePickComplete(List<ImageItem> items);
    }

    public int getSelectMode() {
        return m_select_mode;
    }

    public void setSelectMode(int mode) {
        m_select_mode = mode;
    }

    public int getSelectLimit() {
        return m_select_limit;
    }

    public void setSelectLimit(int limit) {
        m_select_limit = limit;
    }

    public boolean isShouldShowCamera() {
        return m_should_show_camera;
    }

    public void setShouldShowCamera(boolean show) {
        m_should_show_camera = show;
    }

    public String getCurrentPhotoPath() {
        return m_current_photo_path;
    }

    public void putCurrentPhotoPath(String path) {
        m_current_photo_path = path;
    }

    //---- image set

    /**
     * Reads every picture of the device's MediaStore, newest first, into the current image set and
     * returns it. Without a readable store, or without the permission to read it, the set is empty.
     */
    public List<ImageItem> loadCurrentImageSet(Context context) {
        List<ImageItem> items = new ArrayList<ImageItem>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        } catch (SecurityException e) {
            // no access to the phone's pictures: the set stays empty
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).exists()) {
                        items.add(new ImageItem(path, cursor.getString(1), cursor.getLong(2)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        m_current_image_set.clear();
        m_current_image_set.addAll(items);
        return m_current_image_set;
    }

    public List<ImageItem> getImageItemsOfCurrentImageSet() {
        return m_current_image_set;
    }

    //---- selection

    /**
     * @param position the item's index in the current image set, -1 for a camera shot
     */
    public void addSelectedImageItem(int position, ImageItem item) {
        if (!m_selected_images.contains(item)) {
            m_selected_images.add(item);
        }
        notifyImageSelected(position, item);
    }

    public void deleteSelectedImageItem(int position, ImageItem item) {
        m_selected_images.remove(item);
        notifyImageSelected(position, item);
    }

    public boolean isSelect(ImageItem item) {
        return m_selected_images.contains(item);
    }

    public void clearSelectedImages() {
        m_selected_images.clear();
    }

    public List<ImageItem> getSelectedImages() {
        return new ArrayList<ImageItem>(m_selected_images);
    }

    public int getSelectImageCount() {
        return m_selected_images.size();
    }

    public void addOnImageSelectedListener(OnImageSelectedListener listener) {
        if (!m_selected_listeners.contains(listener)) {
            m_selected_listeners.add(listener);
        }
    }

    public void removeOnImageItemSelectedListener(OnImageSelectedListener listener) {
        m_selected_listeners.remove(listener);
    }

    private void notifyImageSelected(int position, ImageItem item) {
        for (OnImageSelectedListener l : new ArrayList<OnImageSelectedListener>(m_selected_listeners)) {
            l.onImageSelected(position, item, m_selected_images.size(), m_select_limit);
        }
    }

    //---- pick and crop results

    public void addOnImagePickCompleteListener(OnImagePickCompleteListener listener) {
        if (!m_pick_listeners.contains(listener)) {
            m_pick_listeners.add(listener);
        }
    }

    public void removeOnImagePickCompleteListener(OnImagePickCompleteListener listener) {
        m_pick_listeners.remove(listener);
    }

    public void notifyOnImagePickComplete(List<ImageItem> items) {
        for (OnImagePickCompleteListener l : new ArrayList<OnImagePickCompleteListener>(m_pick_listeners)) {
            l.onImagePickComplete(items);
        }
    }

    /**
     * A screen adds itself each time it opens the picker, so a listener is kept only once.
     */
    public void addOnImageCropCompleteListener(OnImageCropCompleteListener listener) {
        if (!m_crop_listeners.contains(listener)) {
            m_crop_listeners.add(listener);
        }
    }

    public void removeOnImageCropCompleteListener(OnImageCropCompleteListener listener) {
        m_crop_listeners.remove(listener);
    }

    public void notifyImageCropComplete(Bitmap bmp, float ratio) {
        for (OnImageCropCompleteListener l : new ArrayList<OnImageCropCompleteListener>(m_crop_listeners)) {
            l.onImageCropComplete(bmp, ratio);
        }
    }

    //---- camera

    /**
     * Opens the camera for a full-size shot into a new file of the app's pictures folder (shared
     * with the camera through the app's FileProvider); the path is kept as the current photo path.
     * Returns false when no camera app can take the request.
     */
    public boolean takePicture(Fragment fragment, int requestCode) {
        Context context = fragment.getActivity();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        putCurrentPhotoPath(file.getAbsolutePath());

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Hands the shot at the current photo path to the screen that asked for it.
     */
    public void notifyPictureTaken() {
        ImagePickerPictureTakeEvent event = new ImagePickerPictureTakeEvent(m_current_photo_path, cur_take_picture_caller_id);
        if (next_stick_event) {
            next_stick_event = false;
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }
}
