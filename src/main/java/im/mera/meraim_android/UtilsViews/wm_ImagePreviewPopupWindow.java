/*
 * A full-screen, swipeable preview of a set of images with a current/total counter, plus a
 * long-press menu to save or forward the image shown. Each list entry is a Map. Its "view" value
 * is the ImageView used directly as its page, and its "data_file" bytes and "data_key" text are
 * used for forwarding. load_data copies the list, picks the starting page, and attaches or
 * refreshes ViewPagerAdapter; onPageSelected keeps the counter in step with swipes. Save and
 * forward go to the wm_ImagePreviewDelegate, and a tap on a page or the background closes the
 * popup.
 */
package im.mera.meraim_android.UtilsViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import im.mera.meraim_android.R;

import java.util.ArrayList;
import java.util.Map;

public class wm_ImagePreviewPopupWindow extends PopupWindow implements ViewPager.OnPageChangeListener {

    private Context m_context;
    private ViewPager m_viewpager;
    private Dialog reply_dialog;
    private wm_TextView m_selection_text;

    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 11111;

    /**
     * Starting page. It is kept from the previous load_data call when the selected item is not
     * found, and it is 0 before any match.
     */
    private int m_position;
    /**
     * The popup's own copy of the caller's entries; the pages, the pager count and the counter
     * total all read it.
     */
    private ArrayList<Map> m_list = new ArrayList<>();
    private ViewPagerAdapter m_adapter;

    wm_ImagePreviewDelegate m_delegate;

    /**
     * Only this constructor builds the view, and load_data needs m_viewpager and m_selection_text
     * from init_view.
     */
    public wm_ImagePreviewPopupWindow(Context context) {
        super(context);
        m_context = context;
        init_view();
    }

    public wm_ImagePreviewPopupWindow(Context context, AttributeSet attrs) {
        super(context);
        this.m_context = context;
    }

    public wm_ImagePreviewPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.m_context = context;
    }

    private void init_view()
    {
        LayoutInflater inflater = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.wm_layout_image_perview_popupwindow, null);

        m_viewpager = (ViewPager) contentView.findViewById(R.id.image_pager);
        m_viewpager.addOnPageChangeListener(this);
        m_selection_text = (wm_TextView)contentView.findViewById(R.id.selection_text);

        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);

        //--set animation style
        this.setAnimationStyle(android.R.style.Animation_Dialog);

        // A tap on the area around the pages closes the popup, matching a tap on a page itself.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing())
                    dismiss();
            }
        });
    }

    /**
     * Because _list is copied, later changes to the caller's list appear only after another
     * load_data. contains and indexOf compare with Map.equals, so any map with the same keys and
     * values matches, and the first match wins.
     */
    public void load_data(ArrayList<Map> _list, Map _select_item, wm_ImagePreviewDelegate _delegate)
    {
        m_list.clear();
        m_list.addAll(_list);

        m_delegate = _delegate;

        if (m_list.contains(_select_item))
            m_position = m_list.indexOf(_select_item);

        // The first call attaches a new adapter. Later calls notify it, and getItemPosition then
        // makes the pager rebuild every page.
        if (m_adapter == null)
        {
            m_adapter = new ViewPagerAdapter();
            m_viewpager.setAdapter(m_adapter);
        }else
        {
            m_adapter.notifyDataSetChanged();
        }

        // Passing false jumps without animation. set_selection is called directly because
        // onPageSelected may not fire when the current page does not change.
        m_viewpager.setCurrentItem(m_position, false);
        set_selection(m_position);
    }

    //--set the text
    private void set_selection(int _current_index)
    {
        // Shows a 1-based index over the list size; index 0 of 5 entries reads "1/5".
        m_selection_text.setText(String.valueOf(_current_index + 1) + "/" + String.valueOf(m_list.size()));
    }

    ////////////////////////////////////////////////////////////////////
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        set_selection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Menu rows are handled by index: 0 saves, 1 forwards, and any other index only closes the
     * menu. _select_item is the entry whose page was long-pressed, captured when the menu opened.
     */
    public void show_dialog(ArrayList<String> _array, final Map _select_item)
    {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (reply_dialog != null) {
                    ImageView v = (ImageView)_select_item.get("view");
                    byte[] data= (byte[])_select_item.get("data_file");
                    String data_key = (String)_select_item.get("data_key");

                    if (position == 0)
                    {
                        // Assumes the page's drawable is a BitmapDrawable. The bitmap goes to the
                        // delegate, which does the saving.
                        Bitmap bitmap = ((BitmapDrawable)v.getDrawable()).getBitmap();

                        if (m_delegate != null && bitmap != null)
                            m_delegate.image_save_to_phone(bitmap);
                    }

                    if (position == 1)      //--forward
                    {
                        // Forwarding needs the entry's bytes, while data_key may be null and is
                        // passed on unchanged.
                        if (data != null && m_delegate != null)
                            m_delegate.image_preview_forward(data, data_key);
                    }

                    reply_dialog.dismiss();
                }
            }
        };

        reply_dialog = get_select_dialog(m_context,
                null, _array, itemClickListener);
        reply_dialog.show();
    }

    /**
     * Same builder as the menu helper elsewhere: a title-less, transparent dialog whose list rows
     * come from wm_DialogAdapter and whose taps go to itemClickListener. It is returned already
     * showing.
     */
    private Dialog get_select_dialog(Context context, String title, ArrayList<String> items,
                                     AdapterView.OnItemClickListener itemClickListener) {

        Dialog reply_dialog = new Dialog(context);

        reply_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reply_dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        if (!TextUtils.isEmpty(title))
            reply_dialog.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_dialog, null);
        ListView reply_listview = (ListView) convertView
                .findViewById(R.id.dialog_listview);
        reply_listview.setDivider(null);
        reply_listview
                .setOnItemClickListener(itemClickListener);
        reply_dialog.setContentView(convertView);

        wm_DialogAdapter adapter = new wm_DialogAdapter(context, items);
        reply_listview.setAdapter(adapter);

        reply_dialog.show();

        return reply_dialog;
    }


    //-------Pager adapter
    private class ViewPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return m_list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is its ImageView, so identity comparison is enough.
            return view == object;
        }

        /**
         * Uses the entry's own ImageView as the page. A view that still has a parent cannot be
         * added again, so destroyItem must remove it before the same entry is built anew. The
         * listeners are attached again each time.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final Map item =  m_list.get(position);

            final ImageView imageView = (ImageView)item.get("view");
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isShowing())
                        dismiss();
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ArrayList<String> array = new ArrayList<String>();
                    array.add(m_context.getResources().getString(R.string.save_to_phone));
                    array.add(m_context.getResources().getString(R.string.forward));

                    // item is this page's final Map, so the menu acts on the image that was
                    // long-pressed.
                    show_dialog(array, item);
                    return true;
                }
            });

            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Pages are built again from m_list after load_data replaces it.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the view that instantiateItem added, even after load_data changed the list.
            ImageView v =  (ImageView)object;

            container.removeView(v);
        }
    }

    //----dialog adapter
    static class Holder
    {
        ImageView item_image;
        wm_TextView item_text;
    }

    /**
     * Holds the caller's label list by reference and reuses row views through Holder tags. Each
     * row shows only its label, with the icon hidden.
     */
    class wm_DialogAdapter extends BaseAdapter
    {
        ArrayList<String> m_data_array;

        Context m_context;
        LayoutInflater m_inflater;

        public wm_DialogAdapter(Context context, ArrayList<String> data_array)
        {
            m_data_array = new ArrayList<String>();
            m_context = context;
            m_data_array = data_array;
            if (m_context != null)
                m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return m_data_array.size();
        }

        @Override
        public String getItem(int position)
        {
            return m_data_array.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;

            if (convertView == null)
            {
                convertView = m_inflater.inflate(R.layout.wm_layout_dialog_item, null);

                holder = new Holder();
                holder.item_image = (ImageView) convertView.findViewById(R.id.icon_item);
                holder.item_text = (wm_TextView) convertView.findViewById(R.id.account_item);

                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();

            // The icon is hidden on every bind, reused rows included.
            holder.item_image.setVisibility(View.GONE);
            holder.item_text.setText(getItem(position));

            return convertView;
        }
    }


    /**
     * Implemented by the host to do the actual saving and forwarding; the popup only decides which
     * call to make and with which entry's data.
     */
    public interface wm_ImagePreviewDelegate{
        void image_save_to_phone(Bitmap _bitmap);
        void image_preview_forward(byte[] _data, String _data_key);
    }
}
