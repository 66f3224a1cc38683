/*
 * Step 1 of picking the chat that a forward or a share goes to. Two rows lead to step 2
 * (wm_SessionSelectorStep2Activity) for all one-to-one chats or all groups; below them the most
 * recent sessions can be picked at once. A pick is confirmed in a "send to" dialog, then posted as
 * a wm_ForwardEvent on the default EventBus (the screen that opened the selector sends the item),
 * and the screen closes. When step 2 reports a pick (result 40001), this screen closes too.
 */
package im.mera.meraim_android.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

public class wm_SessionsSelectorActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The result step 2 sets when a session was picked and posted.
     */
    private static final int RESULT_CODE = 40001;
    private static final int REQUEST_STEP2 = 4001;
    /**
     * How many recent sessions are offered here; the full lists are in step 2.
     */
    private static final int RECENT_MAX = 20;
    /**
     * Rows 0 and 1 are "chats" and "groups"; the sessions follow.
     */
    private static final int FIXED_ROWS = 2;

    private ListView m_listview;
    private LayoutInflater m_inflater;
    private wm_SessionsSelectorAdapter m_adapter;
    private ArrayList<wm_IMSession> m_sessions = new ArrayList<>();
    private String m_activity_title;
    private wm_IMSession m_send_to_session;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_sessions_selector;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        // load_data later sets the adapter on this list; the activity itself handles taps through
        // onItemClick.
        m_listview = (ListView) findViewById(R.id.sessions_selector_listview);
        m_listview.setOnItemClickListener(this);
        m_inflater = getLayoutInflater();
    }

    @Override
    protected void load_data() {
        m_activity_title = getIntent().getStringExtra("activity_title");

        // One-to-one sessions and groups together, without the special entries and the chats with
        // unknown contacts (as step 2 leaves them out), newest first.
        ArrayList<wm_IMSession> all = new ArrayList<>();
        // A null list from the manager adds no chats; the null check on groups below works the
        // same way.
        ArrayList<wm_IMSession> chats = wm_IMMgr.shared_mgr().get_all_sessions(false);
        if (chats != null) {
            for (wm_IMSession session : chats) {
                if ("mera_session_entrance".equals(session.session_id)) {
                    continue;
                }
                // Only one-to-one chats are checked against unknown contacts; group sessions pass
                // this filter whatever their members.
                if (!session.group && wm_Contacts.shared_contacts().is_unknown_uuid(session.another_one_uuid_of_non_group())) {
                    continue;
                }
                all.add(session);
            }
        }
        ArrayList<wm_IMSession> groups = wm_IMMgr.shared_mgr().get_all_group_sessions();
        if (groups != null) {
            for (wm_IMSession session : groups) {
                // The contains check keeps a group that both lists return from being shown twice.
                if (!"mera_discover_session".equals(session.session_id) && !all.contains(session)) {
                    all.add(session);
                }
            }
        }
        // Newest first: compare(a, b) returns Long.compare(b, a), so with a at 1000 and b at 2000
        // the result is 1 and b sorts ahead of a. A session without last_date counts as 0 and
        // sinks to the end. Long.compare avoids the overflow that subtracting the two times could
        // cause.
        Collections.sort(all, new Comparator<wm_IMSession>() {
            @Override
            public int compare(wm_IMSession a, wm_IMSession b) {
                long da = (a.last_date != null) ? a.last_date.getTime() : 0;
                long db = (b.last_date != null) ? b.last_date.getTime() : 0;
                return Long.compare(db, da);
            }
        });

        m_sessions.clear();
        // Keeps only the first RECENT_MAX of the sorted list: with 35 sessions, 20 are shown,
        // which gives 22 rows including the two fixed ones; with none, only the two fixed rows
        // remain.
        for (int i = 0; i < all.size() && i < RECENT_MAX; i++) {
            m_sessions.add(all.get(i));
        }

        // A new adapter is built on each load; it reads m_sessions directly, so the list must be
        // complete before this point.
        m_adapter = new wm_SessionsSelectorAdapter();
        m_listview.setAdapter(m_adapter);
    }

    @Override
    protected void set_activity_title() {
        // When no title was passed, the action bar keeps the title it already has.
        if (getSupportActionBar() != null && m_activity_title != null) {
            getSupportActionBar().setTitle(m_activity_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish_activity(this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 opens step 2 for one-to-one chats and position 1 opens it for groups;
        // for_groups is true only for position 1.
        if (position < FIXED_ROWS) {
            Intent it = new Intent(this, wm_SessionSelectorStep2Activity.class);
            it.putExtra("for_groups", position == 1);
            it.putExtra("activity_title", m_activity_title);
            // REQUEST_STEP2 lets onActivityResult recognise step 2's answer and ignore any other
            // result.
            intent_to_activity(this, it, REQUEST_STEP2, true);
            return;
        }

        // Rows after the fixed ones map to m_sessions by subtracting FIXED_ROWS (position 2 is
        // m_sessions[0]), the same arithmetic the adapter uses; the two must change together.
        wm_IMSession session = m_sessions.get(position - FIXED_ROWS);
        // The pick is kept in a field so the dialog's send button posts this session even though
        // its listener runs later.
        m_send_to_session = session;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.send_to));
        // Groups show their own title; one-to-one chats show the name derived for the other party.
        builder.setMessage(session.group ? session.title : session.showing_title_for_non_group());
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The session is posted before this screen closes, and the field is cleared so a
                // later dialog starts with no pick.
                EventBus.getDefault().post(new wm_ForwardEvent(m_send_to_session));
                m_send_to_session = null;
                // Sets the same result code that step 2 uses, so whatever opened this screen can
                // handle a pick from either step in the same way.
                setResult(RESULT_CODE, null);
                finish_activity(wm_SessionsSelectorActivity.this, true);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling only closes the dialog and drops the pick; the screen stays open for
                // another choice.
                dialog.cancel();
                m_send_to_session = null;
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // step 2 has posted the pick: the selection is over
        if (requestCode == REQUEST_STEP2 && resultCode == RESULT_CODE) {
            // Passes step 2's result code up to this screen's own opener before closing, so both
            // steps end together.
            setResult(RESULT_CODE, null);
            finish_activity(this, true);
        }
    }

    /**
     * Caches a row's views in its tag, so a recycled row skips the findViewById lookups.
     */
    static class Holder {
        wm_TextView session_text;
        ImageView pers_image;
        ImageView group_image;
        wm_TextView session_image_title;
    }

    private class wm_SessionsSelectorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is never below FIXED_ROWS, so the two step-2 rows are shown even when no
            // session qualifies.
            return FIXED_ROWS + m_sessions.size();
        }

        @Override
        public Object getItem(int position) {
            // The fixed rows have no session behind them, so getItem returns null for them.
            return (position < FIXED_ROWS) ? null : m_sessions.get(position - FIXED_ROWS);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                // Rows reuse step 2's item layout; the view ids below must exist in it.
                convertView = m_inflater.inflate(R.layout.wm_layout_item_session_selector_step2, null);
                holder = new Holder();
                holder.session_text = (wm_TextView) convertView.findViewById(R.id.session_text);
                holder.pers_image = (ImageView) convertView.findViewById(R.id.session_image_chat);
                holder.group_image = (ImageView) convertView.findViewById(R.id.session_image);
                holder.session_image_title = (wm_TextView) convertView.findViewById(R.id.session_image_title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Rows are recycled, so every branch sets the visibility of all three image views;
            // otherwise a row could keep the picture of the session it showed before.
            if (position < FIXED_ROWS) {
                holder.pers_image.setVisibility(View.GONE);
                holder.group_image.setVisibility(View.GONE);
                holder.session_image_title.setVisibility(View.GONE);
                holder.session_text.setText(getResources().getString(position == 0 ? R.string.selector_all_chats : R.string.selector_all_groups));
                return convertView;
            }

            wm_IMSession session = m_sessions.get(position - FIXED_ROWS);
            if (session.group) {
                holder.session_text.setText(session.title);
                holder.pers_image.setVisibility(View.GONE);
                if (session.group_list_pic != null) {
                    holder.session_image_title.setVisibility(View.GONE);
                    holder.group_image.setVisibility(View.VISIBLE);
                    holder.group_image.setImageBitmap(session.group_list_pic);
                } else {
                    // Without a group picture, the first letter of the title is shown upper-cased
                    // ("team" becomes "T"); an empty or missing title shows "G".
                    String t = (session.title == null || session.title.length() == 0) ? "G" : session.title.substring(0, 1).toUpperCase();
                    holder.session_image_title.setText(t);
                    holder.session_image_title.setVisibility(View.VISIBLE);
                    holder.group_image.setVisibility(View.GONE);
                    // The letter's background drawable is chosen from the session id, not from the
                    // title.
                    holder.session_image_title.setBackgroundResource(wm_ImageUtils.get_drawable_for_a_name(session.session_id));
                }
            } else {
                holder.pers_image.setVisibility(View.VISIBLE);
                holder.group_image.setVisibility(View.GONE);
                holder.session_image_title.setVisibility(View.GONE);
                holder.session_text.setText(session.showing_title_for_non_group());
                // A one-to-one chat shows the picture of its other party, looked up by uuid.
                holder.pers_image.setImageBitmap(wm_Contacts.shared_contacts().get_uuid_picture(session.another_one_uuid_of_non_group(), false));
            }
            return convertView;
        }
    }
}
