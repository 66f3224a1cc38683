/*
 * Crops a picture to a square: the picture named by the "key_pic_path" extra is shown upright
 * under a square frame, the user moves and zooms it (TouchImageView), and "ok" cuts out what lies
 * inside the frame and delivers it to the shared AndroidImagePicker's crop listeners
 * (onImageCropComplete) before the screen closes with RESULT_OK. Callers start it for request
 * 1431; leaving through the up arrow or back crops nothing.
 */
package im.mera.meraim_android.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.widget.TouchImageView;

import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.R;

public class wm_ImageCropActivity extends wm_BaseActivity {

    private static final int MENU_OK = 1;

    private TouchImageView m_image_view;
    private View m_crop_frame;
    private Bitmap m_bitmap;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_image_crop;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_image_view = (TouchImageView) findViewById(R.id.crop_image);
        m_crop_frame = findViewById(R.id.crop_frame);
        // The frame is the largest square that fits the screen area with a margin on each side.
        final View parent = (View) m_crop_frame.getParent();
        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int side = Math.min(right - left, bottom - top) - 2 * dip2px(wm_ImageCropActivity.this, 16);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_crop_frame.getLayoutParams();
                if (side > 0 && (lp.width != side || lp.height != side)) {
                    lp.width = side;
                    lp.height = side;
                    m_crop_frame.post(new Runnable() {
                        @Override
                        public void run() {
                            m_crop_frame.requestLayout();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void load_data() {
        String path = getIntent().getStringExtra("key_pic_path");
        if (path != null) {
            m_bitmap = load_upright(path);
        }
        m_image_view.setImageBitmap(m_bitmap);
    }

    /**
     * Decodes the file at no more than the screen's longer side, turned as its camera data says.
     */
    private Bitmap load_upright(String _path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(_path, options);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max_side = Math.max(dm.widthPixels, dm.heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= max_side) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(_path, options);
        int degree = wm_ImageUtils.read_image_degree(_path);
        if (bitmap != null && degree != 0) {
            bitmap = wm_ImageUtils.rotating_image(bitmap, degree);
        }
        return bitmap;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem ok = menu.add(Menu.NONE, MENU_OK, Menu.NONE, getResources().getString(R.string.ok));
        ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ok.setEnabled(m_bitmap != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                return true;
            case MENU_OK:
                crop();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the frame back through the picture's on-screen matrix to the picture's own pixels and
     * cuts that part out (only what the picture covers, if it does not fill the frame).
     */
    void crop() {
        if (m_bitmap == null) {
            return;
        }
        RectF frame = new RectF(m_crop_frame.getLeft() - m_image_view.getLeft(), m_crop_frame.getTop() - m_image_view.getTop(),
                m_crop_frame.getRight() - m_image_view.getLeft(), m_crop_frame.getBottom() - m_image_view.getTop());
        Matrix inverse = new Matrix();
        m_image_view.getImageMatrix().invert(inverse);
        inverse.mapRect(frame);
        Rect src = new Rect(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right), Math.round(frame.bottom));
        if (!src.intersect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight()) || src.isEmpty()) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(m_bitmap, src.left, src.top, src.width(), src.height());
        AndroidImagePicker.getInstance().notifyImageCropComplete(cropped, (float) cropped.getWidth() / cropped.getHeight());
        setResult(RESULT_OK);
        finish_activity(this, true);
    }
}
