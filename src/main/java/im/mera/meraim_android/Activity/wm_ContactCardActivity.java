/*
 * Shows a contact card for one person: a profile header above a list whose rows depend on whether
 * the card is for the signed-in user, a phone contact, a friend or another user, and on whether
 * edit mode is on. load_data reads the intent extras, then update_flags and reload_data fill the
 * header and the adapter. reload_data runs again after a server fetch of the user, on contacts
 * events, and after a friend is deleted. getCount, getItemViewType, getView and onItemClick all
 * work out row positions from the same flags and email count, so they must change together. Row
 * actions (alias edit, email copy, block switch, chat, delete, SMS invite) show a progress dialog
 * that cannot be cancelled, call the server, and update the UI on the main thread.
 */
package im.mera.meraim_android.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_ContactsEvent;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_InfoEditLayout;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own listener for the block row's switch and for clicks on list rows, so both
 * kinds of callback arrive at onCheckedChanged and onItemClick below.
 */
public class wm_ContactCardActivity extends wm_BaseActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener{

    private ListView m_contact_card_listview;
    private wm_InfoEditLayout m_profile_header;
    private MenuItem m_done;
    /**
     * Key of the person shown, read from the launching intent. For a phone contact it is looked up
     * with get_phone_contact; otherwise it goes to the uuid getters of wm_Contacts, wm_IMFriends
     * and wm_IMMgr.
     */
    private String m_contact_uuid;
    /**
     * Edit mode, toggled from the menu. When it is on, a friend's card gains two rows (a spacer
     * and delete contact), so with n emails the count goes from 4+n to 6+n.
     */
    private boolean m_editing;
    private wm_ContactCardAdapter m_adapter;
    private View m_header_view;
    private LayoutInflater m_inflater;
    /**
     * Set by update_flags. It is false when there is no signed-in account uuid, and it keeps its
     * field default for phone contacts.
     */
    private boolean m_is_friend;
    /**
     * True when the card shows the signed-in account; the adapter then has no rows and the menu is
     * cleared.
     */
    private boolean m_self;
    private boolean m_for_phone_contact;
    /**
     * The contact's email addresses, left null for phone contacts. Every row position after the
     * alias row shifts by the size of this list.
     */
    private ArrayList<String> m_emails;
    private Map<String, String> m_emails_vips;
    /**
     * Email picked from a row. It is held until the copy dialog copies it, then set back to null.
     */
    private String m_cur_email;
    /**
     * Copy dialog built by show_dialog; its click handler acts only while this is non-null.
     */
    private Dialog reply_dialog;

    /**
     * Used as the result code that wm_InputActivity must return, not as a request code;
     * onActivityResult checks both this value and REQUEST_CODE.
     */
    static int EDIT_DISPLAY_NAME = 8000;
    static int REQUEST_CODE = 8001;
    /**
     * Widget references cached in each row's tag. Only the fields for that row's view type are
     * set, and ListView recycles rows only within a type, so a holder is always read as the type
     * it was built for.
     */
    static class Holder{
        wm_TextView m_item_text;
        wm_TextView m_item_detail_text;
        Switch m_item_block_switch;
        wm_TextView m_item_block;
        wm_TextView m_email_text;
        ImageView m_vip_icon;
        wm_TextView m_item_edit;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_contact_card_listview = (ListView)findViewById(R.id.contact_card_listview);
        m_inflater = getLayoutInflater();
        m_header_view = m_inflater.inflate(R.layout.wm_layout_header_profile, null);
        m_profile_header = (wm_InfoEditLayout)m_header_view.findViewById(R.id.profile_header);
        m_profile_header.init_with_activity(this, getSupportActionBar(), false, 0);
        // The profile layout is added as a header that cannot be selected, so every position
        // passed to onItemClick is one more than the matching adapter position.
        m_contact_card_listview.addHeaderView(m_header_view, null, false);
        m_contact_card_listview.setHeaderDividersEnabled(false);
        m_contact_card_listview.setOnItemClickListener(this);
        // Subscribes this activity to contacts events; onDestroy unsubscribes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void load_data() {
        Intent intent = this.getIntent();
        m_contact_uuid = intent.getStringExtra("m_contact_uuid");
        m_for_phone_contact = intent.getBooleanExtra("for_phone_contact", false);
        if(!m_for_phone_contact){
            String uuid = wm_IMAccount.shared_account().uuid;
            // Calls equals on m_contact_uuid, so the extra must be present whenever the card is
            // not for a phone contact.
            m_self = uuid != null && m_contact_uuid.equals(uuid)? true : false;
            m_emails = wm_Contacts.shared_contacts().get_uuid_emails(m_contact_uuid);
            m_emails_vips = new HashMap<>();
        }
        update_flags();
        reload_data();
        // Phone contacts and the user's own card are not fetched from the server; their header is
        // read from the phone contact or from the local account.
        if(!m_for_phone_contact && !m_self){
            ArrayList<String> users = new ArrayList<>();
            users.add(m_contact_uuid);
            wm_APICaller.shared_caller().get_users(users, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    if(succ){
                        // The callback is not assumed to run on the main thread, so the redraw,
                        // which touches views, is posted to the main queue.
                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                            @Override
                            public void run() {
                                reload_data();
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(wm_ContactsEvent event) {
        if(!event.for_email_contacts){
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    reload_data();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the header's image listener and unregisters from EventBus before the base
        // teardown, so contacts events no longer reach this activity.
        m_profile_header.release_image_listener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Refreshes the flags, then the header, then the list. The adapter is created and set only
     * once; later calls just notify it. That makes the list ask getCount and getItemViewType
     * again, so a change of flags also changes the rows.
     */
    private void reload_data(){
        update_flags();
        layout_user_header();
        if(m_adapter == null){
            m_adapter = new wm_ContactCardAdapter();
            m_contact_card_listview.setAdapter(m_adapter);
        }else {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the data source in this order: own account, phone contact, then the wm_Contacts uuid
     * getters. A phone contact has no status message and uses its phone number as the id. If no
     * phone contact is found, all four values stay null and are passed to the header as null.
     */
    private void layout_user_header(){
        String name = null;
        String status_msg = null;
        String uid = null;
        Bitmap avatar_img = null;
        if(m_self){
            name = wm_IMAccount.shared_account().get_name();
            status_msg = wm_IMAccount.shared_account().get_status_msg();
            uid = wm_IMAccount.shared_account().uid;
            avatar_img = wm_IMAccount.shared_account().get_avatar(true);
        }else if(m_for_phone_contact){
            wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(m_contact_uuid);
            if(c != null){
                name = c.get_display_name();
                avatar_img = c.get_picture(true);
                uid = c.phone;
            }
        }else{
            name = wm_Contacts.shared_contacts().get_uuid_name(m_contact_uuid);
            status_msg = wm_Contacts.shared_contacts().get_uuid_status_msg(m_contact_uuid);
            uid = wm_Contacts.shared_contacts().get_uuid_uid(m_contact_uuid);
            avatar_img = wm_Contacts.shared_contacts().get_uuid_picture(m_contact_uuid, true);
        }
        m_profile_header.set_avatar_image(avatar_img);
        m_profile_header.set_status_msg(status_msg);
        m_profile_header.set_mera_id(uid);
        m_profile_header.set_name(name);
    }

    /**
     * Sets only m_is_friend. It becomes false when there is no account uuid; for phone contacts it
     * is left unchanged. When the contact is not a friend the menu is invalidated, so
     * onCreateOptionsMenu rebuilds it without the edit item, for example right after
     * delete_friend.
     */
    private void update_flags(){
        if(wm_IMAccount.shared_account().uuid == null){
            m_is_friend = false;
        }else if(!m_for_phone_contact) {
            m_is_friend = wm_IMFriends.shared_friends().is_friend(m_contact_uuid);
            if (!m_is_friend) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void edit_display_name(){
        // Opens wm_InputActivity with a title, the current alias as the default text, and a length
        // range of 0 to 24, all packed in a Bundle under the extra intent. The result comes back
        // through onActivityResult with REQUEST_CODE.
        Bundle bundle = new Bundle();
        bundle.putString("m_edit_title", this.getResources().getString(R.string.alias_name));
        bundle.putString("m_edit_default",wm_Contacts.shared_contacts().get_uuid_alias(m_contact_uuid));
        bundle.putInt("m_edit_min_len", 0);
        bundle.putInt("m_edit_max_len", 24);
        Intent intent = new Intent(this, wm_InputActivity.class);
        intent.putExtra("intent", bundle);
        this.intent_to_activity(this, intent, REQUEST_CODE, true);
    }

    /**
     * Sends the new alias to the server, cut to 24 characters; for example, a 30-character entry
     * is sent as its first 24 characters. The header and the alias row then show the alias
     * returned by the callback, not the text that was typed.
     */
    private void edit_done_with_text(String _text){
        String new_alias = _text;
        // Expects non-null text, because the length check dereferences it.
        if (_text.length() > 24) {
            new_alias = _text.substring(0, 24);
        }
        // The progress dialog cannot be cancelled, so the screen stays blocked until the callback
        // dismisses it on the UI thread.
        ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();
        wm_APICaller.shared_caller().set_alias(m_contact_uuid, new_alias, new wm_APICaller.wm_APICaller_SetAlias_CompleteBlock() {
            @Override
            public void _SetAlias_CompleteBlock(boolean succ, final String alias) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if(succ){
                            // The local cache is updated before the header and the list are
                            // redrawn, so the alias row reads the new value through
                            // get_uuid_alias.
                            wm_Contacts.shared_contacts().update_uuid_alias(m_contact_uuid, alias, true);
                            update_flags();
                            m_profile_header.set_name(alias);
                            m_adapter.notifyDataSetChanged();
                        }else {
                            Toast.makeText(wm_ContactCardActivity.this, getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Only rebinds the list. The menu title is refreshed by the separate
     * supportInvalidateOptionsMenu call in onOptionsItemSelected.
     */
    private void update_menu_item(){
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Rows are built from the activity's flags rather than from stored items, so getItem returns
     * null and each row id is its position.
     */
    private class wm_ContactCardAdapter extends BaseAdapter {

        /**
         * The five view types 0 to 4 must stay in line with getViewTypeCount, because ListView
         * recycles rows per type.
         */
        private final static int ITEM_TYPE = 0;
        private final static int BLOCK_TYPE = 1;
        private final static int EDIT_TYPE = 2;
        private final static int HEADER_TYPE = 3;
        private final static int EMAIL_TYPE = 4;

        @Override
        public int getCount() {
            int ret = 4;
            if(m_for_phone_contact){
                ret = 2;
            }else if(m_self){
                ret = 0;
            } else if (m_is_friend) {
                if(m_editing){
                    ret = 6;
                    if(m_emails != null){
                        ret += m_emails.size();
                    }
                } else{
                    ret = 4;
                    if(m_emails != null){
                        ret += m_emails.size();
                    }
                }
            }else{
                ret = 4;
                if(m_emails != null){
                    ret += m_emails.size();
                }
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            int ret = ITEM_TYPE;
            if(m_for_phone_contact){
                if(position == 0){
                    ret = HEADER_TYPE;
                }else if(position == 1){
                    ret = EDIT_TYPE;
                }
            }else if(m_is_friend) {
                if(m_editing){
                    if(m_emails != null && m_emails.size() > 0){
                        if(position == 0){
                            ret = ITEM_TYPE;
                        }else if(position>=1 && position<=getCount()-6){
                            ret = EMAIL_TYPE;
                        }else if(position == m_emails.size()+1){
                            ret = BLOCK_TYPE;
                        }else if(position == m_emails.size()+2 || position == getCount()-2){
                            ret = HEADER_TYPE;
                        }else {
                            ret = EDIT_TYPE;
                        }
                    }else {
                        if(position == 0){
                            ret = ITEM_TYPE;
                        }else if(position == 1){
                            ret = BLOCK_TYPE;
                        }else if(position == 2 || position == 4){
                            ret = HEADER_TYPE;
                        }else {
                            ret = EDIT_TYPE;
                        }
                    }
                }else {
                    if(m_emails != null && m_emails.size() > 0){
                        if(position == 0){
                            ret = ITEM_TYPE;
                        }else if(position>=1 && position<=getCount()-4){
                            ret = EMAIL_TYPE;
                        }else if(position == m_emails.size()+1){
                            ret = BLOCK_TYPE;
                        }else if(position == m_emails.size()+2){
                            ret = HEADER_TYPE;
                        }else {
                            ret = EDIT_TYPE;
                        }
                    }else {
                        if(position == 0){
                            ret = ITEM_TYPE;
                        }else if(position == 1){
                            ret = BLOCK_TYPE;
                        }else if(position == 2){
                            ret = HEADER_TYPE;
                        }else {
                            ret = EDIT_TYPE;
                        }
                    }
                }
            }else {
                if(m_emails != null && m_emails.size() > 0){
                    if(position == 0){
                        ret = ITEM_TYPE;
                    }else if(position>=1 && position<=getCount()-4){
                        ret = EMAIL_TYPE;
                    }else if(position == m_emails.size()+1){
                        ret = BLOCK_TYPE;
                    }else if(position == m_emails.size()+2){
                        ret = HEADER_TYPE;
                    }else {
                        ret = EDIT_TYPE;
                    }
                }else {
                    if(position == 0){
                        ret = ITEM_TYPE;
                    }else if(position == 1){
                        ret = BLOCK_TYPE;
                    }else if(position == 2){
                        ret = HEADER_TYPE;
                    }else {
                        ret = EDIT_TYPE;
                    }
                }
            }
            return ret;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                switch (type){
                    case ITEM_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_item_contact_card,null);
                        holder.m_item_text = (wm_TextView)convertView.findViewById(R.id.contact_card_item_text);
                        holder.m_item_detail_text = (wm_TextView)convertView.findViewById(R.id.contact_card_item_detail_text);
                        convertView.setTag(holder);
                        break;
                    case BLOCK_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_block_contact_card, null);
                        holder.m_item_block = (wm_TextView)convertView.findViewById(R.id.contact_card_item_block);
                        holder.m_item_block_switch = (Switch)convertView.findViewById(R.id.block);
                        // The switch reports changes to the activity. setChecked during binding
                        // also triggers it, but block_change then finds the switch and the blocked
                        // state in agreement and does nothing.
                        holder.m_item_block_switch.setOnCheckedChangeListener(wm_ContactCardActivity.this);
                        convertView.setTag(holder);
                        break;
                    case EDIT_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_edit_contact_card,null);
                        holder.m_item_edit = (wm_TextView)convertView.findViewById(R.id.contact_card_edit);
                        convertView.setTag(holder);
                        break;
                    // Spacer rows have no widgets to bind.
                    case HEADER_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_selection_settings,null);
                        convertView.setTag(holder);
                        break;
                    case EMAIL_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_contact_card_email,null);
                        holder.m_email_text = (wm_TextView)convertView.findViewById(R.id.email);
                        holder.m_vip_icon = (ImageView)convertView.findViewById(R.id.email_vip);
                        convertView.setTag(holder);
                        break;
                    default:
                        break;
                }
            }else{
                holder = (Holder)convertView.getTag();
            }

            switch (type){
                case ITEM_TYPE:{
                    holder.m_item_text.setText(wm_ContactCardActivity.this.getResources().getString(R.string.alias_name));
                    String alias = wm_Contacts.shared_contacts().get_uuid_alias(m_contact_uuid);
                    // An empty alias is shown as the not set text.
                    if(wm_APICaller.is_empty(alias)){
                        holder.m_item_detail_text.setText(wm_ContactCardActivity.this.getResources().getString(R.string.not_set));
                    }else {
                        holder.m_item_detail_text.setText(alias);
                    }
                }
                    break;
                case BLOCK_TYPE:
                    holder.m_item_block.setText(wm_ContactCardActivity.this.getResources().getString(R.string.block));
                    // The switch shows the wm_IMMgr blocked state every time the row is bound,
                    // which also puts it back after a server call fails.
                    boolean flag = wm_IMMgr.shared_mgr().is_blocked_jid(m_contact_uuid);
                    holder.m_item_block_switch.setChecked(flag);
                    break;
                case EDIT_TYPE:
                    if(m_for_phone_contact){
                        if(position == 1){
                            holder.m_item_edit.setText(wm_ContactCardActivity.this.getResources().getString(R.string.invite));
                            holder.m_item_edit.setTextColor(wm_ContactCardActivity.this.getResources().getColor(R.color.b1));
                        }
                    }else if(m_is_friend) {
                        if(m_editing){
                            // getCount()-3 is n+3, the chat row, and getCount()-1 is n+5, the
                            // delete row, matching getItemViewType.
                            if(position == getCount()-3){
                                holder.m_item_edit.setText(wm_ContactCardActivity.this.getResources().getString(R.string.chat));
                                holder.m_item_edit.setTextColor(wm_ContactCardActivity.this.getResources().getColor(R.color.b1));
                            }
                            if(position == getCount()-1){
                                holder.m_item_edit.setText(wm_ContactCardActivity.this.getResources().getString(R.string.delete_contact));
                                holder.m_item_edit.setTextColor(wm_ContactCardActivity.this.getResources().getColor(R.color.d1));
                            }
                        }else {
                            if(position == getCount()-1){
                                holder.m_item_edit.setText(wm_ContactCardActivity.this.getResources().getString(R.string.chat));
                                holder.m_item_edit.setTextColor(wm_ContactCardActivity.this.getResources().getColor(R.color.b1));
                            }
                        }
                    }else{
                        if(position == getCount()-1){
                            holder.m_item_edit.setText(wm_ContactCardActivity.this.getResources().getString(R.string.chat));
                            holder.m_item_edit.setTextColor(wm_ContactCardActivity.this.getResources().getColor(R.color.b1));
                        }
                    }
                    break;
                case EMAIL_TYPE:
                    // Adapter position 1 holds the first email, so position-1 indexes m_emails;
                    // for example, position 2 shows the second address.
                    final String email = m_emails.get(position-1);
                    holder.m_email_text.setText(email);
                    // When the address is not VIP the icon is hidden with GONE, so a recycled row
                    // does not keep an icon from another address.
                    if(wm_Contacts.shared_contacts().is_addr_vip(email)){
                        holder.m_vip_icon.setVisibility(View.VISIBLE);
                        holder.m_vip_icon.setImageResource(R.mipmap.v_ic);
                    }else {
                        holder.m_vip_icon.setVisibility(View.GONE);
                    }
                    break;
            }

            return convertView;
        }
    }
    /**
     * Offers a single copy option for m_cur_email. Choosing it copies the address as plain text
     * labelled contact_email, closes the dialog and clears m_cur_email. Each call builds a new
     * dialog, which replaces reply_dialog.
     */
    public void show_dialog(){
        ArrayList<String> array = new ArrayList<>();
        array.add(getResources().getString(R.string.copy));

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (reply_dialog != null) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData textCd = ClipData.newPlainText("contact_email", m_cur_email);
                    cmb.setPrimaryClip(textCd);
                    reply_dialog.dismiss();
                    m_cur_email = null;
                }
            }
        };
        reply_dialog = get_select_dialog(this, null, array, itemClickListener);
        reply_dialog.show();
    }
    /**
     * Removes the friendship on the server. On success it drops the friend locally, marks the
     * contacts as updated and calls reload_data, which clears m_is_friend and rebuilds the menu,
     * so the card switches to the non-friend layout. On failure only a toast is shown.
     */
    private void delete_friend(){
        ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();
        wm_APICaller.shared_caller().cancel_friend(m_contact_uuid, new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(boolean succ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if(succ){
                            wm_IMFriends.shared_friends().remove_friend(m_contact_uuid);
                            wm_Contacts.shared_contacts().updated_uuids(true, null);
                            reload_data();
                        }else {
                            Toast.makeText(wm_ContactCardActivity.this, getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Compares the switch with the stored blocked state. Turning the switch on for an unblocked
     * contact asks for confirmation first; turning it off for a blocked contact unblocks at once.
     * When the switch and the state already agree nothing is sent, so rebinding and reverting the
     * switch never reach the server.
     */
    private void block_change(final CompoundButton _block){
        boolean flag = wm_IMMgr.shared_mgr().is_blocked_jid(m_contact_uuid);
        if(!flag && _block.isChecked()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.block_hint));
            builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ProgressDialog mDialog = new ProgressDialog(wm_ContactCardActivity.this);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    wm_APICaller.shared_caller().be_blocked(m_contact_uuid, new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(boolean succ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    if(succ){
                                        // Only a successful call records the block locally. Either
                                        // way the list is rebound, so the switch shows the stored
                                        // state.
                                        wm_IMFriends.shared_friends().add_block(m_contact_uuid);
                                    }
                                    m_adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Reverting the switch triggers onCheckedChanged again. The contact is still
                    // unblocked and the switch is now off, so that second call does nothing.
                    _block.setChecked(!_block.isChecked());
                }
            });
            builder.show();
        }else{
            // An unblock is sent only when the contact is blocked and the switch is now off.
            boolean flags = wm_IMMgr.shared_mgr().is_blocked_jid(m_contact_uuid);
            if(flags && !_block.isChecked()){
                final ProgressDialog mDialog = new ProgressDialog(wm_ContactCardActivity.this);
                mDialog.setCancelable(false);
                mDialog.show();
                wm_APICaller.shared_caller().cancel_block(m_contact_uuid, new wm_APICaller.wm_APICaller_CompleteBlock() {
                    @Override
                    public void CompleteBlock(boolean succ) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                if(succ){
                                    wm_IMFriends.shared_friends().remove_block(m_contact_uuid);
                                }
                                m_adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_contact_card;
    }

    @Override
    protected void set_activity_title() {
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!m_self){
            if(m_is_friend){
                getMenuInflater().inflate(R.menu.wm_input_menu, menu);
                m_done = menu.findItem(R.id.action_done);
                if(m_editing){
                    m_done.setTitle(getResources().getString(R.string.status_done));
                }else{
                    m_done.setTitle(getResources().getString(R.string.edit));
                }
            }
        }else{
            menu.clear();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish_activity(this, true);
                break;
            case R.id.action_done:
                // The done item toggles edit mode, rebinds the list so the two extra rows appear
                // or disappear, and rebuilds the menu so its title changes.
                m_editing = m_editing ? false : true;
                update_menu_item();
                supportInvalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        block_change(buttonView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(m_for_phone_contact){
            // List position 2 is the invite row, adapter position 1.
            if(position == 2){
                send_sms();
            }
        }else if(m_is_friend){
            if(m_editing){
                if(m_emails != null && m_emails.size() > 0){
                    if(position == 1){
                        edit_display_name();
                    }else if(position >= 2 && position <= m_adapter.getCount() - 5) {
                        // position-2 turns the list position into an email index: list position 2
                        // is adapter position 1, the first email.
                        m_cur_email = m_emails.get(position - 2);
                        show_dialog();
                    }else if(position == m_adapter.getCount()-2){
                        chat_with_uuid();
                    }else if(position == m_adapter.getCount()){
                        delete_with_uuid();
                    }
                }else{
                    // Without emails in edit mode, list positions 1, 4 and 6 are the alias, chat
                    // and delete rows.
                    if(position == 1){
                        edit_display_name();
                    }else if(position == 4){
                        chat_with_uuid();
                    }else if(position == 6){
                        delete_with_uuid();
                    }
                }
            }else{
                if(m_emails != null && m_emails.size() > 0){
                    if(position == 1){
                        edit_display_name();
                    }else if(position >= 2 && position <= m_adapter.getCount() - 3){
                        m_cur_email = m_emails.get(position - 2);
                        show_dialog();
                    }else if(position == m_adapter.getCount()){
                        chat_with_uuid();
                    }
                }else{
                    if(position == 1){
                        edit_display_name();
                    }else if(position == 4){
                        chat_with_uuid();
                    }
                }
            }
        }else{
            if(m_emails != null && m_emails.size() > 0){
                if(position == 1){
                    edit_display_name();
                }else if(position >= 2 && position <= m_adapter.getCount() - 3){
                    m_cur_email = m_emails.get(position - 2);
                    show_dialog();
                }else if(position == m_adapter.getCount()){
                    chat_with_uuid();
                }
            }else{
                if(position == 1){
                    edit_display_name();
                }else if(position == 4){
                    chat_with_uuid();
                }
            }
        }
    }

    /**
     * Asks wm_IMMgr for a session with this contact. On failure a toast says whether the group was
     * full, the chat was with oneself, or a general error occurred. On success it goes up to
     * wm_MainActivity and finishes this card, then opens the session.
     */
    private void chat_with_uuid(){
        ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();
        wm_IMMgr.shared_mgr().new_session_from_uuid(m_contact_uuid, false, false, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, final String session_id, boolean new_add, int type, String share_url, String sys_msg, ArrayList<String> send_sms) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if (!succ) {
                            String err_msg;
                            if(full){
                                err_msg = getResources().getString(R.string.qr_group_full);
                            }else if(empty){
                                err_msg = getResources().getString(R.string.chat_self);
                            }else{
                                err_msg = getResources().getString(R.string.general_err);
                            }
                            Toast.makeText(wm_ContactCardActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        NavUtils.navigateUpTo(wm_ContactCardActivity.this, new Intent(wm_ContactCardActivity.this, wm_MainActivity.class));
                        finish_activity(wm_ContactCardActivity.this, true);
                        // Opening the session is queued twice, first on the named immgr queue and
                        // then on the main queue, so it is requested after navigation and finish.
                        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                            @Override
                            public void run() {
                                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                    @Override
                                    public void run() {
                                        wm_IMMgr.shared_mgr().open_session(session_id, false);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation before deleting; only the positive button calls delete_friend.
     */
    private void delete_with_uuid(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getResources().getString(R.string.delete_contact),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete_friend();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks the server to send an invitation SMS to the phone contact's key, with contacts as the
     * source. The toasts are built with the application context rather than the activity.
     */
    private void send_sms(){
        ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        wm_APICaller.shared_caller().send_sms(m_contact_uuid, "contacts", null, new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(boolean succ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if(succ){
                            Toast.makeText(wm_Application.get_context(), wm_ContactCardActivity.this.getResources().getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(wm_Application.get_context(), wm_ContactCardActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE && resultCode == EDIT_DISPLAY_NAME){
            String alias_name = data.getStringExtra("ailas_name");
            edit_done_with_text(alias_name);
        }
    }
}
