/*
 * The list of the account's chats (or, for the groups tab, its groups) as wm_IMMgr keeps them:
 * pinned first, then newest first. A row shows the picture, title, last message (or draft), time,
 * unread count and the muted mark; tapping it opens the chat, a long press offers mute/unmute and
 * delete through the delegate. search_q narrows the rows to titles and member names.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.ContactsArch.wm_ContactsEvent;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.IMArch.wm_IMSessionPicLoadedEvent;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The view is its own click and long-click listener, and the inner adapter reads m_sessions
 * directly; init_with_data must run before anything shows.
 */
public class wm_IMSessionsView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface wm_IMSessionsView_Delegate {
        void show_bg_view();
        void hide_bg_view();
        void show_loading_view();
        void hide_loading_view();
        void show_dialog(ArrayList<String> _array, wm_IMSession _session);
    }

    /**
     * Name of the wm_GCD queue on which load runs, away from the main thread.
     */
    private static final String LOAD_QUEUE = "im.mera.meraim_android.sessions_view.thread";

    private boolean m_group;
    private wm_IMSessionsView_Delegate m_delegate;
    /**
     * Only ever replaced whole on the main thread, never changed in place, so the adapter always
     * reads one complete list.
     */
    private ArrayList<wm_IMSession> m_sessions = new ArrayList<>();
    private String m_query;
    private wm_IMSessionsAdapter m_adapter;
    /**
     * Each reload bumps it and only the newest result is applied: typing "a" then "ab" starts
     * loads 1 and 2, and if load 1 finishes last it is dropped.
     */
    private int m_load_serial;
    /**
     * Once the first result arrives, later reloads no longer show the loading view.
     */
    private boolean m_loaded;

    public wm_IMSessionsView(Context context) {
        super(context);
    }

    public wm_IMSessionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_IMSessionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter and delegate are set before reload_data because the reload returns early without
     * a delegate and its result notifies the adapter.
     */
    public void init_with_data(boolean _group, wm_IMSessionsView_Delegate _delegate) {
        m_group = _group;
        m_delegate = _delegate;
        m_adapter = new wm_IMSessionsAdapter();
        setAdapter(m_adapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        reload_data();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // EventBus throws when an object registers twice, so a second attach must not register
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the bus from calling into a view that is off screen.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /** A group picture came in: the rows are drawn again. */
    @Subscribe
    public void onEvent(wm_IMSessionPicLoadedEvent _event) {
        // EventBus delivers on the posting thread by default, so redraw hops to the main queue
        // before touching the adapter.
        redraw();
    }

    /** Names or pictures of people changed. */
    @Subscribe
    public void onEvent(wm_ContactsEvent _event) {
        redraw();
    }

    /**
     * Redraws the rows with the list as it stands; it does not fetch sessions again.
     */
    private void redraw() {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Takes the sessions from wm_IMMgr again (off the main thread, its first call reads the store);
     * the loading view shows while the list has nothing yet.
     */
    public void reload_data() {
        // Before init_with_data there is no delegate, so nothing loads.
        if (m_delegate == null) {
            return;
        }
        final int serial = ++m_load_serial;
        // The query is copied now so the worker filters by the search in force when the reload
        // began.
        final String query = m_query;
        if (!m_loaded) {
            m_delegate.show_loading_view();
        }
        wm_GCD.dispatch_async(LOAD_QUEUE, new Runnable() {
            @Override
            public void run() {
                final ArrayList<wm_IMSession> sessions = load(query);
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        if (serial != m_load_serial) {
                            return;
                        }
                        m_loaded = true;
                        m_sessions = sessions;
                        m_adapter.notifyDataSetChanged();
                        m_delegate.hide_loading_view();
                        // The empty background is only for an account with no chats: a search with
                        // no hits shows an empty list instead.
                        if (m_sessions.isEmpty() && wm_APICaller.is_empty(m_query)) {
                            m_delegate.show_bg_view();
                        } else {
                            m_delegate.hide_bg_view();
                        }
                    }
                });
            }
        });
    }

    public void search_q(String _q) {
        // Leading and trailing spaces are dropped, so "  bob " searches for "bob".
        m_query = (_q == null) ? null : _q.trim();
        reload_data();
    }

    private ArrayList<wm_IMSession> load(String _query) {
        ArrayList<wm_IMSession> all;
        if (m_group) {
            // Group rows keep the manager's order; only the chats tab is sorted here.
            all = wm_IMMgr.shared_mgr().get_all_group_sessions();
        } else {
            all = wm_IMMgr.shared_mgr().get_all_sessions(false);
            // Both lists from get_all_sessions are joined into one before sorting.
            all.addAll(wm_IMMgr.shared_mgr().get_all_sessions(true));
            // Pinned first, then newest first, with a null date counted as 0 and so last: pinned A
            // from 9:00, B from 10:00 and undated C sort as A, B, C; ties keep their order, as
            // Collections.sort is stable.
            Collections.sort(all, new Comparator<wm_IMSession>() {
                @Override
                public int compare(wm_IMSession a, wm_IMSession b) {
                    if (a.on_top != b.on_top) {
                        return a.on_top ? -1 : 1;
                    }
                    long ta = a.last_date == null ? 0 : a.last_date.getTime();
                    long tb = b.last_date == null ? 0 : b.last_date.getTime();
                    return Long.compare(tb, ta);
                }
            });
        }
        if (wm_APICaller.is_empty(_query)) {
            return all;
        }
        // The title is lowercased before the match; member names are matched as they come.
        String q = _query.toLowerCase();
        ArrayList<wm_IMSession> r = new ArrayList<>();
        for (wm_IMSession s : all) {
            String title = title_of(s);
            String names = s.member_names_string();
            // A session matches on its title or its member names, so a group is found by any
            // member's name.
            if ((title != null && title.toLowerCase().contains(q)) || (names != null && names.contains(q))) {
                r.add(s);
            }
        }
        return r;
    }

    private static String title_of(wm_IMSession _session) {
        // Groups use their own title; other chats use showing_title_for_non_group.
        return _session.group ? _session.title : _session.showing_title_for_non_group();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position outside the current list.
        if (position >= 0 && position < m_sessions.size()) {
            wm_IMMgr.shared_mgr().open_chat_session(m_sessions.get(position), false, null);
        }
    }

    /** Item 0 mutes or unmutes, item 1 deletes: the delegate acts on the position. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unhandled, so no dialog appears.
        if (position < 0 || position >= m_sessions.size() || m_delegate == null) {
            return false;
        }
        wm_IMSession session = m_sessions.get(position);
        ArrayList<String> items = new ArrayList<>();
        // The first item's label follows the current state: a muted chat offers unmute.
        items.add(getResources().getString(session.mute ? R.string.unmute_session : R.string.mute_session));
        items.add(getResources().getString(R.string.delete_session));
        m_delegate.show_dialog(items, session);
        return true;
    }

    /**
     * Keeps a row's child views so a recycled row skips the findViewById lookups.
     */
    static class Holder {
        ImageView m_avatar;
        wm_TextView m_title;
        wm_TextView m_time;
        wm_TextView m_last_msg;
        wm_TextView m_unread;
        ImageView m_mute;
    }

    private class wm_IMSessionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return m_sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated once; a recycled one brings its holder in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.wm_layout_im_session_item, parent, false);
                holder = new Holder();
                holder.m_avatar = (ImageView) convertView.findViewById(R.id.session_avatar);
                holder.m_title = (wm_TextView) convertView.findViewById(R.id.session_title);
                holder.m_time = (wm_TextView) convertView.findViewById(R.id.session_time);
                holder.m_last_msg = (wm_TextView) convertView.findViewById(R.id.session_last_msg);
                holder.m_unread = (wm_TextView) convertView.findViewById(R.id.session_unread);
                holder.m_mute = (ImageView) convertView.findViewById(R.id.session_mute);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            wm_IMSession s = m_sessions.get(position);

            Bitmap avatar;
            if (s.group) {
                // A group falls back to a picture made from its title until group_list_pic
                // arrives; a chat without a known other member does the same.
                avatar = s.group_list_pic != null ? s.group_list_pic : s.picture_by_title();
            } else {
                String other = s.another_one_uuid_of_non_group();
                avatar = other != null ? wm_IMMgr.shared_mgr().get_avatar_for_uuid_in_session(other, getContext()) : s.picture_by_title();
            }
            holder.m_avatar.setImageBitmap(avatar);

            String title = title_of(s);
            holder.m_title.setText(title != null ? title : "");

            String line;
            // A draft wins over the last message and hides the at-me mark.
            if (!wm_APICaller.is_empty(s.draft)) {
                line = getResources().getString(R.string.draft) + " " + s.draft;
            } else {
                line = s.last_msg != null ? s.last_msg : "";
                if (s.at_me) {
                    line = getResources().getString(R.string.at_me) + " " + line;
                }
            }
            holder.m_last_msg.setText(line);

            // A missing or zero date leaves the time blank; today shows the time, other days the
            // date.
            if (s.last_date != null && s.last_date.getTime() > 0) {
                long t = s.last_date.getTime();
                holder.m_time.setText(DateUtils.isToday(t) ? DateFormat.getTimeFormat(getContext()).format(s.last_date)
                        : DateFormat.getDateFormat(getContext()).format(s.last_date));
            } else {
                holder.m_time.setText("");
            }

            if (s.unread_count > 0) {
                holder.m_unread.setVisibility(View.VISIBLE);
                // Counts above 99 are capped: 150 shows as "99+".
                holder.m_unread.setText(s.unread_count > 99 ? "99+" : String.valueOf(s.unread_count));
            } else {
                holder.m_unread.setVisibility(View.GONE);
            }

            holder.m_mute.setVisibility(s.mute ? View.VISIBLE : View.GONE);
            // Rows are recycled, so every branch sets visibility and background both ways;
            // otherwise a reused row keeps the last row's marks.
            convertView.setBackgroundResource(s.on_top ? R.color.session_on_top : android.R.color.transparent);
            return convertView;
        }
    }
}
