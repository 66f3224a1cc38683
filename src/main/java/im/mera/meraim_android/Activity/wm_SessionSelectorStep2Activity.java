/*
 * Lets the user pick a conversation as the destination for a forward. It lists either group
 * sessions or one-to-one sessions from wm_IMMgr, chosen by the "for_groups" intent extra, and
 * filters out special entries and unknown contacts. A search box fills m_search_list, and the
 * m_is_search flag decides whether the adapter and the click handler read that list or m_sessions.
 * Confirming a row in a dialog posts a wm_ForwardEvent with the chosen session on the default
 * EventBus, sets RESULT_CODE as the result and closes the screen.
 */
package im.mera.meraim_android.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class wm_SessionSelectorStep2Activity extends wm_BaseActivity implements AdapterView.OnItemClickListener {

    private ListView m_listview;

    private LayoutInflater m_inflater;
    private wm_SessionSelectorStep2Adapter m_adapter;

    /**
     * Session list from wm_IMMgr, pruned in place by load_data. The adapter indexes it directly
     * when no search is active.
     */
    private ArrayList<wm_IMSession> m_sessions;
    /**
     * Read from the "for_groups" extra; it defaults to false, which means one-to-one sessions.
     */
    private boolean m_for_groups;
    private String m_activity_title;

    {
        // This instance initializer runs before the field's declaration below, but that
        // declaration has no initializer of its own, so RESULT_CODE keeps 40001.
        RESULT_CODE = 40001;
    }

    private int RESULT_CODE;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_listview = (ListView) findViewById(R.id.session_selector_setp2_listview);

        // Only checked when assertions are enabled; otherwise a missing list view fails at the
        // next line.
        assert m_listview != null;

        m_listview.setOnItemClickListener(this);

        m_inflater = getLayoutInflater();
    }

    @Override
    protected void load_data() {
        Intent it = getIntent();
        m_for_groups = it.getBooleanExtra("for_groups", false);
        m_activity_title = it.getStringExtra("activity_title");

        // Group mode removes at most one session, the first with id "mera_discover_session", then
        // stops scanning.
        if (m_for_groups) {
            m_sessions = wm_IMMgr.shared_mgr().get_all_group_sessions();
            if (m_sessions != null) {
                // The loop walks a copy so that m_sessions can be modified during iteration
                // without a ConcurrentModificationException.
                ArrayList<wm_IMSession> array = new ArrayList<>();
                array.addAll(m_sessions);
                for (wm_IMSession session : array) {
                    if (session.session_id.equals("mera_discover_session")) {
                        m_sessions.remove(session);
                        break;
                    }
                }
            }
        } else {
            // One-to-one mode drops the "mera_session_entrance" entry and every session whose
            // other participant is an unknown contact. Unlike group mode, it keeps scanning after
            // a removal.
            m_sessions = wm_IMMgr.shared_mgr().get_all_sessions(false);
            if (m_sessions != null) {
                ArrayList<wm_IMSession> array = new ArrayList<>();
                array.addAll(m_sessions);
                for (wm_IMSession session : array) {
                    if (session.session_id.equals("mera_session_entrance")) {
                        m_sessions.remove(session);
                    } else {
                        String uuid = session.another_one_uuid_of_non_group();
                        if (wm_Contacts.shared_contacts().is_unknown_uuid(uuid)) {
                            m_sessions.remove(session);
                        }
                    }
                }
            }
        }

        // The first call creates and attaches the adapter, so init_view must already have set
        // m_listview.
        reload_data();
    }

    /**
     * Chooses the data source for getCount, getView and onItemClick; true only while a non-blank
     * query is applied.
     */
    private boolean m_is_search;
    private ArrayList<wm_IMSession> m_search_list = new ArrayList<>();

    /**
     * Called on every query change. The result list is cleared first so stale matches never
     * remain.
     */
    private void search_q(String _q) {
        m_search_list.clear();
        if (wm_APICaller.is_empty(_q)) {
            m_is_search = false;
            reload_data();
        } else {
            String q = _q;
            // The query is lowercased and trimmed, so "  " behaves like an empty query and
            // restores the full list.
            q = q.toLowerCase().trim();
            if (q.equals("")) {
                m_is_search = false;
                reload_data();
            } else {
                ArrayList<wm_IMSession> sessions = null;
                if (m_sessions != null) {
                    sessions = m_sessions;
                    // If m_sessions is null, m_is_search keeps its previous value and the result
                    // list stays empty.
                    m_is_search = true;
                }

                ArrayList<wm_IMSession> r = new ArrayList<>();
                if (sessions != null) {
                    for (wm_IMSession session : sessions) {
                        // Groups match when the query appears in the members' names string or in
                        // the title. One-to-one sessions match on the contact's search string for
                        // the other participant, and are skipped when it is null.
                        if (session.group) {
                            String str = session.member_names_string();
                            if (str.contains(q) || session.title.toLowerCase().contains(q)) {
                                r.add(session);
                            }
                        } else {
                            String uuid = session.another_one_uuid_of_non_group();
                            String k = wm_Contacts.shared_contacts().get_uuid_search_string(uuid);
                            if (k != null) {
                                if (k.contains(q)) {
                                    r.add(session);
                                }
                            }
                        }
                    }
                }

                // With zero matches the list stays empty but search mode remains on, so the list
                // shows no rows.
                if (r.size() > 0)
                    m_search_list.addAll(r);

                reload_data();
            }
        }
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null && m_activity_title != null)
            getSupportActionBar().setTitle(m_activity_title);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_session_selector_step2;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wm_main_menu, menu);
        // The shared main menu is reused, and its settings action is hidden on this screen.
        menu.findItem(R.id.action_settings).setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without action, because filtering already happens on each
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search_q(newText);
                return true;
            }
        });

        // Deferred to the main queue so the action bar item views can be looked up after the menu
        // has been built; each is null-checked in case it does not exist yet.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                View setting_view = findViewById(R.id.action_settings);
                View search_view = findViewById(R.id.action_search);
                if (setting_view != null) {
                    setting_view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so nothing else happens on
                            // it.
                            return true;
                        }
                    });
                }

                if (search_view != null) {
                    search_view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                }
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish_activity(this, true);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the tapped session while the confirmation dialog is open; both buttons clear it.
     */
    private wm_IMSession m_send_to_session;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is mapped through the same list the adapter used for the visible rows, so
        // search mode reads m_search_list.
        if (m_is_search) {
            if (m_search_list != null) {
                wm_IMSession session = m_search_list.get(position);
                if (session != null) {
                    m_send_to_session = session;

                    String session_title = session.title;
                    // One-to-one sessions show the display title for the other participant instead
                    // of the raw session title.
                    if (!session.group){
                        session_title = session.showing_title_for_non_group();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.send_to));
                    builder.setMessage(session_title);

                    builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The chosen session is delivered to subscribers of the default
                            // EventBus before the screen closes.
                            EventBus.getDefault().post(new wm_ForwardEvent(m_send_to_session));
                            m_send_to_session = null;
                            // The result code is RESULT_CODE (40001) and no data Intent is
                            // attached.
                            wm_SessionSelectorStep2Activity.this.setResult(RESULT_CODE, null);
                            finish_activity(wm_SessionSelectorStep2Activity.this, true);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            m_send_to_session = null;
                        }
                    });

                    builder.show();
                }
            }
        } else {
            if (m_sessions != null) {
                wm_IMSession session = m_sessions.get(position);
                if (session != null) {
                    m_send_to_session = session;

                    String session_title = session.title;
                    if (!session.group){
                        session_title = session.showing_title_for_non_group();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.send_to));
                    builder.setMessage(session_title);

                    builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EventBus.getDefault().post(new wm_ForwardEvent(m_send_to_session));
                            m_send_to_session = null;
                            wm_SessionSelectorStep2Activity.this.setResult(RESULT_CODE, null);
                            finish_activity(wm_SessionSelectorStep2Activity.this, true);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            m_send_to_session = null;
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * Creates the adapter lazily on first use; after that it only asks the list to redraw from the
     * current lists and flag.
     */
    private void reload_data() {
        if (m_adapter == null) {
            m_adapter = new wm_SessionSelectorStep2Adapter();
            m_listview.setAdapter(m_adapter);
        } else {
            m_adapter.notifyDataSetChanged();
        }
    }

    public class wm_SessionSelectorStep2Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            int i = 0;

            // The row count follows m_is_search, matching the list that getView and onItemClick
            // index.
            if (m_is_search) {
                if (m_search_list != null)
                    i = m_search_list.size();
            } else {
                if (m_sessions != null)
                    i = m_sessions.size();
            }

            return i;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            wm_SessionSelectorStep2Activity.Holder holder = null;
            // New rows inflate the layout and cache their child views in a Holder tag; recycled
            // rows reuse that cached Holder.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.wm_layout_item_session_selector_step2, null);

                holder = new wm_SessionSelectorStep2Activity.Holder();

                holder.session_text = (wm_TextView) convertView.findViewById(R.id.session_text);
                holder.pers_image = (ImageView) convertView.findViewById(R.id.session_image_chat);
                holder.group_image = (ImageView) convertView.findViewById(R.id.session_image);
                holder.session_image_title = (wm_TextView) convertView.findViewById(R.id.session_image_title);

                convertView.setTag(holder);
            } else {
                holder = (wm_SessionSelectorStep2Activity.Holder) convertView.getTag();
            }

            wm_IMSession session;

            if (m_is_search)
                session = m_search_list.get(position);
            else
                session = m_sessions.get(position);

            if (session != null) {
                // Groups show either their list picture or a letter badge, and the person image is
                // always hidden for them.
                if (session.group) {
                    holder.session_text.setText(session.title);
                    holder.pers_image.setVisibility(View.GONE);
                    if (session.group_list_pic != null) {
                        holder.session_image_title.setVisibility(View.GONE);
                        holder.group_image.setVisibility(View.VISIBLE);
                        holder.group_image.setImageBitmap(session.group_list_pic);
                    } else {
                        // The badge is the first title character in upper case, for example
                        // "friends" becomes "F". A null title shows "G".
                        String t = session.title;
                        if (t == null) {
                            t = "G";
                        } else {
                            t = t.substring(0, 1).toUpperCase();
                        }

                        holder.session_image_title.setText(t);

                        holder.session_image_title.setVisibility(View.VISIBLE);
                        holder.group_image.setVisibility(View.GONE);
                        // The badge background is picked from session_id, so a given session keeps
                        // the same background across redraws.
                        holder.session_image_title.setBackgroundResource(wm_ImageUtils.get_drawable_for_a_name(session.session_id));
                    }
                } else {
                    // One-to-one rows hide both group views and show the contact picture looked up
                    // by the other participant's uuid.
                    holder.pers_image.setVisibility(View.VISIBLE);
                    holder.group_image.setVisibility(View.GONE);
                    holder.session_image_title.setVisibility(View.GONE);

                    holder.session_text.setText(session.showing_title_for_non_group());
                    String uuid = session.another_one_uuid_of_non_group();
                    holder.pers_image.setImageBitmap(wm_Contacts.shared_contacts().get_uuid_picture(uuid, false));
                }
            }

            return convertView;
        }
    }

    /**
     * Per-row cache of child views, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class Holder {
        wm_TextView session_text;
        ImageView pers_image;
        ImageView group_image;
        wm_TextView session_image_title;
    }
}
