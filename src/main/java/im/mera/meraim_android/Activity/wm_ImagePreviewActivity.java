/*
 * Pages through the pictures of the picker's current image set full screen, starting at the one
 * named by the "key_pic_selected" extra (its index in the set). A check box adds the shown picture
 * to or removes it from the shared AndroidImagePicker's selection, and the send item, labelled
 * like the picker's send button, closes the screen with RESULT_OK so the picker ends the pick
 * (request 2347). The up arrow or back return without a result.
 */
package im.mera.meraim_android.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.bean.ImageItem;
import com.renredex.imagepicker.widget.TouchImageView;

import im.mera.meraim_android.R;

import java.util.List;

/**
 * Implements the page listener so that each swipe updates m_position and then refreshes the check
 * box and the title through show_position.
 */
public class wm_ImagePreviewActivity extends wm_BaseActivity implements ViewPager.OnPageChangeListener {

    private static final int MENU_SEND = 1;

    private ViewPager m_pager;
    private CheckBox m_check;
    private List<ImageItem> m_items;
    /**
     * Index into m_items of the page on screen. The check box listener reads it, so it must follow
     * the pager; onPageSelected keeps it in step.
     */
    private int m_position;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_image_preview;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_pager = (ViewPager) findViewById(R.id.image_pager);
        m_check = (CheckBox) findViewById(R.id.check_select);
        m_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageItem item = m_items.get(m_position);
                if (m_check.isChecked()) {
                    // The index is passed to the picker along with the item. The listener then
                    // rebuilds the menu, whose send label and enabled state read the selection
                    // count afresh.
                    AndroidImagePicker.getInstance().addSelectedImageItem(m_position, item);
                } else {
                    AndroidImagePicker.getInstance().deleteSelectedImageItem(m_position, item);
                }
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void load_data() {
        m_items = AndroidImagePicker.getInstance().getImageItemsOfCurrentImageSet();
        // Clamps the requested index into the set. For example, extra 7 with 5 items gives min(7,
        // 4) = 4. An empty set gives max(0, -1) = 0.
        m_position = Math.max(0, Math.min(getIntent().getIntExtra("key_pic_selected", 0), m_items.size() - 1));
        m_pager.setAdapter(new PreviewAdapter());
        m_pager.addOnPageChangeListener(this);
        // Jumps to the start page without animation. show_position is then called directly, so the
        // check box and title are set whether or not the pager reports a selection for this page.
        m_pager.setCurrentItem(m_position, false);
        show_position();
    }

    private void show_position() {
        // With no pictures the check box is hidden and the title is left as it was.
        if (m_items.isEmpty()) {
            m_check.setVisibility(View.GONE);
            return;
        }
        m_check.setChecked(AndroidImagePicker.getInstance().isSelect(m_items.get(m_position)));
        if (getSupportActionBar() != null) {
            // Titles are 1-based, so index 2 of 10 shows "3/10".
            getSupportActionBar().setTitle((m_position + 1) + "/" + m_items.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int count = AndroidImagePicker.getInstance().getSelectImageCount();
        int limit = AndroidImagePicker.getInstance().getSelectLimit();
        MenuItem send = menu.add(Menu.NONE, MENU_SEND, Menu.NONE,
                getResources().getString(R.string.send) + " (" + count + "/" + limit + ")");
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Send is usable only with at least one picture selected and no more than the limit; 3 of
        // a limit of 9 is labelled "(3/9)" after the send string.
        send.setEnabled(count > 0 && count <= limit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                return true;
            case MENU_SEND:
                // RESULT_OK tells the caller to end the pick; the home case finishes without
                // setting a result.
                setResult(RESULT_OK);
                finish_activity(this, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSelected(int position) {
        m_position = position;
        show_position();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the TouchImageView returned by instantiateItem, so
            // identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView iv = new TouchImageView(wm_ImagePreviewActivity.this);
            iv.setBackgroundColor(Color.BLACK);
            container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The picture is loaded asynchronously by the image loader from the item's path,
            // wrapped as a file-scheme URI.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(m_items.get(position).path), iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels any load still pending for a page being dropped, so a late result does not
            // target a view already removed from the pager.
            ImageLoader.getInstance().cancelDisplayTask((TouchImageView) object);
            container.removeView((View) object);
        }
    }
}
