/*
 * Shows and edits the details of one chat session, either a group or a one-to-one chat, as a
 * ListView of rows plus a grid of member tiles inside one row. The rows are fixed positions chosen
 * by four inputs: m_stranger, m_session.group, m_session.type and m_me_creator, plus whether
 * welcome_msg is empty. getCount, getItemViewType, getView and onItemClick each repeat that layout
 * as index numbers, so changing one row means changing all four together. Every server action
 * follows one pattern: show a non-cancelable ProgressDialog, call wm_APICaller, return to the UI
 * thread in the callback, update m_session and wm_IMMgr, then call update_list_view. EventBus
 * events trigger the same refresh, from init_view until onDestroy.
 */
package im.mera.meraim_android.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_MembersChangedEvent;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_ContactsEvent;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_ExpandableHeightGridView;
import im.mera.meraim_android.UtilsViews.wm_InfoEditLayout;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for two different views, the session list and the members grid, and
 * onItemClick tells them apart by comparing the parent with m_members_gridview. It is also the
 * TextWatcher for the group name field in the header, which is how the length of the name turns
 * the menu item on or off.
 */
public class wm_SessionDetailsActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Created by the first update_list_view call and reused after that. update_members_view calls
     * notifyDataSetChanged on it without a null check, which works because that method is only
     * reached from this adapter's getView or from the more button that getView wires up.
     */
    private wm_SessionDetailAdapter m_adapter;

    /**
     * Editable group header holding the name, the welcome text and the avatar, found inside
     * m_header_view. Only group sessions initialize it and add it to the list. onDestroy still
     * calls release_image_listener on it for every session.
     */
    private wm_InfoEditLayout m_session_detail_header;
    /**
     * For group sessions the header takes list position 0. Every position that onItemClick
     * receives for this list is therefore one more than the adapter index used by getCount,
     * getItemViewType and getView. One-to-one sessions have no header, so there the two numbers
     * are equal.
     */
    private ListView m_session_detail_listview;
    /**
     * Last QR bitmap read from wm_MailStore or decoded from a get_group_qr response. It only
     * decides whether sharing goes ahead; intent_to_share does not put the bitmap into the intent.
     */
    private Bitmap            m_qr;

    /**
     * Comes from wm_Intent.im_session in load_data and is replaced by a fresh copy from wm_IMMgr
     * in members_updated. Almost every method reads it without a null check, so those paths rely
     * on load_data having found a session.
     */
    private wm_IMSession m_session;

    /**
     * True only for a one-to-one session whose other participant is not a friend in wm_IMFriends.
     * Every layout method checks it before the group flag, so it selects the short four-row
     * layout.
     */
    private boolean m_stranger;
    /**
     * Set from i_am_admin() for groups and false for one-to-one chats. It picks the admin row
     * layouts, the admin entries in the member menu, and whether welcome and verification text
     * open an editor or a read-only view.
     */
    private boolean m_me_creator;
    /**
     * Read by intent_to_share to choose QR mode or link mode. link_touch and qr_touched set it
     * right before every call, so its earlier value never leaks into a new share.
     */
    private boolean m_sharing_qr;

    /**
     * Starts true and flips on every tap of the menu item; onOptionsItemSelected shows the full
     * sequence, in which false means the header is in edit mode.
     */
    private boolean is_editting = true;
    /**
     * Set in done() from the image picked in the header. The avatar upload callback reads this
     * field, not a local copy, when it hands the bytes to wm_IMMgr.update_session_avatar.
     */
    private byte[] m_new_avatar_data;

    /**
     * Member cap checked when the add tile is tapped. load_data reads it from the stored
     * "group_max" value and uses GROUP_MAX_MEMBERS when that value is missing or not positive.
     */
    private int m_group_max;

    /**
     * Toggled by the more/less button under the members grid. When true the grid is expanded to
     * all its rows; when false a grid taller than three rows is clipped to three rows.
     */
    private boolean m_show_full_members;
    /**
     * Created on the first bind of the MEMBER_TYPE row. Only that first bind calls setAdapter on a
     * grid; later binds only call notifyDataSetChanged.
     */
    private wm_MembersAdapter m_members_adapter;
    /**
     * Grid from the most recent MEMBER_TYPE bind. onItemClick compares the clicked parent against
     * this reference, so it must be updated on every bind.
     */
    private wm_ExpandableHeightGridView m_members_gridview;

    /**
     * Fallback cap used when the stored group_max is empty or not above zero. For example, a
     * stored "0" or an empty value gives a cap of 100.
     */
    private static int GROUP_MAX_MEMBERS = 100;

    /**
     * Inflated in init_view with a null parent, which is the form ListView.addHeaderView accepts.
     * It is attached only for groups.
     */
    private View m_header_view;

    /**
     * Text view inside the custom action bar layout. set_activity_title inflates a new custom view
     * and reassigns this field on every call.
     */
    private wm_TextView m_activity_title;

    /**
     * Non-null only after onCreateOptionsMenu inflated the menu for a group admin. onTextChanged
     * skips the enable toggle while it is null.
     */
    private MenuItem m_done;

    /**
     * Member uuid picked in the grid, shared by onItemClick, the members_touch dialog listener,
     * view_contact and new_chat. The listener and view_contact set it back to null after use, so
     * it must be read before those points.
     */
    private String m_cur_contact_uuid;

    /**
     * Request code for the register screen opened from the guest prompt. onActivityResult has no
     * branch for it, so that result is ignored here.
     */
    private final static int REQUEST_CODE = 1000;

    /**
     * Selection dialog most recently shown by report_touch or members_touch. Each dialog's
     * listener dismisses whatever this field holds when the tap happens.
     */
    private Dialog m_dialog;

    /**
     * Request code for the welcome and verification editors, and the only request code that
     * onActivityResult reads.
     */
    private static int SESSION_DETAIL = 2002;
    /**
     * Result code that sends the returned text to the welcome message update.
     */
    private static int WELCOME_MSG = 1004;
    /**
     * Result code that sends the returned text to the verification update.
     */
    private static int VERIFICATION = 1005;

    /**
     * Staging values copied into the Bundle for wm_InputActivity by welcome_msg_touch and
     * verify_touch. Both set max 600, min 0 and multi-line; the read-only path clears the default
     * text after use.
     */
    private String m_cur_edit_title;
    private String m_cur_edit_deftext;
    private int    m_cur_edit_max_len;
    private int   m_cur_edit_min_len;
    private boolean m_cur_edit_multiple_line;

    /**
     * Taken from getLayoutInflater() in init_view. Both adapters inflate their rows with it, so
     * init_view must run before any row is bound.
     */
    private LayoutInflater m_inflater;
    /**
     * Set to true while a failed request's callback puts a switch back, so the onCheckedChanged
     * that this causes returns at once in mute_changed or pintop_changed instead of sending a new
     * request.
     */
    private boolean m_self_changing;

    /**
     * Overrides the base hook to inflate the profile header, connect the list click listener and
     * register with EventBus. The header is not attached to the list here; create_header_view does
     * that once load_data knows the session is a group.
     */
    @Override
    protected void init_view(Bundle _savedInstanceState) {
        super.init_view(_savedInstanceState);
        m_inflater = getLayoutInflater();
        m_header_view = m_inflater.inflate(R.layout.wm_layout_header_profile, null);
        m_session_detail_header = (wm_InfoEditLayout) m_header_view.findViewById(R.id.profile_header);

        m_session_detail_listview = (ListView) findViewById(R.id.session_detail_listview);
        // Java assertions are normally switched off on Android, so this check does not run in
        // ordinary builds.
        assert m_session_detail_listview != null;

        m_session_detail_listview.setOnItemClickListener(this);
        // Registration is paired with the unregister in onDestroy; between the two, both onEvent
        // methods receive posted events.
        EventBus.getDefault().register(this);
    }

    /**
     * Contact changes can change the display names shown in the title, the member tiles and the
     * rows. Events marked for_email_contacts are skipped. The refresh is posted to the main queue
     * because it changes views.
     */
    @Subscribe
    public void onEvent(wm_ContactsEvent event) {
        if (!event.for_email_contacts) {
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    update_list_view();
                }
            });
        }
    }

    /**
     * Posts members_updated to the main queue, because that method replaces m_session and
     * refreshes the list views.
     */
    @Subscribe
    public void onEvent(wm_MembersChangedEvent event) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                members_updated();
            }
        });
    }

    /**
     * Fetches the session again by its id from wm_IMMgr, replaces m_session and refreshes the
     * rows. The header is not rebuilt, and the name sort done in load_data is not applied again,
     * so the grid shows the members in the order of the new session object.
     */
    public void members_updated() {
        m_session = wm_IMMgr.shared_mgr().get_session_by_id(m_session.session_id);
        update_list_view();
    }

    /**
     * Releases the header's image listener and unregisters from EventBus before the base teardown,
     * so no event handler runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        m_session_detail_header.release_image_listener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Only group sessions get the header, so one-to-one sessions have no list offset in
     * onItemClick. addHeaderView is called with isSelectable false, so tapping the header itself
     * never reaches onItemClick. The text watcher added to the name field drives onTextChanged and
     * the 32-character limit.
     */
    private void create_header_view() {
        if (m_session.group) {
            m_session_detail_header.init_with_activity(this, getSupportActionBar(), m_session.group, m_session.type);
            // Runs before update_list_view first sets the adapter at the end of load_data, so the
            // header is already in the list when rows are first laid out.
            m_session_detail_listview.addHeaderView(m_header_view, null, false);
            m_session_detail_header.set_name(m_session.title);
            m_session_detail_header.set_status_msg(m_session.welcome_msg);
            m_session_detail_header.set_avatar_image(m_session.get_picture(true));
            m_session_detail_header.get_name_text().addTextChangedListener(this);
        }
    }

    /**
     * Takes the session handed over through wm_Intent.im_session, then works out the member cap,
     * the admin and stranger flags, the header, the member order and the first adapter. When no
     * session was handed over, none of this runs and the list gets no adapter.
     */
    protected void load_data() {
        m_session = wm_Intent.im_session;
        // reset() is called right after the read. add_member later puts m_session back into
        // wm_Intent.im_session before opening the contact selector.
        wm_Intent.reset();

        if (m_session != null) {
            // Admin rights count only for groups, so a one-to-one session always has m_me_creator
            // false.
            m_me_creator = (m_session.group && m_session.i_am_admin()) ? true : false;

            // Reads the stored cap as text. For example, "500" gives 500, and an empty value gives
            // 0, which the next check turns into 100. Integer.valueOf throws NumberFormatException
            // on text that is not a number.
            String group_max_str = wm_MailStore.shared_store().load_info("", "group_max");
            if (wm_APICaller.is_empty(group_max_str)) {
                m_group_max = 0;
            }
            else {
                m_group_max = Integer.valueOf(group_max_str);
            }
            // Any cap of zero or less, whether stored or defaulted, becomes GROUP_MAX_MEMBERS.
            if (m_group_max <= 0) {
                m_group_max = GROUP_MAX_MEMBERS;
            }
            // The stranger check only makes sense with one other participant, so groups keep
            // m_stranger false.
            if (!m_session.group) {
                String uuid = m_session.another_one_uuid_of_non_group();
                m_stranger = wm_IMFriends.shared_friends().is_friend(uuid) ? false : true;
            }

            // Must run before update_list_view at the end of this method sets the adapter, so the
            // header is present when the list is first filled.
            create_header_view();

            // Sorts the member uuids in place by the name shown for them, ignoring case. Grid tile
            // p later maps to members.get(p - 1) in this order, so the sort has to finish before
            // the list binds.
            Collections.sort(m_session.members, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    String aa= lhs;
                    String bb = rhs;

                    String n1;
                    // The user's own uuid takes its name from wm_IMAccount; every other uuid takes
                    // its display name from wm_Contacts.
                    if (aa.equals(wm_IMAccount.shared_account().uuid)) {
                        n1 = wm_IMAccount.shared_account().get_name();
                    }
                    else {
                        n1 = wm_Contacts.shared_contacts().get_uuid_display_name(aa);
                    }

                    String n2;
                    if (bb.equals(wm_IMAccount.shared_account().uuid)) {
                        n2 = wm_IMAccount.shared_account().get_name();
                    }
                    else {
                        n2 = wm_Contacts.shared_contacts().get_uuid_display_name(bb);
                    }


                    // Case-insensitive order. For example, "alice" against "Bob" returns a
                    // negative value, so "alice" comes first. A missing name sorts as empty.
                    return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
                }
            });
            update_list_view();
        }
    }



    /**
     * Decides how many columns of 70 dp tiles fit the screen and how many rows the members plus
     * the add tile need. Above three rows it shows the more/less button and, when collapsed, fixes
     * the grid height to three rows. Example: a width of 1080 px and dip2px(70) of 210 give 5
     * columns; 20 members need 21 tiles, 21 / 5 = 4.2, rounded up to 5 rows, so the grid is
     * clipped.
     */
    private void update_members_view(wm_TextView  _more_btn,wm_ExpandableHeightGridView _grid_view) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int w_item = dip2px(this,70);
        int top_height = dip2px(this,15);
        // The division is between ints, so the fraction is dropped before the result becomes a
        // float; 1080 / 210 gives 5, not 5.14.
        float columns = w_screen / w_item;
        // The + 1 counts the add tile at grid position 0. The column count is a float, so a zero
        // column count gives Infinity here instead of throwing, and Infinity is treated as more
        // than three rows.
        float lines = (m_session.members.size() + 1)/columns;

        double  line_size =  Math.ceil(lines);
        int height = 0;
        // The clipped height is three tile heights plus a 15 dp top margin. When there are three
        // rows or fewer, height stays 0 and is never applied.
        if (line_size > 3.0){
            height =w_item*3 + top_height;
            _more_btn.setVisibility(View.VISIBLE);
        }
        else {
            _more_btn.setVisibility(View.GONE);
        }
        // The button text follows the toggle state even when the button is hidden.
        if (m_show_full_members){
            _more_btn.setText(this.getResources().getString(R.string.less));
        }
        else {
            _more_btn.setText(this.getResources().getString(R.string.more));
        }
        // Expanded mode lets the grid grow to every row. Collapsed mode fixes the grid height only
        // when there are more than three rows; otherwise the grid stays expanded, because it
        // already fits.
        if (m_show_full_members){
            _grid_view.setExpanded(true);
        }
        else {
            if (line_size > 3.0){

                _grid_view.setExpanded(false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,height);
                _grid_view.setLayoutParams(layoutParams);
            }
            else {
                _grid_view.setExpanded(true);
            }
        }
        // Both adapters are notified so the grid tiles and the outer row heights are recalculated
        // after the height change.
        m_members_adapter.notifyDataSetChanged();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Flips between all members and three rows, then lays the grid out again with the same button
     * and grid views.
     */
    private void more_btn_touch(wm_TextView _more_btn, wm_ExpandableHeightGridView _grid_view) {
        m_show_full_members = !m_show_full_members;
        update_members_view(_more_btn, _grid_view);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_session_detail;
    }

    /**
     * Puts a custom view into the action bar with a single title text. Groups show the session
     * title. One-to-one chats show the other participant's display name, fall back to the
     * unknown-contact text for an empty name on an unknown uuid, and fall back to the session
     * title when the name is null. The method is called again after a title change is saved.
     */
    protected void set_activity_title() {
        if (getSupportActionBar() != null && m_session != null) {

            View customView = LayoutInflater.from(this).inflate(R.layout.wm_layout_customview_actionbar, null);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(customView);
            m_activity_title = (wm_TextView) customView.findViewById(R.id.title);
            if (m_session.group) {
                m_activity_title.setText(m_session.title);
            }
            else {
                String member_uuid = m_session.another_one_uuid_of_non_group();
                String name = wm_Contacts.shared_contacts().get_uuid_display_name(member_uuid);
                if (name != null) {
                    // Only an empty name on a uuid marked unknown gets the unknown-contact text.
                    // An empty name on a known uuid is shown as empty.
                    if (name.equals("") && wm_Contacts.shared_contacts().is_unknown_uuid(member_uuid)) {
                        m_activity_title.setText(getResources().getString(R.string.unknown_contact));
                    }
                    else {
                        m_activity_title.setText(name);
                    }

                }
                else {
                    // A null display name falls back to the session's own title.
                    m_activity_title.setText(m_session.title);
                }
            }


        }
    }


    /**
     * Only group admins get the edit/done menu item; its first label is the edit text. Returning
     * true still shows the options menu for everyone else, just without this item, and m_done then
     * stays null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {

        if (m_session != null && m_session.group && m_session.i_am_admin()) {
            getMenuInflater().inflate(R.menu.wm_input_menu, _menu);
            m_done = _menu.findItem(R.id.action_done);
            m_done.setTitle(getResources().getString(R.string.edit));
        }

        return true;
    }

    /**
     * Handles the up button and the edit/done item. Trace of the item, with is_editting starting
     * true: the first tap sets the label to done, flips the flag to false and calls
     * start_edit_animator(false). The second tap sets the label back to edit, calls done() to save
     * the name and avatar, flips the flag to true and calls start_edit_animator(true).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // The up button closes this screen through the base helper.
                finish_activity(this, true);
                break;

            case R.id.action_done:
                // When the flag is false the header is being edited, so this tap ends editing and
                // saves; when it is true this tap starts editing.
                if (!is_editting) {
                    item.setTitle(getResources().getString(R.string.edit));
                    done();
                }
                else {
                    item.setTitle(getResources().getString(R.string.status_done));
                }
                is_editting = is_editting ? false : true;

                m_session_detail_header.start_edit_animator(is_editting);
                break;
        }
        // The base method is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only results for SESSION_DETAIL are read. The result code, not the request code, decides
     * which group field the returned text updates, and any other result code, such as a cancel,
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SESSION_DETAIL) {

            if (resultCode == WELCOME_MSG) {

                // Reads the text from the extras under "group_welcome". These result codes need
                // data with extras present, because the extras are used with no null check.
                String welcome_msg = data.getExtras().getString("group_welcome");
                edit_done_with_text(welcome_msg, "group_welcome");
            }
            else if (resultCode == VERIFICATION) {
                String welcome_msg = data.getExtras().getString("group_verification");
                edit_done_with_text(welcome_msg, "group_verification");
            }
        }
    }

    /**
     * _title is a routing key, "group_welcome" or "group_verification", not display text. The two
     * ifs are independent, but the keys cannot both match, so exactly one request is sent for a
     * known key and none for any other.
     */
    private void edit_done_with_text(String _text, String _title) {

        if (_title.equals("group_welcome")) {

            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            // On success the callback stores the string the server returned in _key, not the _text
            // that was sent, as the welcome message, and shows it in the header's status line.
            wm_APICaller.shared_caller().update_group_welcome_msg(m_session.session_id, _text, new wm_APICaller.wm_APICaller_UploadData_CompleteBlock() {
                @Override
                public void UploadData_CompleteBlock(final String _key, final boolean _succ) {

                    // The API callback is not assumed to run on the UI thread, so the dialog and
                    // the view updates move back there.
                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (_succ) {
                                m_session.welcome_msg = _key;
                                m_session_detail_header.set_status_msg(_key);
                                // Refreshing the rows matters because getCount and the row layouts
                                // for non-admins depend on whether welcome_msg is empty.
                                update_list_view();

                            }
                            else {
                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

        }
        if (_title.equals("group_verification")) {

            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            // Same pattern as the welcome update, but the verification text comes from _msg and
            // only the rows are refreshed; the header is not touched.
            wm_APICaller.shared_caller().update_group_verification(m_session.session_id, _text, new wm_APICaller.wm_APICaller_CompleteMsgBlock() {
                @Override
                public void MsgBlock(final boolean _succ, final String _msg) {


                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (_succ) {
                                m_session.verification = _msg;
                                update_list_view();
                            }
                            else {
                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });

        }
    }


    /**
     * Handles taps on both the members grid and the session list. Grid positions are tile indices
     * with the add tile at 0. List positions for groups are adapter indices plus one because of
     * the header, so each number below is one more than the matching index in getItemViewType.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == m_members_gridview) {

            // Grid tile 0 is the add tile drawn by wm_MembersAdapter.
            if (position == 0) {

                // Members can be added only when the user is still a member and the group is under
                // the cap. For example, with a cap of 100, 99 members opens the selector and 100
                // members shows the group-full toast. A non-member tapping below the cap gets no
                // response.
                if (m_session.group && m_session.members.contains(wm_IMAccount.shared_account().uuid) && m_session.members.size() < m_group_max) {
                    add_member();
                }
                else if (m_session.group && m_session.members.size() >= m_group_max) {
                    Toast.makeText(this, this.getResources().getString(R.string.qr_group_full), Toast.LENGTH_SHORT).show();
                }
                // In a one-to-one chat the add tile starts a new group with the other participant
                // instead of adding to this session.
                if (!m_session.group) {
                    // Guest accounts get a register prompt instead, and the early return stops
                    // them from reaching the new-group screen.
                    if (wm_IMAccount.shared_account().get_guest()) {
                        if (wm_IMAccount.shared_account().get_guest()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.guest_create_group));
                            builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface _dialog, int id) {
                                    Intent it = new Intent(wm_SessionDetailsActivity.this, wm_RegisterActivity.class);
                                    startActivityForResult(it, REQUEST_CODE);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface _dialog, int id) {
                                    _dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        return;
                    }
                    // The uuid is set only long enough to go into the "with_uuid" extra and is
                    // cleared right after.
                    m_cur_contact_uuid = m_session.another_one_uuid_of_non_group();
                    Intent it = new Intent(this, wm_NewGroupActivity.class);
                    it.putExtra("with_uuid", m_cur_contact_uuid);
                    intent_to_activity(this, it, 0, true);
                    m_cur_contact_uuid = null;
                }
            }
            else {

                // Subtracting 1 skips the add tile, so tile 1 is the first uuid in the sorted
                // member list.
                m_cur_contact_uuid = m_session.members.get(position - 1);
                if (m_cur_contact_uuid != null) {

                    ArrayList<String> array = new ArrayList<>();
                    // The menu labels are resource strings that members_touch later compares by
                    // text, so each label here is the command it triggers. Admins also get an
                    // admin toggle that matches the member's current admin state, and a remove
                    // entry.
                    if (m_session.group) {
                        if (m_me_creator) {
                            if (m_session.admins != null && m_session.admins.contains(m_cur_contact_uuid)) {
                                array.add(this.getResources().getString(R.string.view));
                                array.add(this.getResources().getString(R.string.chat));
                                array.add(this.getResources().getString(R.string.remove_from_admin));
                                array.add(this.getResources().getString(R.string.remove_member_menu));
                            }
                            else {
                                array.add(this.getResources().getString(R.string.view));
                                array.add(this.getResources().getString(R.string.chat));
                                array.add(this.getResources().getString(R.string.add_to_admin));
                                array.add(this.getResources().getString(R.string.remove_member_menu));
                            }
                        }
                        else {
                            array.add(this.getResources().getString(R.string.view));
                            array.add(this.getResources().getString(R.string.chat));
                        }
                    }
                    else {
                        array.add(this.getResources().getString(R.string.view));
                        array.add(this.getResources().getString(R.string.chat));
                    }

                    members_touch(array);
                }
            }
        }
        else {

            // The stranger layout has no header, so position 3 is the report row, the last of
            // four.
            if (m_stranger) {

                if (position == 3) {
                    // report_touch sends the index of the tapped entry to the server, so this
                    // order of porn, scam, spam and harassment, from 0 to 3, is what the server
                    // receives. The same order is repeated in every branch below.
                    ArrayList<String> array = new ArrayList<>();
                    array.add(this.getResources().getString(R.string.report_porn));
                    array.add(this.getResources().getString(R.string.report_scam));
                    array.add(this.getResources().getString(R.string.report_spam));
                    array.add(this.getResources().getString(R.string.report_harassment));
                    report_touch(array);
                }
            }

            else if (m_session.group) {

                // Type 0 admin layout: 1 is the welcome row (index 0), 3 share (index 2), 4 QR
                // (index 3), 11 the quit/delete row (index 10) and 13 report (index 12, the last
                // of 13).
                if (m_session.type == 0) {
                    if (m_me_creator) {
                        if (position == 1) {
                            welcome_msg_touch();
                        }
                        if (position == 3) {
                            link_touch();
                        }
                        if (position == 4) {
                            qr_touched();
                        }
                        if (position == 13) {
                            ArrayList<String> array = new ArrayList<>();
                            array.add(this.getResources().getString(R.string.report_porn));
                            array.add(this.getResources().getString(R.string.report_scam));
                            array.add(this.getResources().getString(R.string.report_spam));
                            array.add(this.getResources().getString(R.string.report_harassment));
                            report_touch(array);
                        }
                        if (position == 11) {
                            quit_group_touch();
                        }
                    }
                    else {


                        // A non-admin who can see a welcome message has the same 13-row layout as
                        // an admin, so the positions are the same.
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 1) {
                                welcome_msg_touch();
                            }
                            if (position == 3) {
                                link_touch();
                            }
                            if (position == 4) {
                                qr_touched();
                            }
                            if (position == 13) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 11) {
                                quit_group_touch();
                            }
                        }
                        else {
                            // With no welcome message there is no welcome row, so everything moves
                            // up by one: 2 share, 3 QR, 10 quit/delete, 12 report.
                            if (position == 2) {
                                link_touch();
                            }
                            if (position == 3) {
                                qr_touched();
                            }
                            if (position == 12) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 10) {
                                quit_group_touch();
                            }
                        }
                    }
                }
                else if (m_session.type == 1) {
                    // Type 1 has no share or QR rows. Admin layout of 10 rows: 1 welcome (index
                    // 0), 8 quit/delete (index 7), 10 report (index 9).
                    if (m_me_creator) {
                        if (position == 1) {
                            welcome_msg_touch();
                        }

                        if (position == 10) {
                            ArrayList<String> array = new ArrayList<>();
                            array.add(this.getResources().getString(R.string.report_porn));
                            array.add(this.getResources().getString(R.string.report_scam));
                            array.add(this.getResources().getString(R.string.report_spam));
                            array.add(this.getResources().getString(R.string.report_harassment));
                            report_touch(array);
                        }
                        if (position == 8) {
                            quit_group_touch();
                        }
                    }
                    else {

                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 1) {
                                welcome_msg_touch();
                            }
                            if (position == 10) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 8) {
                                quit_group_touch();
                            }
                        }
                        else {
                            // Position 1 here lands on a spacer row (index 0). welcome_msg_touch
                            // then does nothing, because the user is not an admin and welcome_msg
                            // is empty. Quit/delete is 7 and report is 9 in this 9-row layout.
                            if (position == 1) {
                                welcome_msg_touch();
                            }
                            if (position == 9) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 7) {
                                quit_group_touch();
                            }
                        }
                    }
                }
                else if (m_session.type == 2) {
                    // The admin-only verification row at index 1 moves the later rows down: 2
                    // verification, 4 share, 5 QR, 12 quit/delete, 14 report (index 13, the last
                    // of 14).
                    if (m_me_creator) {
                        if (position == 1) {
                            welcome_msg_touch();
                        }
                        if (position == 2) {
                            verify_touch();
                        }
                        if (position == 4) {
                            link_touch();
                        }
                        if (position == 5) {
                            qr_touched();
                        }
                        if (position == 14) {
                            ArrayList<String> array = new ArrayList<>();
                            array.add(this.getResources().getString(R.string.report_porn));
                            array.add(this.getResources().getString(R.string.report_scam));
                            array.add(this.getResources().getString(R.string.report_spam));
                            array.add(this.getResources().getString(R.string.report_harassment));
                            report_touch(array);
                        }
                        if (position == 12) {
                            quit_group_touch();
                        }
                    }
                    else {

                        // Non-admins of type 2 have no verification row, so these positions match
                        // the type 0 non-admin cases.
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 1) {
                                welcome_msg_touch();
                            }
                            if (position == 3) {
                                link_touch();
                            }
                            if (position == 4) {
                                qr_touched();
                            }
                            if (position == 13) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 11) {
                                quit_group_touch();
                            }
                        }
                        else {
                            if (position == 2) {
                                link_touch();
                            }
                            if (position == 3) {
                                qr_touched();
                            }
                            if (position == 12) {
                                ArrayList<String> array = new ArrayList<>();
                                array.add(this.getResources().getString(R.string.report_porn));
                                array.add(this.getResources().getString(R.string.report_scam));
                                array.add(this.getResources().getString(R.string.report_spam));
                                array.add(this.getResources().getString(R.string.report_harassment));
                                report_touch(array);
                            }
                            if (position == 10) {
                                quit_group_touch();
                            }
                        }
                    }
                }
            }
            else {

                // A one-to-one chat with a friend has no header, so position 6 is the report row,
                // the last of seven.
                if (position == 6) {
                    ArrayList<String> array = new ArrayList<>();
                    array.add(this.getResources().getString(R.string.report_porn));
                    array.add(this.getResources().getString(R.string.report_scam));
                    array.add(this.getResources().getString(R.string.report_spam));
                    array.add(this.getResources().getString(R.string.report_harassment));
                    report_touch(array);
                }
            }
        }
    }

    /**
     * Sets the adapter once and only notifies it after that; calling setAdapter again would
     * rebuild the list and reset its scroll position.
     */
    private void update_list_view() {
        if (m_adapter == null) {
            m_adapter = new wm_SessionDetailAdapter();
            m_session_detail_listview.setAdapter(m_adapter);
        }
        else {
            m_adapter.notifyDataSetChanged();
        }
    }


    /**
     * Builds each list row from its index alone. When changing the layout, keep getCount,
     * getItemViewType, the SWITCH, SELECTION and IMAGE branches of getView, and onItemClick (with
     * +1 for the group header) in agreement.
     */
    private class wm_SessionDetailAdapter extends BaseAdapter {

        /**
         * View type ids run from 0 to 6, and getViewTypeCount returns 7 because ListView requires
         * every id to be below that count.
         */
        private static final int TEXT_TYPE  = 1;
        private static final int MEMBER_TYPE= 3;
        private static final int IMAGE_TYPE = 0;
        private static final int FOOT_TYPE  = 4;
        private static final int SELECTION_TYPE  = 5;
        private static final int SWITCH_TYPE  = 2;
        private static final int VERIFY_TYPE  = 6;

        public int getViewTypeCount() {
            return 7;
        }

        /**
         * Row counts: stranger 4; type 0 with 13, or 12 for a non-admin with no welcome; type 2
         * with 14 for an admin, else 13 or 12; other group types 10, or 9 for a non-admin with no
         * welcome; one-to-one 7. The starting value of 13 is always overwritten.
         */
        @Override
        public int getCount() {
            int count = 13;
            if (m_stranger) {
                count = 4;
            }
            else if (m_session.group) {
                if (m_session.type == 0) {
                    if (m_me_creator) {
                        count = 13;
                    }
                    else {
                        // The welcome row is shown to non-admins only when there is text to read,
                        // which adds one row.
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            count = 13;
                        }
                        else {
                            count = 12;
                        }
                    }
                }
                else if (m_session.type == 2) {
                    if (m_me_creator) {
                        count = 14;
                    }
                    else {
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            count = 13;
                        }
                        else {
                            count = 12;
                        }
                    }
                }
                else  {
                    if (m_me_creator) {
                        count = 10;
                    }
                    else {
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            count = 10;
                        }
                        else {
                            count = 9;
                        }
                    }
                }
            }
            else {
                count = 7;
            }

            return count;
        }

        /**
         * No caller uses items; each row's content comes from m_session and the row index.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Maps an index to a layout; MEMBER_TYPE is only the starting value. Stranger layout: 0 is
         * a selection row with the add-to-group text, 1 the members grid, 2 a spacer, 3 the report
         * footer.
         */
        @Override
        public int getItemViewType(int position) {

            int view_type = MEMBER_TYPE;
            if (m_stranger) {
                if (position == 0 || position == 2) {
                    view_type = SELECTION_TYPE;
                }
                else if (position != 1) {
                    view_type = FOOT_TYPE;
                }
            }
            else if (m_session.group) {
                if (m_session.type == 0) {
                    // Type 0 admin rows: 0 welcome, 1 spacer, 2 share, 3 QR, 4 spacer, 5 mute, 6
                    // pin, 7 members heading, 8 grid, 9 spacer, 10 quit/delete, 11 spacer, 12
                    // report.
                    if (m_me_creator) {
                        if (position == 0) {
                            view_type = TEXT_TYPE;
                        }
                        else if (position == 1 || position == 4  || position == 7 || position == 9 || position == 11) {
                            view_type = SELECTION_TYPE;
                        }

                        else if (position == 5 || position == 6) {
                            view_type = SWITCH_TYPE;
                        }
                        else if (position == 2 || position == 3 ) {
                            view_type = IMAGE_TYPE;
                        }
                        else if (position == 8) {
                            view_type = MEMBER_TYPE;
                        }
                        else {
                            view_type = FOOT_TYPE;
                        }
                    }
                    else {

                        // Same 13-row table as the admin case, because a visible welcome message
                        // keeps the welcome row.
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 0) {
                                view_type = TEXT_TYPE;
                            }
                            else if (position == 1 || position == 4  || position == 7 || position == 9 || position == 11) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 5 || position == 6) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 2 || position == 3 ) {
                                view_type = IMAGE_TYPE;
                            }
                            else if (position == 8) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                        else {
                            // Without the welcome row every index moves down by one: 1 share, 2
                            // QR, 4 mute, 5 pin, 6 members heading, 7 grid, 9 quit/delete, 11
                            // report.
                            if (position == 0 || position == 3 || position == 6 || position == 8 || position == 10) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 4 || position == 5) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 1 || position == 2 ) {
                                view_type = IMAGE_TYPE;
                            }
                            else if (position == 7) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                    }
                }
                else if (m_session.type == 2) {
                    // Type 2 admin rows: 0 welcome, 1 verification, 2 spacer, 3 share, 4 QR, 5
                    // spacer, 6 mute, 7 pin, 8 members heading, 9 grid, 10 spacer, 11 quit/delete,
                    // 12 spacer, 13 report.
                    if (m_me_creator) {
                        if (position == 0) {
                            view_type = TEXT_TYPE;
                        }
                        else if (position == 1) {
                            view_type = VERIFY_TYPE;
                        }
                        else if (position == 3 || position == 4) {
                            view_type = IMAGE_TYPE;
                        }
                        else if (position == 2 || position == 5 ||position == 8 || position == 10 || position == 12) {
                            view_type = SELECTION_TYPE;
                        }
                        else if (position == 6 || position == 7) {
                            view_type = SWITCH_TYPE;
                        }
                        else if (position == 9) {
                            view_type = MEMBER_TYPE;
                        }
                        else {
                            view_type = FOOT_TYPE;
                        }
                    }
                    else {
                        // Non-admins never get the verification row, so both sub-branches repeat
                        // the type 0 tables.
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 0) {
                                view_type = TEXT_TYPE;
                            }
                            else if (position == 2 || position == 3) {
                                view_type = IMAGE_TYPE;
                            }
                            else if (position == 1 || position == 4  || position == 7 || position == 9 || position == 11 ) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 5 || position == 6) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 8) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                        else {
                            if (position == 0 || position == 3 || position == 6 || position == 8 || position == 10) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 4 || position == 5) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 1 || position == 2 ) {
                                view_type = IMAGE_TYPE;
                            }
                            else if (position == 7) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                    }
                }
                else {
                    // Type 1 admin rows: 0 welcome, 1 spacer, 2 mute, 3 pin, 4 members heading, 5
                    // grid, 6 spacer, 7 quit/delete, 8 spacer, 9 report.
                    if (m_me_creator) {
                        if (position == 0) {
                            view_type = TEXT_TYPE;
                        }
                        else if (position == 1 || position == 4 || position == 6 || position == 8) {
                            view_type = SELECTION_TYPE;
                        }
                        else if (position == 2 || position == 3) {
                            view_type = SWITCH_TYPE;
                        }
                        else if (position == 5) {
                            view_type = MEMBER_TYPE;
                        }
                        else {
                            view_type = FOOT_TYPE;
                        }
                    }
                    else {
                        if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                            if (position == 0) {
                                view_type = TEXT_TYPE;
                            }
                            else if (position == 1 || position == 4 || position == 6 || position == 8) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 2 || position == 3) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 5) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                        else {
                            // Type 1 with no welcome row: 0 spacer, 1 mute, 2 pin, 3 spacer, 4
                            // grid, 5 spacer, 6 quit/delete, 7 spacer, 8 report.
                            if (position == 0 || position == 3 || position == 5 || position == 7) {
                                view_type = SELECTION_TYPE;
                            }
                            else if (position == 1 || position == 2) {
                                view_type = SWITCH_TYPE;
                            }
                            else if (position == 4) {
                                view_type = MEMBER_TYPE;
                            }
                            else {
                                view_type = FOOT_TYPE;
                            }
                        }
                    }
                }

            }
            else {

                // One-to-one with a friend: 0 spacer, 1 mute, 2 pin, 3 add-to-group text, 4
                // members grid, 5 spacer, 6 report.
                if (position == 1 || position == 2) {
                    view_type = SWITCH_TYPE;
                }

                else if (position == 0 || position == 3 || position == 5) {
                    view_type = SELECTION_TYPE;
                }

                else if (position == 4) {
                    view_type = MEMBER_TYPE;
                }
                else {
                    view_type = FOOT_TYPE;
                }
            }


            return view_type;
        }



        /**
         * Uses a view holder. ListView hands back only a recycled view of the same view type, so
         * the Holder fields set for that type at inflate time are the ones the bind step uses.
         */
        @Override
        public View getView(int _pos, View _convertView, ViewGroup _viewGroup) {

            Holder holder;
            int type = getItemViewType(_pos);
            // A new view gets only the Holder fields for its own type; the fields for other types
            // stay null.
            if (_convertView == null) {
                holder = new Holder();


                switch (type) {
                    case TEXT_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_text_item_session_detail,null);
                        holder.m_text_title = (wm_TextView) _convertView.findViewById(R.id.welcome_text);
                        holder.m_text_detail = (wm_TextView) _convertView.findViewById(R.id.welcome_status);
                        _convertView.setTag(holder);
                        break;
                    case SELECTION_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_selection_settings,null);
                        holder.m_selection_title = (wm_TextView) _convertView.findViewById(R.id.settings_slat);
                        _convertView.setTag(holder);
                        break;
                    case MEMBER_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_members_item_session_detail,null);
                        holder.m_members_view = (wm_ExpandableHeightGridView) _convertView.findViewById(R.id.session_members);
                        holder.m_members_more_btn = (wm_TextView) _convertView.findViewById(R.id.more_btn);
                        _convertView.setTag(holder);
                        break;
                    case SWITCH_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_switch_item_session_detail,null);
                        holder.m_switch_title= (wm_TextView) _convertView.findViewById(R.id.switch_title);
                        holder.m_switch_view= (Switch) _convertView.findViewById(R.id.session_detail_switch);
                        _convertView.setTag(holder);
                        break;
                    case IMAGE_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_image_item_session_detail,null);
                        holder.m_image_title = (wm_TextView) _convertView.findViewById(R.id.image_text);
                        holder.m_image_icon = (ImageView) _convertView.findViewById(R.id.image_icon);
                        _convertView.setTag(holder);
                        break;
                    case FOOT_TYPE:
                        _convertView = m_inflater.inflate(R.layout.wm_layout_foot_item_session_detail,null);
                        holder.m_foot_title = (wm_TextView) _convertView.findViewById(R.id.session_detail_foot);
                        _convertView.setTag(holder);
                        break;
                    case VERIFY_TYPE:
                        // The verification row reuses the welcome text layout, so it fills the
                        // same two Holder fields.
                        _convertView = m_inflater.inflate(R.layout.wm_layout_text_item_session_detail,null);
                        holder.m_text_title = (wm_TextView) _convertView.findViewById(R.id.welcome_text);
                        holder.m_text_detail = (wm_TextView) _convertView.findViewById(R.id.welcome_status);
                        _convertView.setTag(holder);
                        break;

                    default:
                        break;
                }

            }
            else {
                holder = (Holder) _convertView.getTag();
            }

            // Fills the row's content on every call, including for recycled views, since a
            // recycled row may have shown another index before.
            switch (type) {
                case TEXT_TYPE:
                    holder.m_text_title.setText(getResources().getString(R.string.group_welcome));

                    // The detail line is empty when a welcome message exists and shows the not-set
                    // text when it is empty. Only admins can reach the empty case, because
                    // non-admins with no welcome get no welcome row.
                    boolean show_welcome = true;
                    if (wm_APICaller.is_empty(m_session.welcome_msg) && !m_me_creator) {
                        show_welcome = false;
                    }


                    if (show_welcome) {
                        if (!wm_APICaller.is_empty(m_session.welcome_msg)) {
                            holder.m_text_detail.setText("");
                        }
                        else {
                            holder.m_text_detail.setText(getResources().getString(R.string.not_set));
                        }
                    }
                    else {
                        holder.m_text_detail.setText("");
                    }

                    break;

                case MEMBER_TYPE:


                    // The first bind creates the members adapter and attaches it to this grid;
                    // later binds only notify it.
                    if (m_members_adapter == null) {
                        m_members_adapter = new wm_MembersAdapter();
                        holder.m_members_view.setAdapter(m_members_adapter);
                    }
                    else {
                        m_members_adapter.notifyDataSetChanged();
                    }

                    // Updated on every bind so that onItemClick's parent comparison matches the
                    // grid that is on screen.
                    m_members_gridview = holder.m_members_view;
                    update_members_view(holder.m_members_more_btn, m_members_gridview);
                    m_members_gridview.setOnItemClickListener(wm_SessionDetailsActivity.this);

                    // A final copy lets the click listener reach the more button of the row being
                    // bound.
                    final Holder holder1= holder;
                    holder.m_members_more_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            more_btn_touch(holder1.m_members_more_btn, m_members_gridview);
                        }
                    });

                    break;

                case SWITCH_TYPE:

                    // In every layout the first of the two SWITCH rows is mute and the second is
                    // pin; for example, type 0 admin has 5 mute and 6 pin. Each bind sets the
                    // switch state from m_session and replaces the listener, so a recycled switch
                    // calls the handler for its current index.
                    if (m_session.group) {
                        if (m_session.type == 0) {
                            if (m_me_creator) {
                                if (_pos == 5) {
                                    holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                    holder.m_switch_view.setChecked(m_session.mute);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            mute_changed(_buttonView);
                                        }
                                    });
                                }
                                else {
                                    holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                    holder.m_switch_view.setChecked(m_session.on_top);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            pintop_changed(_buttonView);
                                        }
                                    });

                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 5) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }
                                else {
                                    // No welcome row, so mute moves from index 5 to 4 and pin from
                                    // 6 to 5.
                                    if (_pos == 4) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }

                            }
                        }
                        else if (m_session.type == 1) {
                            if (m_me_creator) {

                                // Type 1 admin: mute at index 2, pin at 3.
                                if (_pos == 2) {
                                    holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                    holder.m_switch_view.setChecked(m_session.mute);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            mute_changed(_buttonView);
                                        }
                                    });
                                }
                                else {
                                    holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                    holder.m_switch_view.setChecked(m_session.on_top);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            pintop_changed(_buttonView);
                                        }
                                    });

                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 2) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }
                                else {
                                    // Type 1 with no welcome row: mute at 1, pin at 2.
                                    if (_pos == 1) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }

                            }
                        }
                        else if (m_session.type == 2) {
                            if (m_me_creator) {

                                // Type 2 admin: the verification row pushes mute to 6 and pin to
                                // 7.
                                if (_pos == 6) {
                                    holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                    holder.m_switch_view.setChecked(m_session.mute);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            mute_changed(_buttonView);
                                        }
                                    });
                                }
                                else {
                                    holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                    holder.m_switch_view.setChecked(m_session.on_top);
                                    holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                            pintop_changed(_buttonView);
                                        }
                                    });

                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 5) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }
                                else {
                                    if (_pos == 4) {
                                        holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                                        holder.m_switch_view.setChecked(m_session.mute);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                mute_changed(_buttonView);
                                            }
                                        });
                                    }
                                    else {
                                        holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                                        holder.m_switch_view.setChecked(m_session.on_top);
                                        holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                                pintop_changed(_buttonView);
                                            }
                                        });

                                    }
                                }

                            }
                        }

                    }
                    else {
                        // One-to-one: mute at index 1, pin at 2.
                        if (_pos == 1) {
                            holder.m_switch_title.setText(getResources().getString(R.string.mute_session));
                            holder.m_switch_view.setChecked(m_session.mute);
                            holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                    mute_changed(_buttonView);
                                }
                            });
                        }
                        else {
                            holder.m_switch_title.setText(getResources().getString(R.string.pin_top));
                            holder.m_switch_view.setChecked(m_session.on_top);
                            holder.m_switch_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
                                    pintop_changed(_buttonView);
                                }
                            });

                        }
                    }
                    break;

                case SELECTION_TYPE:

                    // In the stranger layout row 0 shows the add_member_pers text with the other
                    // person's display name put in by String.format. A missing uuid or a null name
                    // leaves it empty, and every other selection row is a blank spacer.
                    if (m_stranger) {
                        if (_pos == 0) {
                            String str_title = null;
                            String uuid = m_session.another_one_uuid_of_non_group();
                            String name = null;
                            if (uuid != null) {
                                name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                            }

                            if (name != null)  {
                                str_title = wm_SessionDetailsActivity.this.getResources().getString(R.string.add_member_pers);
                                str_title = String.format(str_title, name);
                                holder.m_selection_title.setText(str_title);
                            }
                            else {
                                holder.m_selection_title.setText("");
                            }
                        }
                        else {
                            holder.m_selection_title.setText("");
                        }
                    }


                    else if (m_session.group) {
                        // Only the row just above the members grid has text: the members string
                        // followed by the count in brackets, for example " (5)" for five members.
                        // Every other selection row is cleared, because it may be a recycled
                        // heading.
                        if (m_session.type == 0) {
                            if (m_me_creator) {
                                if (_pos == 7) {
                                    holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                }
                                else {
                                    holder.m_selection_title.setText("");
                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 7) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                                else {
                                    if (_pos == 6) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                            }
                        }

                        else if (m_session.type == 1) {
                            if (m_me_creator) {
                                if (_pos == 4) {
                                    holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                }
                                else {
                                    holder.m_selection_title.setText("");
                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 4) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                                else {
                                    if (_pos == 3) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                            }
                        }
                        else if (m_session.type == 2) {
                            if (m_me_creator) {
                                if (_pos == 8) {
                                    holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                }
                                else {
                                    holder.m_selection_title.setText("");
                                }
                            }
                            else {
                                if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                    if (_pos == 7) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                                else {
                                    if (_pos == 6) {
                                        holder.m_selection_title.setText(getResources().getString(R.string.members) + " ("+ m_session.members.size() + ")");
                                    }
                                    else {
                                        holder.m_selection_title.setText("");
                                    }
                                }
                            }
                        }

                    }
                    else {
                        // In the one-to-one layout row 3, above the grid at 4, carries the
                        // add_member_pers text with the other person's name.
                        if (_pos == 3) {
                            String str_title = null;
                            String uuid = m_session.another_one_uuid_of_non_group();
                            String name = null;
                            if (uuid != null) {
                                name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                            }

                            if (name != null)  {
                                str_title = wm_SessionDetailsActivity.this.getResources().getString(R.string.add_member_pers);
                                str_title = String.format(str_title, name);
                                holder.m_selection_title.setText(str_title);
                            }
                            else {
                                holder.m_selection_title.setText("");
                            }
                        }
                        else {
                            holder.m_selection_title.setText("");
                        }
                    }
                    break;

                // In groups the last row is report; the other footer says quit when the user's
                // uuid is in the member list and delete when it is not, the same test
                // quit_group_touch uses to choose its action. One-to-one layouts have only the
                // report footer.
                case FOOT_TYPE:
                    if (m_session.group) {
                        if (_pos == getCount() -1) {
                            holder.m_foot_title.setText(getResources().getString(R.string.report));
                            holder.m_foot_title.setTextColor(getResources().getColor(R.color.c10));
                        }
                        else {
                            if (wm_IMAccount.shared_account().uuid != null && m_session.members.contains(wm_IMAccount.shared_account().uuid)) {
                                holder.m_foot_title.setText(getResources().getString(R.string.quit_group));
                            }
                            else {
                                holder.m_foot_title.setText(getResources().getString(R.string.delete));
                            }
                            holder.m_foot_title.setTextColor(getResources().getColor(R.color.d1));
                        }
                    }
                    else {
                        holder.m_foot_title.setText(getResources().getString(R.string.report));
                        holder.m_foot_title.setTextColor(getResources().getColor(R.color.c10));
                    }

                    break;

                // Image rows are share followed by QR. Type 1 layouts have no image rows, so no
                // branch handles that type.
                case IMAGE_TYPE:
                    if (m_session.type == 2) {
                        if (m_me_creator) {
                            if (_pos == 3) {
                                holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                holder.m_image_icon.setImageResource(R.mipmap.share_icon);

                            }
                            if (_pos == 4) {
                                holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                            }
                        }
                        else {
                            if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                if (_pos == 2) {
                                    holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                    holder.m_image_icon.setImageResource(R.mipmap.share_icon);

                                }
                                if (_pos == 3) {
                                    holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                    holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                                }
                            }
                            else {
                                if (_pos == 1) {
                                    holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                    holder.m_image_icon.setImageResource(R.mipmap.share_icon);

                                }
                                if (_pos == 2) {
                                    holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                    holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                                }
                            }
                        }
                    }
                    else if (m_session.type == 0) {
                        if (m_me_creator) {
                            if (_pos == 2) {
                                holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                holder.m_image_icon.setImageResource(R.mipmap.share_icon);
                            }
                            if (_pos == 3) {
                                holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                            }
                        }
                        else {
                            if (wm_APICaller.is_empty(m_session.welcome_msg) == false) {
                                if (_pos == 2) {
                                    holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                    holder.m_image_icon.setImageResource(R.mipmap.share_icon);
                                }
                                if (_pos == 3) {
                                    holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                    holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                                }
                            }
                            else {
                                if (_pos == 1) {
                                    holder.m_image_title.setText(getResources().getString(R.string.share_group));
                                    holder.m_image_icon.setImageResource(R.mipmap.share_icon);
                                }
                                if (_pos == 2) {
                                    holder.m_image_title.setText(getResources().getString(R.string.qr_code));
                                    holder.m_image_icon.setImageResource(R.mipmap.qr_icon);
                                }
                            }
                        }
                    }
                    break;
                // The verification row shows only whether text is set; the text itself opens
                // through verify_touch.
                case VERIFY_TYPE:
                    holder.m_text_title.setText(getResources().getString(R.string.group_verification));
                    if (!wm_APICaller.is_empty(m_session.verification)) {
                        holder.m_text_detail.setText("");
                    }
                    else {
                        holder.m_text_detail.setText(getResources().getString(R.string.not_set));
                    }
                    break;
            }
            return _convertView;
        }
    }


    /**
     * Holds the child views of one list row. Only the fields for the row's own view type are
     * assigned; the others stay null.
     */
    static class Holder {

        wm_TextView   m_text_title;
        wm_TextView   m_text_detail;

        wm_TextView   m_switch_title;
        Switch m_switch_view;

        wm_TextView   m_selection_title;

        ImageView m_image_icon;
        wm_TextView   m_image_title;

        wm_ExpandableHeightGridView m_members_view;

        wm_TextView   m_foot_title;
        wm_TextView   m_members_more_btn;


    }

    /**
     * Saves the header edits when editing ends. A picked avatar is uploaded first and, only if
     * that succeeds, the name follows as a second request under the same progress dialog. With no
     * avatar, a non-empty name is sent alone; with neither, nothing is sent. The name is sent even
     * when it has not changed.
     */
    private void done() {

        final String new_title = m_session_detail_header.get_name_text().getText().toString().trim();

        // get_pick_image runs before the data is read, and this order is kept from the header's
        // API.
        m_session_detail_header.get_pick_image();
        m_new_avatar_data = m_session_detail_header.get_pick_image_data();

        if (m_new_avatar_data != null) {
            // An all-blank name trims to "" and counts as no title, so only the avatar is sent.
            final boolean has_title = (new_title != null && !new_title.equals("")) ? true : false;
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            // The dialog is closed by the avatar callback when there is no title to send or the
            // upload failed; otherwise the title callback closes it after the second request.
            final boolean update_title = has_title;
            wm_APICaller.shared_caller().update_im_session_avatar(m_session.session_id, m_new_avatar_data, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(final boolean _succ) {

                    // The avatar callback continues on the immgr thread queue, where the new
                    // avatar bytes are stored in wm_IMMgr; view changes then move to the main
                    // queue.
                    wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                        @Override
                        public void run() {
                            if (!update_title || !_succ) {
                                mDialog.dismiss();
                            }
                            if (_succ) {
                                wm_IMMgr.shared_mgr().update_session_avatar(m_session.session_id, m_new_avatar_data);

                                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a successful upload the header's picked image data
                                        // is cleared and the avatar is reloaded from the session's
                                        // picture.
                                        m_session_detail_header.clear_pick_image_data();
                                        m_session_detail_header.set_avatar_image(m_session.get_picture(true));

                                        if (update_title) {
                                            // The title request starts only inside the avatar
                                            // success path, so a failed avatar upload leaves the
                                            // name as it was on the server.
                                            wm_APICaller.shared_caller().update_im_session_title(m_session.session_id, new_title, new wm_APICaller.wm_APICaller_CompleteBlock() {

                                                @Override
                                                public void CompleteBlock(final boolean _succ) {
                                                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mDialog.dismiss();

                                                            if (_succ) {
                                                                wm_IMMgr.shared_mgr().update_session_title(m_session.session_id, new_title);
                                                                m_session_detail_header.set_name(new_title);
                                                                set_activity_title();
                                                            }
                                                            else {
                                                                // On failure the header shows m_session.title again,
                                                                // throwing away the edited text.
                                                                m_session_detail_header.set_name(m_session.title);
                                                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });

                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else if (new_title != null && !new_title.equals("")) {
            // Name-only path: one request, one dialog, the same success and failure handling as
            // the chained request.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            wm_APICaller.shared_caller().update_im_session_title(m_session.session_id, new_title, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(final boolean _succ) {

                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (_succ) {
                                wm_IMMgr.shared_mgr().update_session_title(m_session.session_id, new_title);
                                m_session_detail_header.set_name(new_title);
                                set_activity_title();
                            }
                            else {
                                m_session_detail_header.set_name(m_session.title);
                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
        }
    }


    @Override
    public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after) {

    }

    /**
     * Turns the save item off when the trimmed name is longer than 32 characters. For example, "
     * abc  " trims to 3 characters and keeps it on, while 33 characters turn it off. Blank input
     * stays allowed; done() then skips the title request.
     */
    @Override
    public void onTextChanged(CharSequence _s, int _start, int _before, int _count) {
        String input = m_session_detail_header.get_name_text().getText().toString().trim();
        int max = 32;
        if (m_done != null) {

            if (input.length()<=max) {
                m_done.setEnabled(true);
            }
            else {
                m_done.setEnabled(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable _s) {

    }

    /**
     * Shows the report reasons in a selection dialog. A tap sends the session id and the tapped
     * index to the report API and shows a success or failure toast. The selection dialog is
     * dismissed right after the request starts, not when it finishes.
     */
    private void report_touch(ArrayList<String> _array) {
        AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tap is ignored while m_dialog is null; it is set just after this listener is
                // built, so it is normally set by the time a tap arrives.
                if (m_dialog != null) {
                    final ProgressDialog mDialog = new ProgressDialog(wm_SessionDetailsActivity.this);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // The tapped index i, from 0 to 3, is the reason code that is sent, so it
                    // depends on the order of the list built in onItemClick.
                    wm_APICaller.shared_caller().report(m_session.session_id, i, new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(final boolean _succ) {

                            wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    String tip = null;
                                    if (_succ) {
                                        tip = wm_SessionDetailsActivity.this.getResources().getString(R.string.report_succ);
                                    }
                                    else {
                                        tip = wm_SessionDetailsActivity.this.getResources().getString(R.string.report_failed);
                                    }

                                    Toast.makeText(wm_SessionDetailsActivity.this,tip, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });

                    // This closes whatever m_dialog holds at tap time, which is the report dialog
                    // unless another selection dialog replaced it.
                    m_dialog.dismiss();
                }
            }
        };

        m_dialog = get_select_dialog(this, null, _array, _listener);
        m_dialog.show();

    }

    /**
     * Admins get an editor with the current text as its default; the result comes back through
     * onActivityResult under SESSION_DETAIL. Non-admins get a read-only text screen, and only when
     * there is text. A non-admin with an empty welcome message gets no response.
     */
    private void welcome_msg_touch() {


        if (m_me_creator || wm_APICaller.is_empty(m_session.welcome_msg) == false) {
            if (m_me_creator) {
                m_cur_edit_title = this.getResources().getString( R.string.group_welcome);
                m_cur_edit_deftext = m_session.welcome_msg;
                m_cur_edit_max_len = 600;
                m_cur_edit_min_len=0;
                m_cur_edit_multiple_line = true;
                Intent it = new Intent(this,wm_InputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("m_edit_title",m_cur_edit_title);
                bundle.putString("m_edit_default",m_cur_edit_deftext);
                bundle.putInt("m_edit_min_len",m_cur_edit_min_len);
                bundle.putInt("m_edit_max_len",m_cur_edit_max_len);
                bundle.putBoolean("m_cur_edit_multiple_line",m_cur_edit_multiple_line);
                it.putExtra("intent",bundle);
                // SESSION_DETAIL is the request code onActivityResult looks for, so using a
                // different code here would drop the edited text.
                intent_to_activity(this, it, SESSION_DETAIL, true);
            }
            else {
                m_cur_edit_deftext = m_session.welcome_msg;
                Intent it = new Intent(this,wm_TextViewActivity.class);
                it.putExtra("text",m_cur_edit_deftext);
                // Request code 0 and no handler: the read-only screen returns nothing this
                // activity uses.
                intent_to_activity(this, it, 0, true);
                m_cur_edit_deftext = null;
            }

        }

    }

    /**
     * Same flow as welcome_msg_touch but for the verification text, with the same limits of 0 to
     * 600 characters, multi-line.
     */
    private void verify_touch() {


        if (m_me_creator || wm_APICaller.is_empty(m_session.verification) == false) {
            if (m_me_creator) {
                m_cur_edit_title = this.getResources().getString( R.string.group_verification);
                m_cur_edit_deftext = m_session.verification;
                m_cur_edit_max_len = 600;
                m_cur_edit_min_len=0;
                m_cur_edit_multiple_line = true;
                Intent it = new Intent(this,wm_InputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("m_edit_title",m_cur_edit_title);
                bundle.putString("m_edit_default",m_cur_edit_deftext);
                bundle.putInt("m_edit_min_len",m_cur_edit_min_len);
                bundle.putInt("m_edit_max_len",m_cur_edit_max_len);
                bundle.putBoolean("m_cur_edit_multiple_line",m_cur_edit_multiple_line);
                it.putExtra("intent",bundle);
                intent_to_activity(this, it, SESSION_DETAIL, true);
            }
            else {
                m_cur_edit_deftext = m_session.verification;
                Intent it = new Intent(this,wm_TextViewActivity.class);
                it.putExtra("text",m_cur_edit_deftext);
                intent_to_activity(this, it, 0, true);
                m_cur_edit_deftext = null;
            }

        }

    }

    /**
     * Shares the group link. A link already cached on the session is shared right away. Otherwise
     * get_group_qr returns both the QR image data and the link, and sharing needs both the decoded
     * bitmap and a non-null link; any other result shows the QR-failed toast.
     */
    private void link_touch() {

        if (m_session.share_link != null) {
            m_sharing_qr = false;
            intent_to_share();
        }
        else {
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            wm_APICaller.shared_caller().get_group_qr(m_session.session_id, new wm_APICaller.wm_APICaller_GetGroupQR_CompleteBlock() {
                @Override
                public void GetGroupQR_CompleteBlock(final boolean _succ, final byte[] _data, final String _share_link) {

                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            // A success flag with no data counts as a failure.
                            if (_succ && _data != null) {
                                m_qr = wm_ImageUtils.image_from_data(_data);
                                // The returned link is stored on the session even when the bitmap
                                // cannot be decoded, so a later link_touch with a non-null link
                                // shares directly without asking the server.
                                m_session.share_link = _share_link;
                                if (m_qr != null && _share_link != null) {
                                    m_sharing_qr = false;
                                    intent_to_share();
                                }
                                else {
                                    Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.qr_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.qr_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Tries the QR stored by wm_MailStore for this session first and asks the server only when
     * none is stored. Sharing then goes ahead in QR mode, which passes the session id rather than
     * the bitmap.
     */
    private void qr_touched() {
        m_qr = wm_MailStore.shared_store().get_qr_of_group_session(m_session.session_id);
        if (m_qr != null) {
            m_sharing_qr = true;
            intent_to_share();
        }
        else {
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            wm_APICaller.shared_caller().get_group_qr(m_session.session_id, new wm_APICaller.wm_APICaller_GetGroupQR_CompleteBlock() {
                @Override
                public void GetGroupQR_CompleteBlock(final boolean _succ, final byte[] _data, final String _share_link) {

                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (_succ && _data != null) {
                                m_qr = wm_ImageUtils.image_from_data(_data);
                                m_session.share_link = _share_link;
                                if (m_qr != null && _share_link != null) {
                                    m_sharing_qr = true;
                                    intent_to_share();
                                }
                                else {
                                    Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.qr_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.qr_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * A member gets a confirmation and then the server-side quit; a non-member, whose footer reads
     * delete, has the session removed locally at once with no prompt and no server call.
     */
    private void quit_group_touch() {
        if (wm_IMAccount.shared_account().uuid != null && m_session.members.contains(wm_IMAccount.shared_account().uuid)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.quit_prompt));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    quit_group();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        else {
            remove_group();
        }
    }

    /**
     * Sends mute or unmute to match the switch and stores the result in wm_IMMgr and m_session. On
     * failure the switch is put back under m_self_changing so the revert does not start another
     * request. Calls made during that revert return at the first check.
     */
    private void mute_changed(final CompoundButton _mute_view) {


        if (!m_self_changing) {

            if (_mute_view.isChecked()) {
                // Turning the switch on while the session is already muted sends nothing, so a
                // setChecked(true) that matches the stored state does not send a request.
                if (!m_session.mute) {
                    final ProgressDialog mDialog = new ProgressDialog(this);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    wm_APICaller.shared_caller().mute_session(m_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(final boolean _succ) {

                            wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    if (_succ) {
                                        wm_IMMgr.shared_mgr().set_session_mute(m_session.session_id, true);
                                        m_session.mute = true;
                                    }
                                    else {
                                        // The flag is set before and cleared after setChecked, so
                                        // the onCheckedChanged it causes arrives here and is
                                        // ignored.
                                        m_self_changing = true;
                                        _mute_view.setChecked(m_session.mute);
                                        m_self_changing = false;
                                    }
                                }
                            });

                        }
                    });
                }
            }
            else {
                // The unchecked path calls unmute_session without first checking m_session.mute.
                final ProgressDialog mDialog = new ProgressDialog(this);
                mDialog.setCancelable(false);
                mDialog.show();
                wm_APICaller.shared_caller().unmute_session(m_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                    @Override
                    public void CompleteBlock(final boolean _succ) {

                        wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                if (_succ) {
                                    wm_IMMgr.shared_mgr().set_session_mute(m_session.session_id, false);
                                    m_session.mute = false;
                                }
                                else {
                                    m_self_changing = true;
                                    _mute_view.setChecked(m_session.mute);
                                    m_self_changing = false;
                                }
                            }
                        });

                    }
                });
            }

        }
    }

    /**
     * Same flow as mute_changed for the pin-to-top state. Here both directions compare with
     * m_session.on_top first, so a switch change that matches the stored state sends nothing.
     */
    private void pintop_changed(final CompoundButton _pintop_view) {

        if (!m_self_changing) {

            if (_pintop_view.isChecked()) {
                if (!m_session.on_top) {
                    final ProgressDialog mDialog = new ProgressDialog(this);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    wm_APICaller.shared_caller().pintop_session(m_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(final boolean _succ) {

                            wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    if (_succ) {
                                        wm_IMMgr.shared_mgr().set_session_ontop(m_session.session_id, true);
                                        m_session.on_top = true;
                                    }
                                    else {
                                        m_self_changing = true;
                                        _pintop_view.setChecked(m_session.on_top);
                                        m_self_changing = false;
                                    }
                                }
                            });

                        }
                    });
                }
            }
            else {
                // Only a session that is pinned at the moment gets an unpin request.
                if (m_session.on_top) {
                    final ProgressDialog mDialog = new ProgressDialog(this);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    wm_APICaller.shared_caller().unpintop_session(m_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(final boolean _succ) {

                            wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    if (_succ) {
                                        wm_IMMgr.shared_mgr().set_session_ontop(m_session.session_id, false);
                                        m_session.on_top = false;
                                    }
                                    else {
                                        m_self_changing = true;
                                        _pintop_view.setChecked(m_session.on_top);
                                        m_self_changing = false;
                                    }
                                }
                            });

                        }
                    });
                }
            }

        }
    }

    /**
     * Feeds the members grid: tile 0 is the add tile and tile p shows members.get(p - 1), matching
     * the index mapping in onItemClick.
     */
    private class wm_MembersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for the add tile; for example, 4 members give 5 tiles.
            return m_session.members.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberHolder holder;
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.wm_layout_members_session_details, null);
                holder = new MemberHolder();
                holder.m_user_avatar = (ImageView) convertView.findViewById(R.id.session_user_avatar);
                holder.m_user_name = (wm_TextView) convertView.findViewById(R.id.session_user_name);
                // Sets the emoji size once, when the cell is created, because recycled cells keep
                // it.
                holder.m_user_name.set_emojicon_size(13);
                holder.m_admin_icon=(ImageView) convertView.findViewById(R.id.admin_icon);
                convertView.setTag(holder);
            } else {
                holder = (MemberHolder) convertView.getTag();
            }

            // The add tile clears the name and the admin mark, since a recycled cell may have
            // shown a member before.
            if (position == 0) {
                holder.m_user_avatar.setImageResource(R.mipmap.add_icon);
                holder.m_user_name.setText("");
                holder.m_admin_icon.setVisibility(View.GONE);

            }
            else {
                String uuid = m_session.members.get(position - 1);

                boolean is_self = false;
                if (wm_IMAccount.shared_account().uuid != null && uuid.equals(wm_IMAccount.shared_account().uuid)) {
                    is_self = true;
                }


                boolean is_admins = false;
                if (m_session.group) {
                    if (m_session.admins != null && m_session.admins.contains(uuid)) {
                        is_admins = true;
                    }
                }


                String name = null;
                if (is_self) {
                    name = wm_IMAccount.shared_account().get_name();
                }
                else {
                    name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                }

                // The name comes first from the account (for the user) or wm_Contacts (for
                // others). If it is empty, the unknown-contact text is used for an unknown uuid,
                // and otherwise the getting-member placeholder, both in gray. The text color is
                // set in every case, because recycled cells keep the previous color.
                if (name != null && !name.equals("")) {
                    holder.m_user_name.setText(name);
                    holder.m_user_name.setTextColor(Color.BLACK);
                }
                else if (wm_Contacts.shared_contacts().is_unknown_uuid(uuid)) {
                    holder.m_user_name.setText(getResources().getString(R.string.unknown_contact));
                    holder.m_user_name.setTextColor(getResources().getColor(R.color.font_color_middle_gray));
                }
                else {
                    holder.m_user_name.setText(getResources().getString(R.string.getting_member));
                    holder.m_user_name.setTextColor(getResources().getColor(R.color.font_color_middle_gray));
                }

                // The avatar is fetched again on every bind from wm_IMMgr for this uuid.
                Bitmap bitmap = wm_IMMgr.shared_mgr().get_avatar_for_uuid_in_session(uuid, getBaseContext());
                holder.m_user_avatar.setImageBitmap(bitmap);
                // The admin mark is shown only in groups, even if an admins list exists on a
                // one-to-one session.
                if (!m_session.group) {
                    is_admins = false;
                }
                if (is_admins) {
                    holder.m_admin_icon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.m_admin_icon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }


    /**
     * Shows the action labels for the chosen member and runs the action whose text matches the
     * tapped label, using m_cur_contact_uuid. The admin actions check the admins list again at tap
     * time. Removing yourself becomes a quit confirmation.
     */
    private void members_touch(ArrayList<String> _array) {
        final  ArrayList<String> fin_array = _array;

        AdapterView.OnItemClickListener _listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The label text, not the index, chooses the action, because admin and non-admin
                // menus have different lengths.
                final String result = fin_array.get(i);
                // If the uuid has already been cleared, the tap does nothing and this dialog stays
                // open.
                if (m_cur_contact_uuid != null)
                {
                    if (result.equals(wm_SessionDetailsActivity.this.getResources().getString(R.string.view))) {
                        view_contact();
                    }
                    if (result.equals(wm_SessionDetailsActivity.this.getResources().getString(R.string.chat))) {
                        new_chat();
                    }
                    // Runs only when the member is still an admin at tap time, so a list that
                    // changed in the meantime does not send a request that cannot succeed.
                    if (result.equals(wm_SessionDetailsActivity.this.getResources().getString(R.string.remove_from_admin)) && m_session.admins != null && m_session.admins.contains(m_cur_contact_uuid)) {
                        remove_admin(m_cur_contact_uuid);
                    }
                    // Wraps the single uuid in a list, because add_session_admins takes a list.
                    if (result.equals(wm_SessionDetailsActivity.this.getResources().getString(R.string.add_to_admin)) && m_session.admins != null && !m_session.admins.contains(m_cur_contact_uuid)) {

                        ArrayList<String> admins = new ArrayList<>();
                        admins.add(m_cur_contact_uuid);
                        add_admins(admins);
                    }
                    if (result.equals(wm_SessionDetailsActivity.this.getResources().getString(R.string.remove_member_menu))) {
                        // Choosing remove on your own tile asks for confirmation and then calls
                        // quit_group instead of removing yourself as a member.
                        if (m_cur_contact_uuid.equals(wm_IMAccount.shared_account().uuid)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(wm_SessionDetailsActivity.this);
                            builder.setMessage(wm_SessionDetailsActivity.this.getResources().getString(R.string.quit_group));
                            builder.setPositiveButton(wm_SessionDetailsActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    quit_group();
                                }
                            });
                            builder.setNegativeButton(wm_SessionDetailsActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                        else {
                            remove_member(m_cur_contact_uuid);
                        }
                    }

                    // view_contact has already cleared the uuid by this point, and new_chat and
                    // remove_admin received it as an argument, so clearing it here does not affect
                    // them.
                    m_cur_contact_uuid = null;
                    m_dialog.dismiss();
                }
            }
        };

        m_dialog = get_select_dialog(this, null, fin_array, _listener);
        m_dialog.show();

    }

    /**
     * Opens the contact card for m_cur_contact_uuid and then clears that field.
     */
    private void view_contact() {
        Intent it = new Intent(this, wm_ContactCardActivity.class);
        it.putExtra("m_contact_uuid", m_cur_contact_uuid);
        intent_to_activity(this, it, 0, true);
        m_cur_contact_uuid = null;

    }

    /**
     * Opens or creates a one-to-one session with the chosen member. Failure shows the group-full,
     * chat-with-self or general error text, depending on the flags. On success, if that session is
     * already the open one this screen just closes; otherwise it navigates up to the main activity
     * and asks wm_IMMgr to open the session.
     */
    private void new_chat() {
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        // m_cur_contact_uuid is read here as a call argument, before members_touch clears it.
        wm_IMMgr.shared_mgr().new_session_from_uuid(m_cur_contact_uuid, true, false, new wm_IMMgr.wm_NewSession_CompleteBlock() {

            @Override
            public void NewSession_CompleteBlock(final boolean _succ, final boolean _full, final boolean _empty, final String _session_id, final boolean _new_add, final int _type, final String _share_url, final String _sys_msg, final ArrayList<String> _send_sms) {

                wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if (!_succ) {
                            String err_msg;
                            if (_full) {
                                err_msg = wm_SessionDetailsActivity.this.getResources().getString(R.string.qr_group_full);
                            }
                            else if (_empty) {
                                err_msg = wm_SessionDetailsActivity.this.getResources().getString(R.string.chat_self);
                            }
                            else {
                                err_msg = wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err);
                            }
                            Toast.makeText(wm_SessionDetailsActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The session is already open behind this screen, so finishing returns
                            // to it.
                            if (wm_IMMgr.shared_mgr().opened_session_id != null && wm_IMMgr.shared_mgr().opened_session_id.equals(_session_id)) {
                                if (wm_IMMgr.shared_mgr().opened_session_id != null && wm_IMMgr.shared_mgr().opened_session_id.equals(_session_id)) {
                                    finish_activity(wm_SessionDetailsActivity.this, true);
                                }
                            }
                            else {
                                // Goes to the main activity first; open_session then runs on the
                                // main queue after a pass through the immgr thread queue.
                                NavUtils.navigateUpTo(wm_SessionDetailsActivity.this, new Intent(wm_SessionDetailsActivity.this, wm_MainActivity.class));
                                wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                                    @Override
                                    public void run() {
                                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                            @Override
                                            public void run() {
                                                wm_IMMgr.shared_mgr().open_session(_session_id, false);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the contact selector in add-to-existing-group mode. The session is handed over through
     * the static wm_Intent.im_session, the same channel load_data reads.
     */
    private void add_member() {
        Intent it = new Intent(this, wm_ContactsSelectorActivity.class);
        it.putExtra("for_group", true);
        it.putExtra("new_group", false);

        wm_Intent.im_session = m_session;

        intent_to_activity(this, it, 0, true);
    }

    /**
     * Asks the server to remove one member. When the response includes the full list, the new
     * members and admins are stored in wm_IMMgr and on m_session before the rows refresh. Nothing
     * is sent when the account has no uuid.
     */
    private void remove_member(String _uuid) {
        if (wm_IMAccount.shared_account().uuid == null) {
            return ;
        }

        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        wm_APICaller.shared_caller().remove_session_member(m_session.session_id, _uuid,new wm_APICaller.wm_APICaller_AddSessionMembers_CompleteBlock() {
                    @Override
                    public void AddSessionMembers_CompleteBlock(final boolean _succ, final ArrayList<String> _all_members, final ArrayList<String> _not_added, final String _failed_reason, ArrayList<String> _send_sms) {

                        wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();

                                if (_succ) {

                                    // In this response the callback's _not_added list is used as
                                    // the admin list, both for wm_IMMgr and for admins_from_array.
                                    if (_all_members != null)  {
                                        wm_IMMgr.shared_mgr().update_session_members(m_session.session_id, _all_members, _not_added);
                                        m_session.members_from_array(_all_members, false);
                                        m_session.admins_from_array(_not_added);
                                    }

                                    update_list_view();

                                    // Updates the session title in wm_IMMgr with null after the
                                    // member list changes.
                                    wm_IMMgr.shared_mgr().update_session_title(m_session.session_id, null);
                                }
                                else {
                                    Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
        );
    }

    /**
     * Only sent when the user's own uuid is in the admins list. On success the admins list is
     * replaced by the server's list; the "ERR_ATLEAST_ONE_ADMIN" failure reason gets its own
     * message.
     */
    private void remove_admin(String _uuid) {
        if (wm_IMAccount.shared_account().uuid == null || !m_session.admins.contains(wm_IMAccount.shared_account().uuid)) {
            return ;
        }

        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        wm_APICaller.shared_caller().remove_session_admin(m_session.session_id, _uuid,new wm_APICaller.wm_APICaller_AddSessionMembers_CompleteBlock() {
                    @Override
                    public void AddSessionMembers_CompleteBlock(final boolean _succ, final ArrayList<String> _all_members, final ArrayList<String> _not_added, final String _failed_reason, ArrayList<String> _send_sms) {

                        wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();

                                if (_succ) {
                                    // Here the callback's first list, _all_members, holds the new
                                    // admins list.
                                    m_session.admins_from_array(_all_members);

                                    update_list_view();
                                }
                                else {
                                    String msg = null;
                                    if (_failed_reason != null && _failed_reason.equals("ERR_ATLEAST_ONE_ADMIN")) {
                                        msg = wm_SessionDetailsActivity.this.getResources().getString(R.string.atleast_one_admin);
                                    }
                                    else {
                                        msg = wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err);
                                    }
                                    Toast.makeText(wm_SessionDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
        );
    }


    /**
     * Asks the server to promote the given uuids. On success m_session.admins is replaced by the
     * returned list, and the rows refresh so the admin marks and menus match.
     */
    private void add_admins(ArrayList<String> _new_admins) {
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        wm_APICaller.shared_caller().add_session_admins(m_session.session_id, _new_admins, new wm_APICaller.wm_APICaller_AddSessionMembers_CompleteBlock() {
            @Override
            public void AddSessionMembers_CompleteBlock(final boolean _succ, final ArrayList<String> _all_members, final ArrayList<String> _not_added, String _failed_reason, ArrayList<String> _send_sms) {

                wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();

                        if (_succ) {
                            m_session.admins_from_array(_all_members);
                            update_list_view();
                        }
                        else  {
                            // The failure toast is posted to the main queue, even though this code
                            // already runs on the UI thread.
                            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });

            }

        });
    }


    /**
     * Leaves the group on the server. Only after success is the session removed from wm_IMMgr, the
     * main screen switched to tab 1 and this screen closed. Nothing is sent when the account has
     * no uuid.
     */
    private void quit_group() {
        if (wm_IMAccount.shared_account().uuid == null) {
            return ;
        }

        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.show();

        wm_APICaller.shared_caller().quit_group(m_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                    @Override
                    public void CompleteBlock(final boolean _succ) {
                        wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();

                                if (_succ) {

                                    wm_IMMgr.shared_mgr().remove_session(m_session.session_id, true);

                                    // runOnUiThread called from the UI thread runs the action at
                                    // once, so navigation follows the local removal straight away.
                                    wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            wm_IMMgr.shared_mgr().switch_to_tab(1);
                                            NavUtils.navigateUpTo(wm_SessionDetailsActivity.this, new Intent(wm_SessionDetailsActivity.this, wm_MainActivity.class));
                                            finish_activity(wm_SessionDetailsActivity.this, true);
                                        }
                                    });

                                }
                                else {
                                    Toast.makeText(wm_SessionDetailsActivity.this, wm_SessionDetailsActivity.this.getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }
        );
    }

    /**
     * Local-only removal for a group the user is no longer in. It sends nothing to the server,
     * then switches to tab 1, navigates up to the main activity and closes this screen.
     */
    private void remove_group() {

        wm_SessionDetailsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wm_IMMgr.shared_mgr().remove_session(m_session.session_id, true);
                wm_IMMgr.shared_mgr().switch_to_tab(1);
                NavUtils.navigateUpTo(wm_SessionDetailsActivity.this, new Intent(wm_SessionDetailsActivity.this, wm_MainActivity.class));
                finish_activity(wm_SessionDetailsActivity.this, true);
            }
        });


    }

    /**
     * Opens the share screen for this group. In QR mode it passes a null link with the session id,
     * so the share screen gets no bitmap from here. In link mode it passes the cached share_link.
     * Both modes pass the group title and set for_group to true.
     */
    private void intent_to_share() {
        Intent it = new Intent(this, wm_ShareActivity.class);
        Bundle bundle = new Bundle();
        // m_sharing_qr must already be set by link_touch or qr_touched, since this is the only
        // place it is read.
        if (m_sharing_qr) {
            bundle.putString("share_link", null);
            bundle.putString("uuid", m_session.session_id);
            bundle.putBoolean("is_qr", true);
        }
        else {
            bundle.putString("share_link", m_session.share_link);
            bundle.putString("uuid", m_session.session_id);
            bundle.putBoolean("is_qr", false);
        }

        bundle.putBoolean("for_group", true);
        bundle.putString("name", m_session.title);
        bundle.putBoolean("for_private_group", false);

        bundle.putBoolean("is_self", false);
        it.putExtras(bundle);

        intent_to_activity(this, it, 0, true);
    }


    /**
     * Child views of one member tile in the grid, filled once when the cell is inflated and reused
     * when it is recycled.
     */
    static class MemberHolder {

        wm_TextView m_user_name;
        ImageView m_user_avatar;
        ImageView m_admin_icon;

    }
}
