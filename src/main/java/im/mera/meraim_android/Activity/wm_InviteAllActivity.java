/*
 * Lists every phone contact with a check mark and creates one group chat session with the contacts
 * the user picks. Selection state is kept twice: each wm_select_model's checked flag drives the
 * rows drawn by wm_InviteAdapter, and m_selected_phone holds the chosen contact keys that size the
 * Done button and become the session members. onItemClick and load_data keep the two in step.
 * m_is_selector_all decides whether the next load_data checks every row or none, and
 * update_selector_status must run before load_data to set it. done() sends the request to wm_IMMgr
 * and handles the result on the UI thread, either opening the new chat or showing an error.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.android.gms.common.api.GoogleApiClient;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Avatar;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.ContactsArch.wm_Contact;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMessage_Tip;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class wm_InviteAllActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private GoogleApiClient client;

    ListView m_invite_all_listview;

    wm_InviteAdapter m_adapter;

    LayoutInflater m_inflater;

    /**
     * One entry per phone contact, sorted by a first-character key, whose indexes are the list
     * view row positions used by getView and onItemClick.
     */
    ArrayList<wm_select_model> m_list = new ArrayList<wm_select_model>();

    /**
     * Keys (get_key) of the checked contacts; onItemClick checks contains before adding, so no key
     * appears twice, and its size drives the Done label and the select-all title.
     */
    ArrayList<String> m_selected_phone = new ArrayList<String>();

    Button m_action_done;
    MenuItem m_action_selector_all;

    /**
     * When true, the next load_data checks every contact; when false it unchecks them all.
     */
    boolean m_is_selector_all;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_invite_all_listview = (ListView) findViewById(R.id.invite_listview);
        m_action_done = (Button) findViewById(R.id.selector_all_done);

        m_inflater = getLayoutInflater();
        m_invite_all_listview.setOnItemClickListener(this);
        m_action_done.setOnClickListener(this);

        // m_selected_phone is still empty here, so this sets m_is_selector_all to true and a
        // load_data that follows starts with every contact checked.
        update_selector_status();

    }

    @Override
    protected void load_data() {
        // Both lists are rebuilt together, so afterwards every checked model has its key in
        // m_selected_phone and no other key is there.
        m_list.clear();
        m_selected_phone.clear();

        ArrayList<wm_PhoneContact> list = wm_Contacts.shared_contacts().get_all_phone_contacts();
        for (wm_PhoneContact item: list) {
            wm_select_model model = new wm_select_model();
            // All-or-nothing: per-row choices made before this reload are discarded.
            if (m_is_selector_all) {
                model.set_checked(true);
                m_selected_phone.add(item.get_key());
            } else {
                model.set_checked(false);
            }
            model.set_object(item);
            m_list.add(model);
        }

        // Only the first character's key from convert_to_pinyin is compared, so names with the
        // same key compare equal and keep their order, since Collections.sort is stable; "#" sorts
        // before letters, e.g. "3D Shop" ("#") comes before "Alice" ("a").
        Collections.sort(m_list, new Comparator<wm_select_model>() {
            @Override
            public int compare(wm_select_model lhs, wm_select_model rhs) {
                wm_Contact aa = (wm_Contact) lhs.get_object();
                wm_Contact bb = (wm_Contact) rhs.get_object();

                String n1 = convert_to_pinyin(aa.get_display_name()).toLowerCase();
                String n2 = convert_to_pinyin(bb.get_display_name()).toLowerCase();

                return n1.compareToIgnoreCase(n2);
            }
        });

        // Both calls must come after the rebuild because they read the new m_selected_phone and
        // m_list.
        update_action_done_status();
        reload_data();
    }

    /**
     * Returns a sort key taken from the first character only: an ASCII letter gives itself in
     * lower case ("Zoe" gives "z"), a Chinese character gives its lowercased pinyin, any other
     * character gives "#", and an empty name gives "".
     */
    public String convert_to_pinyin(String _str) {
        String s = "";
        if (wm_APICaller.is_empty(_str)) {
            s = "";
        }
        else {
            // The pattern is matched against a single character, so it accepts exactly one ASCII
            // letter.
            String regex = "[A-Za-z]+";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(String.valueOf(_str.charAt(0)));
            if (matcher.matches()) {
                s = String.valueOf(_str.charAt(0)).toLowerCase();
            }
            else {
                if (Pinyin.isChinese(_str.charAt(0))) {
                    s = Pinyin.toPinyin(_str.charAt(0)).toLowerCase();
                } else {
                    s = "#";
                }
            }
        }
        return s;
    }

    /**
     * Creates and attaches the adapter on the first call; later calls only notify it, and the
     * ListView then redraws from m_list.
     */
    private void reload_data() {
        if (m_adapter == null) {
            m_adapter = new wm_InviteAdapter();
            m_invite_all_listview.setAdapter(m_adapter);
        } else {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * The label carries the count, e.g. three selected contacts show the status_done text followed
     * by " (3)"; at zero the button is disabled and styled with the b2 colour.
     */
    private void update_action_done_status() {
        m_action_done.setText(getResources().getString(R.string.status_done) + " (" + String.valueOf(m_selected_phone.size()) + ")");
        if (m_selected_phone.size() == 0) {
            m_action_done.setEnabled(false);
            m_action_done.setTextColor(getResources().getColor(R.color.b2));
            m_action_done.setBackgroundResource(R.drawable.wm_contact_view_invite_enable_bg);
        } else {
            m_action_done.setEnabled(true);
            m_action_done.setTextColor(getResources().getColor(R.color.b1));
            m_action_done.setBackgroundResource(R.drawable.wm_contact_view_invite_bg);
        }
    }

    /**
     * Title reads select_all while any contact is unselected and deselect once all are selected.
     * m_action_selector_all is only assigned in onCreateOptionsMenu, so this needs the menu to
     * exist first.
     */
    private void update_selector_all_text() {
        if (m_selected_phone.size() == 0) {
            m_action_selector_all.setTitle(getResources().getString(R.string.select_all));
        } else if (m_selected_phone.size() > 0) {
            if (m_selected_phone.size() < m_list.size()) {
                m_action_selector_all.setTitle(getResources().getString(R.string.select_all));
            } else if (m_selected_phone.size() == m_list.size()) {
                m_action_selector_all.setTitle(getResources().getString(R.string.deselect));
            }
        }
    }

    /**
     * Mirrors update_selector_all_text: 2 of 5 selected sets true so the next load_data checks
     * all; 5 of 5 sets false so it clears all; no selection sets true.
     */
    private void update_selector_status() {
        if (m_selected_phone.size() == 0) {
            m_is_selector_all = true;
        } else if (m_selected_phone.size() > 0) {
            if (m_selected_phone.size() < m_list.size()) {
                m_is_selector_all = true;
            } else if (m_selected_phone.size() == m_list.size()) {
                m_is_selector_all = false;
            }
        }
    }

    /**
     * Pairs a contact with its checked flag; the contact is stored as Object, so readers cast it
     * back.
     */
    class wm_select_model {
        private Object object;

        public Object get_object() {
            return object;
        }

        public void set_object(Object object) {
            this.object = object;
        }

        private boolean checked;

        public boolean is_checked() {
            return checked;
        }

        public void set_checked(boolean _checked) {
            checked = _checked;
        }

        public wm_select_model() {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes m_list directly.
        wm_select_model model = m_list.get(position);
        wm_PhoneContact c = (wm_PhoneContact) model.get_object();

        // Flips the row's flag and changes m_selected_phone in step; the contains guards keep the
        // key list free of duplicates.
        if (model.is_checked()) {
            model.set_checked(false);

            //check if the phone is selected
            if (m_selected_phone.contains(c.get_key())) m_selected_phone.remove(c.get_key());
        }
        else {
            model.set_checked(true);

            //check if the phone is selected
            if (!m_selected_phone.contains(c.get_key())) m_selected_phone.add(c.get_key());
        }

        // Refreshes the Done button, the menu title and the rows from the updated selection.
        update_action_done_status();
        update_selector_all_text();
        reload_data();

    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_inviteall;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.tab_contacts));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wm_invite_all_menu, menu);

        // Kept so later selection changes can retitle the item.
        m_action_selector_all = menu.findItem(R.id.action_selector_all);
        update_selector_all_text();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
            // Order matters: update_selector_status reads the current selection to choose
            // check-all or clear-all before load_data rebuilds every row from that flag.
            case R.id.action_selector_all:
                update_selector_status();
                load_data();
                update_selector_all_text();
                update_action_done_status();
                break;
        }

        // Both handled cases still fall through to the base implementation, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class Holder {
        ImageView account_avatar;
        wm_TextView account_avatar_title;
        wm_TextView account_name;
        ImageView account_select;
        TextView phone_type;

    }

    class wm_InviteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from m_list directly, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            wm_InviteAllActivity.Holder holder;

            // A new row is inflated only when no recycled view is offered; otherwise its cached
            // Holder is reused.
            if (convertView == null) {
                holder = new wm_InviteAllActivity.Holder();
                convertView = m_inflater.inflate(R.layout.wm_layout_invite_all_item, null);
                holder.account_avatar = (ImageView) convertView.findViewById(R.id.contact_avator_image);
                holder.account_avatar_title = (wm_TextView) convertView.findViewById(R.id.contacts_avator_title);
                holder.account_name = (wm_TextView) convertView.findViewById(R.id.contact_email_name);
                holder.account_select = (ImageView) convertView.findViewById(R.id.contact_select);
                holder.phone_type = (TextView)convertView.findViewById(R.id.phone_type);
                convertView.setTag(holder);
            } else {
                holder = (wm_InviteAllActivity.Holder)convertView.getTag();
            }

            wm_select_model model = m_list.get(position);
            Object object = model.get_object();

            // Only wm_PhoneContact rows are filled in; for any other object a recycled row keeps
            // its earlier contents.
            if(object instanceof wm_PhoneContact)
            {
                wm_PhoneContact c = (wm_PhoneContact)object;

                holder.account_name.setText(c.get_display_full_name_phone());

                // Without a picture the row shows the display name's first letter in upper case on
                // a background chosen from the phone number, e.g. "mia" shows "M"; an empty name
                // shows nothing.
                if (c.list_pic == null)
                {
                    //change the color of the background and show the letter of name
                    holder.account_avatar_title.setVisibility(View.VISIBLE);
                    holder.account_avatar.setVisibility(View.GONE);
                    // Clearing the bitmap keeps a recycled row from holding on to another
                    // contact's picture.
                    holder.account_avatar.setImageBitmap(null);

                    String t = c.get_display_name();
                    if (wm_APICaller.is_empty(t)) {
                        t = "";
                    } else {
                        t = t.substring(0, 1).toUpperCase();
                    }
                    holder.account_avatar_title.setText(t);
                    holder.account_avatar_title.setBackgroundResource(wm_ImageUtils.get_drawable_for_a_name(c.phone));
                }
                else
                {
                    holder.account_avatar.setVisibility(View.VISIBLE);
                    holder.account_avatar_title.setVisibility(View.GONE);
                    holder.account_avatar.setImageBitmap(c.list_pic);
                }

                holder.phone_type.setText(c.type);
                holder.phone_type.setVisibility(View.VISIBLE);

                // The check-on animation only starts when the icon was hidden, so a redraw after
                // notifyDataSetChanged does not replay it on rows that were already checked;
                // unchecked rows start the off animation and are then hidden at once. Both
                // drawables are cast to AnimationDrawable.
                boolean is_check = model.is_checked();
                if (is_check) {
                    if (holder.account_select.getVisibility() == View.GONE) {
                        holder.account_select.setVisibility(View.VISIBLE);
                        holder.account_select.setImageResource(R.drawable.wm_contact_select_on_animation);
                        AnimationDrawable  animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
                        if(animationDrawable != null) animationDrawable.start();
                    }
                } else {
                    holder.account_select.setImageResource(R.drawable.wm_contact_select_off_animation);
                    AnimationDrawable  animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
                    if(animationDrawable != null) animationDrawable.start();
                    holder.account_select.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.selector_all_done:
                done();
                break;
        }
    }

    /**
     * Returns silently when there is no account uuid or no selection.
     */
    private void done() {
        if (wm_IMAccount.shared_account().uuid == null) return;
        if (m_selected_phone.size() == 0) return ;

        // Copies the selected keys and puts the user's own uuid first, e.g. [k1, k2] becomes
        // [uuid, k1, k2]; this one list feeds both the group avatar and the session request.
        ArrayList<String> list = new ArrayList<String>(m_selected_phone);
        list.add(0, wm_IMAccount.shared_account().uuid);

        // Not cancelable, so the user cannot dismiss it; only the completion callback does.
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        byte[] avatar_data = wm_Avatar.create_avatar_for_group(this, list, 320);
        String title = String.format(getResources().getString(R.string.user_private_group), wm_IMAccount.shared_account().get_name());
        // The completion is handed to runOnUiThread because it updates dialogs, toasts and
        // navigation.
        wm_IMMgr.shared_mgr().new_session_from_many(list, title, avatar_data, null, null, 2, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, boolean new_add, int type, final String share_url, String sys_msg, final ArrayList<String> send_sms) {
                wm_InviteAllActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();

                        if (succ) {

                            // send_sms holds phone numbers; up to ten names are joined with ", ",
                            // a number without a stored contact appears as the number itself, and
                            // ", ..." is added when more than ten were sent, e.g. twelve numbers
                            // show ten names and then ", ...".
                            if (send_sms != null) {
                                int count = 0;
                                StringBuilder sb = new StringBuilder();
                                for (String phone : send_sms) {
                                    wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(phone);
                                    String name = phone;
                                    if (c != null) {
                                        name = c.get_display_name();
                                    }
                                    if (sb.length() == 0) {
                                        sb.append(name);
                                    } else {
                                        sb.append(", ");
                                        sb.append(name);
                                    }
                                    count++;
                                    if (count >= 10) {
                                        if (send_sms.size() > 10) {
                                            sb.append(", ...");
                                        }
                                        break;
                                    }
                                }

                                if (sb.length() > 0) {
                                    final String finalNames = sb.toString();
                                    final String tip_str = String.format(getResources().getString(R.string.invitation_group), finalNames);

                                    // The tip message is saved on a named background queue with a
                                    // new lowercase UUID id, the new session id and the current
                                    // date, while the toast is shown here on the UI thread.
                                    wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                                        @Override
                                        public void run() {
                                            wm_IMMessage tip = new wm_IMMessage_Tip(tip_str);
                                            tip.msg_id = UUID.randomUUID().toString().toLowerCase();
                                            tip.session_id = session_id;
                                            tip.date = new Date();
                                            tip.save();
                                        }
                                    });

                                    Toast.makeText(wm_InviteAllActivity.this, tip_str, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Switches to tab 1 and opens the new session; share_new_group runs
                            // only after the chat has opened. This activity then navigates up to
                            // wm_MainActivity and finishes.
                            wm_IMMgr.shared_mgr().switch_to_tab(1);
                            final wm_IMSession s = wm_IMMgr.shared_mgr().get_session_by_id(session_id);
                            if (s != null) {
                                wm_IMMgr.shared_mgr().open_chat_session(s, false, new wm_IMMgr.wm_Async_CompleteBlock() {
                                    @Override
                                    public void Async_CompleteBlock() {
                                        wm_IMMgr.shared_mgr().share_new_group(session_id, share_url);
                                    }
                                });
                            }
                            NavUtils.navigateUpTo(wm_InviteAllActivity.this, new Intent(wm_InviteAllActivity.this, wm_MainActivity.class));
                            finish_activity(wm_InviteAllActivity.this, true);

                        } else {
                            // Failure text is picked in order: full gives qr_group_full, then
                            // empty gives chat_self, and anything else gives general_err.
                            String err_msg = null;
                            if (full)
                                err_msg = getResources().getString(R.string.qr_group_full);
                            else if (empty)
                                err_msg = getResources().getString(R.string.chat_self);
                            else
                                err_msg = getResources().getString(R.string.general_err);
                            Toast.makeText(wm_InviteAllActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });
    }
}
