/*
 * Shows a list for picking either one member of a session or one group session, and reports the
 * pick to another screen. load_data takes the session handed over through wm_Intent.im_session. It
 * then fills either the group list (when the "is_group" extra is true) or the member uuid list,
 * dropping entries that should not be offered. The search box fills parallel result lists and sets
 * is_search. The adapter, getCount and onItemClick all choose among the four lists by the same two
 * flags, so a row position always indexes the list currently on screen. A tap posts a
 * wm_MemberSelectorEvent on the EventBus and closes the screen.
 */
package im.mera.meraim_android.Activity;

import android.os.Bundle;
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
import im.mera.meraim_android.Classes.wm_MemberSelectorEvent;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class wm_MemberSelectorActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView m_members_listview;
    /**
     * Member uuids left after load_data filtering; listed while no search is active.
     */
    private ArrayList<String> m_members;
    /**
     * Subset of m_members that matches the current query; rebuilt from scratch on every query
     * change.
     */
    private ArrayList<String> m_search_array = new ArrayList<>();
    /**
     * Group sessions left after load_data filtering; listed in group mode while no search is
     * active.
     */
    private ArrayList<wm_IMSession> m_group_array;
    /**
     * Subset of m_group_array that matches the current query.
     */
    private ArrayList<wm_IMSession> m_group_search_array = new ArrayList<>();
    private LayoutInflater m_inflater;
    private wm_MemberSelectorAdapter m_adapter;
    private wm_IMSession m_session;
    /**
     * Set once in load_data from the "is_group" extra and never changed, so every row on this
     * screen is either a group or a member.
     */
    private boolean m_is_for_group;
    /**
     * True only while a non-blank query is active; it makes the adapter and the click handler read
     * the search lists instead of the full lists.
     */
    private boolean is_search;

    @Override
    protected int get_layout_id()
    {
        return R.layout.wm_activity_member_selector;
    }

    @Override
    protected void set_activity_title()
    {
        // The title is cleared, leaving the action bar to hold the search field.
        if(this.getSupportActionBar() != null)
            this.getSupportActionBar().setTitle("");
    }

    @Override
    protected void init_view(Bundle savedInstanceState)
    {
        m_members_listview = (ListView)this.findViewById(R.id.member_selector_list);
        // Kept for getView, which inflates rows with it.
        m_inflater = this.getLayoutInflater();
        m_members_listview.setOnItemClickListener(this);
    }

    @Override
    protected void load_data()
    {
        // The session must be read before wm_Intent.reset() clears the shared holder; the reset
        // stops a later screen from picking up this stale session.
        m_session = wm_Intent.im_session;
        wm_Intent.reset();
        m_is_for_group = getIntent().getBooleanExtra("is_group", false);
        // Without a handed-over session the member and group lists stay null and no adapter is
        // attached, so the screen lists nothing; the empty search lists still take a query.
        if(m_session != null)
        {
            m_search_array = new ArrayList<>();
            m_members = new ArrayList<>();
            m_group_array = new ArrayList<>();
            m_group_search_array = new ArrayList<>();
            if(m_is_for_group)
            {
                // Group mode lists every group session known to wm_IMMgr, not the members of
                // m_session; here m_session only needs to be non-null.
                ArrayList<wm_IMSession> group_session_array = wm_IMMgr.shared_mgr().get_all_group_sessions();
                m_group_array.addAll(group_session_array);
                // iterate over a copy so that entries can be removed from m_group_array
                ArrayList<wm_IMSession> g_array = new ArrayList<>();
                g_array.addAll(m_group_array);
                if(m_group_array != null)
                {
                    for(final wm_IMSession session : g_array)
                    {
                        // Drops the discover session and every session of type 1, the value
                        // wm_NewGroupActivity assigns for its first segment. Example: three groups
                        // of types 0, 1 and 2 leave two rows.
                        if(session.session_id.equals("mera_discover_session") || session.type == 1)
                        {
                            m_group_array.remove(session);
                            continue;
                        }
                    }
                }
            }
            else
            {
                // Member mode starts from the session's member uuids and removes the ones that
                // cannot be offered.
                m_members.addAll(m_session.members);
                if (m_members != null)
                {
                    ArrayList<String> array = new ArrayList<String>();
                    array.addAll(m_members);

                    for (String uuid : array)
                    {
                        // The account's own uuid is removed so the user never picks themselves.
                        if (wm_IMAccount.shared_account().uuid != null && wm_IMAccount.shared_account().uuid.equals(uuid))
                            m_members.remove(uuid);
                        else
                        {
                            // Empty uuids, and uuids whose contact has no display name, are
                            // removed. Example: members [own, a, b] where b has no name leave only
                            // [a]. The loop walks the copy, so each occurrence of a duplicate uuid
                            // is checked and removed on its own.
                            if (wm_APICaller.is_empty(uuid) == false)
                            {
                                String name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                                if (wm_APICaller.is_empty(name))
                                    m_members.remove(uuid);
                            }
                            else
                                m_members.remove(uuid);
                        }
                    }

                }
            }
            // On this first call reload_data creates and attaches the adapter.
            reload_data();
        }
    }

    /**
     * The adapter reads the activity's lists live, so later calls only need to notify it rather
     * than rebuild it.
     */
    private void reload_data()
    {
        if(m_adapter == null)
        {
            m_adapter = new wm_MemberSelectorAdapter();
            m_members_listview.setAdapter(m_adapter);
        }
        else
            m_adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.wm_main_menu, menu);
        // The search field comes from the shared main menu's search item.
        final SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        MenuItem settings = menu.findItem(R.id.action_settings);
        // The settings entry of the shared menu has no use on this screen.
        settings.setVisible(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {

                // Submitting does nothing more, because filtering already runs on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                search_q(newText);
                return true;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button closes the screen without posting any event.
                finish_activity(this, true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search_q(String _q)
    {
        // Both result lists are cleared first, so hits from an earlier query never survive into
        // the next one.
        m_search_array.clear();
        m_group_search_array.clear();
        if(wm_APICaller.is_empty(_q))
        {
            is_search = false;
            reload_data();
        }
        else
        {
            // The query is lowercased and trimmed. Example: "  Ann " becomes "ann", which matches
            // the title "Anna's team" after that title is lowercased. A whitespace-only query
            // falls back to the full lists.
            String s = _q.toLowerCase().trim();
            if ("".equals(s))
            {
                is_search = false;
                reload_data();
            }
            else
            {
                is_search = true;
                if(m_is_for_group == true)
                {
                    ArrayList<wm_IMSession> sessions = new ArrayList<>();
                    if (m_group_array != null)
                        sessions.addAll(m_group_array);

                    for (wm_IMSession session : sessions)
                    {
                        // The entrance and discover sessions are never search hits, even if they
                        // are in the list.
                        if(session.session_id != null && (session.session_id.equals("mera_session_entrance") || session.session_id.equals("mera_discover_session")))
                            continue;
                        // Titles are lowercased before matching, while member_names_string() is
                        // matched as returned.
                        if((session.member_names_string() != null && session.member_names_string().contains(s)) || (session.title != null && session.title.toLowerCase().contains(s)))
                        {
                            m_group_search_array.add(session);
                        }
                    }
                }
                else
                {
                    ArrayList<String> members = new ArrayList<String>();
                    if (m_members != null)
                        members.addAll(m_members);

                    for (String uuid : members)
                    {
                        if (wm_APICaller.is_empty(uuid) == false)
                        {
                            // Members match on the contact's search string, compared as returned
                            // against the lowercased query.
                            String k = wm_Contacts.shared_contacts().get_uuid_search_string(uuid);
                            if (k != null && k.contains(s))
                                m_search_array.add(uuid);
                        }
                    }
                }
                reload_data();
                // Results are scrolled to the top so the first hit is visible.
                m_members_listview.setSelection(0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes whichever list getCount reported, chosen by the same two flags.
        Object value = null;
        boolean is_group = false;
        if(m_is_for_group)
        {
            is_group = true;
            if(is_search)
                value = m_group_search_array.get(position);
            else
            {
                if (m_group_array == null)
                    return;
                value = m_group_array.get(position);
            }
        }
        else
        {
            if(is_search)
                value = m_search_array.get(position);
            else
            {
                if (m_members == null)
                    return;
                value = m_members.get(position);
            }
        }
        if (value != null)
        {
            // The value is a wm_IMSession in group mode and a uuid String in member mode; is_group
            // tells the receiver which one it is.
            EventBus.getDefault().post(new wm_MemberSelectorEvent(value, is_group));
            finish_activity(this, true);
        }

    }

    /**
     * Caches a row's views in the view tag, so recycled rows skip the findViewById lookups.
     */
    static class Holder
    {
        ImageView m_image_view;
        wm_TextView m_text_view;
        ImageView m_group_image;
        wm_TextView m_group_text_image;
    }

    private class wm_MemberSelectorAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Counts the list that getView and onItemClick will index, chosen by m_is_for_group
            // and is_search.
            int count = 0;
            if(m_is_for_group)
            {
                if(is_search)
                    count = m_group_search_array.size();
                else
                {
                    if(m_group_array != null)
                        count = m_group_array.size();
                }
            }
            else
            {
                if(is_search)
                    count = m_search_array.size();
                else
                {
                    if (m_members != null)
                        count = m_members.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null; rows and clicks read the activity's lists directly.
            return null;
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
                holder = new Holder();
                // Each row is inflated without a parent; a recycled row arrives already holding
                // its Holder in the tag.
                convertView = m_inflater.inflate(R.layout.wm_layout_item_member_selector, null);
                holder.m_image_view = (ImageView)convertView.findViewById(R.id.session_image_chat);
                holder.m_text_view = (wm_TextView)convertView.findViewById(R.id.session_text);
                holder.m_group_image = (ImageView)convertView.findViewById(R.id.session_image_group);
                holder.m_group_text_image = (wm_TextView)convertView.findViewById(R.id.session_image_title);
                convertView.setTag(holder);
            }
            else
                holder = (Holder)convertView.getTag();

            // A group row shows the group picture when one exists, else a letter tile. Both
            // branches set every visibility, because a recycled row may come from the other
            // branch.
            if(m_is_for_group)
            {
                wm_IMSession session;
                if(is_search)
                    session = m_group_search_array.get(position);
                else
                    session = m_group_array.get(position);
                //group
                holder.m_group_image.setVisibility(View.VISIBLE);
                holder.m_image_view.setVisibility(View.GONE);
                ///text
                holder.m_text_view.setText(session.title);
                holder.m_text_view.setTextColor(getResources().getColor(R.color.a2));
                if(session.group_list_pic != null)
                {
                    holder.m_group_image.setImageBitmap(session.group_list_pic);
                    holder.m_group_text_image.setVisibility(View.GONE);
                    holder.m_group_image.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.m_group_image.setVisibility(View.GONE);
                    holder.m_group_text_image.setVisibility(View.VISIBLE);
                    // Example: title "team" gives the tile "T"; a null or empty title gives "G".
                    String t = session.title;
                    if (t == null || t.length() == 0)
                        t = "G";
                    else
                        t = t.substring(0, 1).toUpperCase();
                    holder.m_group_text_image.setText(t);
                }
            }
            else
            {
                String uuid;
                if (is_search)
                    uuid = m_search_array.get(position);
                else
                    uuid = m_members.get(position);
                ///group
                holder.m_group_image.setVisibility(View.GONE);
                holder.m_image_view.setVisibility(View.VISIBLE);
                holder.m_group_text_image.setVisibility(View.GONE);
                ///text
                String name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                holder.m_text_view.setText(name);
                holder.m_text_view.setTextColor(getResources().getColor(R.color.a2));
                holder.m_image_view.setImageBitmap(wm_IMMgr.shared_mgr().get_avatar_for_uuid_in_session(uuid, getBaseContext()));
            }
            return convertView;
        }
    }





}
