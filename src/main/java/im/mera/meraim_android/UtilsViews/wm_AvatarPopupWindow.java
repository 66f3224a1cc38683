/*
 * Shows one bitmap full-screen in a popup, using a zoomable image view on black, and lets the user
 * save it to the device's media store with a long press. The Context-only constructor builds the
 * view through init_view. set_image then installs the bitmap, makes a tap close the popup, and
 * makes a long press open a one-row choice dialog built by get_select_dialog and filled by
 * wm_DialogAdapter. Picking that row checks the write-storage permission. It saves the bitmap when
 * the permission is held, otherwise it asks the Activity for it, and then it closes both the
 * dialog and the popup.
 */
package im.mera.meraim_android.UtilsViews;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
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

import com.renredex.imagepicker.widget.TouchImageView;

import im.mera.meraim_android.Classes.wm_Permissions;
import im.mera.meraim_android.R;

import java.util.ArrayList;

public class wm_AvatarPopupWindow extends PopupWindow {
    Context m_context;
    wm_IMPopupWindow_Delegate m_delegate;
    ImageView m_image_view;
    Bitmap m_bitmap;

    boolean m_is_qr;

    /**
     * Request code passed to ActivityCompat.requestPermissions; the grant result comes back to the
     * Activity's onRequestPermissionsResult under this code, not to this class.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 11111;

    /**
     * Does not run init_view. set_image needs the view that only the Context-only constructor
     * creates.
     */
    public wm_AvatarPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;
    }

    public wm_AvatarPopupWindow(Context context) {
        super(context);
        m_context = context;
        init_view();
    }

    public wm_AvatarPopupWindow(Context context, AttributeSet attrs) {
        super(context);
        m_context = context;
    }

    public void setDelegate(wm_IMPopupWindow_Delegate _delegate)
    {
        m_delegate = _delegate;
    }

    /**
     * Requires m_image_view from init_view. A null bitmap changes only the stored fields, and the
     * view keeps its previous image and listeners.
     */
    public void set_image(Bitmap _bitmap, boolean _is_qr)
    {
        m_bitmap = _bitmap;
        m_is_qr = _is_qr;

        if (m_bitmap != null)
        {
            m_image_view.setImageBitmap(m_bitmap);

            // The long press offers a single save row, and index 0 is what the dialog's click
            // handler tests for.
            m_image_view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ArrayList<String> array = new ArrayList<String>();

                    array.add(m_context.getString(R.string.save_to_phone));

                    show_dialog(array);

                    return true;
                }
            });

            m_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing())
                        dismiss();
                }
            });
        }
    }

    /**
     * Holds the most recent choice dialog. The click handler acts only while it is set, and it
     * dismisses the dialog after any row.
     */
    Dialog m_reply_dialog;
    private void show_dialog(ArrayList<String> _array)
    {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (m_reply_dialog != null) {

                    if (position == 0) {

                        // The cast means this popup must be created from an Activity context.
                        boolean permission_check = wm_Permissions.check_permission(
                                (Activity) m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permission_check) {
                            // Saving is skipped when there is no bitmap. When the permission is
                            // missing, only the request is sent and nothing is saved in this pass.
                            if (m_bitmap != null)
                                wm_CapturePhotoUtils.insertImage(m_context.getContentResolver(),
                                        m_bitmap, null, null);
                        } else {

                            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            ActivityCompat.requestPermissions((Activity) m_context, permission, REQUEST_WRITE_EXTERNAL_STORAGE);
                        }

                        // Closes the image popup after the save row whatever the permission
                        // outcome; the choice dialog itself is closed below for every row.
                        dismiss();
                    }

                    m_reply_dialog.dismiss();
                }
            }
        };

        m_reply_dialog = get_select_dialog(m_context,
                null, _array, itemClickListener);

        m_reply_dialog.show();
    }

    /**
     * Builds a title-less dialog with a transparent window, whose ListView shows items through
     * wm_DialogAdapter and reports taps to itemClickListener. The title is set only when
     * non-empty, and the caller here passes null. The dialog is already showing when it is
     * returned.
     */
    private Dialog get_select_dialog(Context context, String title, ArrayList<String> items,
                       AdapterView.OnItemClickListener itemClickListener) {

        Dialog reply_dialog = new Dialog(context);

        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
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

    /**
     * Makes the popup's only content a black, match-parent TouchImageView. The popup fills the
     * screen and is focusable and outside-touchable, so it takes input and reacts to touches
     * outside it.
     */
    private void init_view()
    {
        m_image_view = new TouchImageView(m_context);
        m_image_view.setBackgroundColor(Color.BLACK);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        m_image_view.setLayoutParams(params);

        setContentView(m_image_view);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // Colour 0 is fully transparent, so only the black image view shows.
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);

        //--set animation style
        this.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    //--set interface
    public interface wm_IMPopupWindow_Delegate {
        void forward_image_data(byte[] data, String data_key);
    }


    //----dialog adapter
    static class Holder
    {
        ImageView item_image;
        wm_TextView item_text;
    }

    /**
     * Adapter over the caller's list of labels, kept by reference. Rows reuse their inflated views
     * through a Holder stored as the view tag, and each row shows its label with the icon hidden.
     */
    class wm_DialogAdapter extends BaseAdapter
    {
        ArrayList<String> m_data_array;

        Context m_context;
        LayoutInflater m_inflater;

        public wm_DialogAdapter(Context context, ArrayList<String> data_array)
        {
            // The fresh list is replaced two lines later, so the adapter reads the caller's list
            // directly and sees its changes.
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

            // The icon is hidden on every bind, reused rows included, so a recycled row never
            // shows an icon.
            holder.item_image.setVisibility(View.GONE);
            holder.item_text.setText(getItem(position));

            return convertView;
        }
    }
}
