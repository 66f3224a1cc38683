/*
 * A selectable token that shows a contact's name and avatar. Tapping it toggles a checked look
 * that shows its address or id, and a long press offers copy and delete through a dialog. The two
 * data constructors set the name, address or uid, uuid and avatar, inflate the layout and register
 * both click handlers; layout_view then draws whichever state m_checked holds. Changes go to the
 * owner through wm_TokenButton_Delegate: becoming checked calls checked, and choosing delete calls
 * remove_me, which leaves the actual removal to the owner.
 */
package im.mera.meraim_android.UtilsViews;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.R;

import java.util.ArrayList;

public class wm_TokenButton extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds the lower-cased address from the first constructor, or the uid from the second; after
     * either constructor it is never null, since a null uid becomes an empty string.
     */
    public String addr_or_uid;
    /**
     * Identity string: "email|" plus the lower-cased address for an address token, or the caller's
     * uuid as given.
     */
    public String uuid;

    private boolean m_checked;

    private wm_TextView m_user_first_char;
    private Bitmap m_avatar;
    private ImageView m_avatar_image;
    private View m_default_view;
    private wm_TextView m_user_name;
    private wm_TextView m_selected_view;

    private String m_name;

    wm_TokenButton_Delegate m_delegate;

    private Context m_context;

    /**
     * _addr must not be null, since it is lower-cased right away; an address in mixed case is
     * stored all lower case, and uuid gets the email| prefix.
     */
    public wm_TokenButton(Context context, String _name, String _addr, Bitmap _avatar, wm_TokenButton_Delegate _delegate) {
        super(context);
        this.m_context = context;
        this.m_delegate = _delegate;
        this.m_name = _name;
        this.addr_or_uid = _addr.toLowerCase();
        this.uuid = "email|" + this.addr_or_uid;
        this.m_avatar = _avatar;
        init_view();
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /**
     * For tokens identified by uuid; the uid serves only as the checked-state label and the copy
     * text.
     */
    public wm_TokenButton(Context context, String _name, String _uuid, String _uid, Bitmap _avatar, wm_TokenButton_Delegate _delegate) {
        super(context);
        this.m_context = context;
        this.m_delegate = _delegate;
        this.m_name = _name;
        if (_uid != null) {
            this.addr_or_uid = _uid;
        } else {
            this.addr_or_uid = "";
        }
        this.uuid = _uuid;
        this.m_avatar = _avatar;
        init_view();
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    private void init_view() {
        inflate(m_context, R.layout.wm_layout_token_btn, this);
        m_default_view = findViewById(R.id.default_layout);
        m_selected_view = findViewById(R.id.select_layout);
        m_avatar_image = findViewById(R.id.avatar_image);
        m_user_first_char = findViewById(R.id.name2);
        m_user_name = findViewById(R.id.name);
        layout_view();
    }

    /**
     * In the checked state it shows the selected label with addr_or_uid, or the name when that is
     * empty; unchecked, it shows the default layout with name and avatar and always hides the
     * first-character label.
     */
    private void layout_view() {
        if (m_checked) {
            m_default_view.setVisibility(GONE);
            m_selected_view.setVisibility(VISIBLE);
            if (!wm_APICaller.is_empty(addr_or_uid)) {
                m_selected_view.setText(addr_or_uid);
            } else {
                m_selected_view.setText(m_name);
            }
        } else {
            m_default_view.setVisibility(VISIBLE);
            m_selected_view.setVisibility(GONE);
            m_user_first_char.setVisibility(GONE);
            m_user_name.setText(m_name);
            m_avatar_image.setImageBitmap(m_avatar);
        }
    }

    public wm_TokenButton(Context context) {
        super(context);
        m_context = context;
    }

    public wm_TokenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public wm_TokenButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;
    }

    /**
     * Each tap flips the checked state.
     */
    @Override
    public void onClick(View v) {
        if (!m_checked) {
            set_checked(true);
        } else {
            set_checked(false);
        }
    }

    /**
     * requestLayout and invalidate follow because the visible child and its text change; the
     * delegate is told only when the token becomes checked, not when it is unchecked.
     */
    public void set_checked(boolean _check) {
        m_checked = _check;
        layout_view();
        requestLayout();
        invalidate();
        if (m_checked && m_delegate != null) {
            m_delegate.checked(this);
        }
    }

    /**
     * Returns the same text the token currently shows: the name when unchecked, and when checked
     * the address or uid, falling back to the name.
     */
    private String copy_text() {
        if (m_checked) {
            return !wm_APICaller.is_empty(addr_or_uid) ? addr_or_uid : m_name;
        } else {
            return m_name;
        }
    }

    /**
     * Returning true consumes the long press, so the click that would toggle the checked state
     * does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        ArrayList<String> menu_items = new ArrayList<String>();
        // The order matters: the item listener treats position 1 as delete and every other
        // position as copy.
        menu_items.add(m_context.getResources().getString(R.string.copy_menu));
        menu_items.add(m_context.getResources().getString(R.string.delete));
        show_dialog(menu_items);
        return true;
    }

    Dialog m_reply_dialog;

    private void show_dialog(ArrayList<String> _array) {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Acts only while a dialog is recorded, and dismisses it after either action.
                if (m_reply_dialog != null) {
                    if (position == 1) {
                        if (m_delegate != null) {
                            m_delegate.remove_me(wm_TokenButton.this);
                        }
                    } else {
                        ClipboardManager cmb = (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts the displayed text on the clipboard as plain text with the label
                        // url.
                        cmb.setPrimaryClip(ClipData.newPlainText("url", copy_text()));
                    }
                    m_reply_dialog.dismiss();
                }
            }
        };
        m_reply_dialog = get_select_dialog(m_context, null, _array, itemClickListener);
        m_reply_dialog.show();
    }

    /**
     * Builds a title-less dialog with a transparent window and a divider-free list of the given
     * items, and wires the listener to the list. The title is set only when non-empty; show_dialog
     * passes null, so no title appears. The dialog is already shown when returned.
     */
    private Dialog get_select_dialog(Context context, String title, ArrayList<String> items, AdapterView.OnItemClickListener itemClickListener) {
        Dialog reply_dialog = new Dialog(context);
        reply_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reply_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (!TextUtils.isEmpty(title)) {
            reply_dialog.setTitle(title);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.wm_layout_dialog, null);
        ListView reply_listview = (ListView) convertView.findViewById(R.id.dialog_listview);
        reply_listview.setDivider(null);
        reply_listview.setOnItemClickListener(itemClickListener);
        reply_dialog.setContentView(convertView);
        wm_DialogAdapter adapter = new wm_DialogAdapter(context, items);
        reply_listview.setAdapter(adapter);
        reply_dialog.show();
        return reply_dialog;
    }

    /**
     * Adapter for the menu list, with one row per string and each row's id equal to its position.
     */
    class wm_DialogAdapter extends BaseAdapter {

        ArrayList<String> m_data_array = new ArrayList<String>();

        Context m_context;

        LayoutInflater m_inflater;

        public wm_DialogAdapter(Context context, ArrayList<String> data_array) {
            m_context = context;
            m_data_array = data_array;
            if (context != null) {
                m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            return m_data_array.size();
        }

        @Override
        public String getItem(int position) {
            return m_data_array.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through the Holder in its tag and inflates a new row only when
         * none is given; the icon is always hidden, so rows show text only.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.wm_layout_dialog_item, null);
                holder = new Holder();
                holder.item_image = (ImageView) convertView.findViewById(R.id.icon_item);
                holder.item_text = (wm_TextView) convertView.findViewById(R.id.account_item);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.item_image.setVisibility(GONE);
            holder.item_text.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Row cache for the adapter that saves the id lookups on reused rows.
     */
    static class Holder {
        ImageView item_image;
        wm_TextView item_text;
    }

    /**
     * Callbacks from a token to its owner; this class calls checked when the token becomes checked
     * and remove_me when delete is chosen.
     */
    public interface wm_TokenButton_Delegate {
        public void checked(wm_TokenButton tb);

        public boolean can_move_to_cc(wm_TokenButton tb);

        public boolean can_move_to_bcc(wm_TokenButton tb);

        public void move_to_cc(wm_TokenButton tb);

        public void move_to_bcc(wm_TokenButton tb);

        public void move_to_to(wm_TokenButton tb);

        public void can_move_to_to(wm_TokenButton tb);

        public void need_layout();

        public void remove_me(wm_TokenButton token_btn);
    }

}
