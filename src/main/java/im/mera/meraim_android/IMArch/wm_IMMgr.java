/*
 * The app's IM manager: one shared instance that follows the app to the front and back, keeps the
 * account's sessions (loaded from wm_MailStore, chats and groups) in memory, turns what the account
 * receives (XMPP, or get_messages_v2 after an absence) into stored messages, sends what the chat
 * screen gives it, keeps sessions, profile, friends, mute and pin state in step with the server
 * (active_sync), and drives the home screen's tabs and the open chat screen.
 */
package im.mera.meraim_android.IMArch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renredex.imagepicker.widget.TouchImageView;

import im.mera.meraim_android.Activity.wm_ChatActivity;
import im.mera.meraim_android.Activity.wm_ContactCardActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Activity.wm_SessionsSelectorActivity;
import im.mera.meraim_android.Activity.wm_ShareActivity;
import im.mera.meraim_android.Activity.wm_WebViewActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_FileStore;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_GroupDiscoverEvent;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_ProfileChangeEvent;
import im.mera.meraim_android.Classes.wm_QRProcess;
import im.mera.meraim_android.Classes.wm_RecordTools;
import im.mera.meraim_android.Classes.wm_Tracking;
import im.mera.meraim_android.Classes.wm_VerificationProc;
import im.mera.meraim_android.Classes.wm_alpha;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_CapturePhotoUtils;
import im.mera.meraim_android.UtilsViews.wm_ImagePreviewPopupWindow;
import im.mera.meraim_android.UtilsViews.wm_Intent;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Receives the account's, the friends' and the messages' callbacks and the picture preview's,
 * through the four delegate interfaces it implements. The session lists live in memory under
 * m_lock. Store writes and message handling are posted to the IMMGR_QUEUE queue by name, and
 * screen calls are posted to the main queue, so callers on XMPP, API or UI threads can all reach
 * it.
 */
public class wm_IMMgr implements wm_IMAccount.wm_IMAccount_Delegate, wm_IMFriends.wm_IMFriends_Delegate,
        wm_IMMessage.wm_IMMessage_Delegate, wm_ImagePreviewPopupWindow.wm_ImagePreviewDelegate {

    /** Sender of the server's system messages (join requests, closed groups). */
    public static final String SYSTEM_UUID = "system";

    /**
     * Name of the wm_GCD queue for store writes, received messages and the later steps of syncs
     * and sends. fetch_offline relies on a task posted here running after the ones posted before
     * it, so that the message fetch comes after the sessions were stored.
     */
    private static final String IMMGR_QUEUE = "im.mera.meraim_android.immgr.thread";

    /**
     * The result of the new_session_* calls. succ tells whether a session came back. full, empty,
     * new_add, type, share_url, sys_msg and send_sms are passed on from the server's reply as they
     * are, and session_id is null when the call failed before the server was asked.
     */
    public interface wm_NewSession_CompleteBlock {
        void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, String session_id, boolean new_add, int type,
                                      String share_url, String sys_msg, ArrayList<String> send_sms);
    }

    /**
     * Takes no result. open_chat_session runs it on the main queue once the chat is started, and
     * added_to_session runs it on the immgr queue after the redraw was posted.
     */
    public interface wm_Async_CompleteBlock {
        void Async_CompleteBlock();
    }

    /**
     * sync_discover_groups passes true when the server returned a list, even an empty one.
     */
    public interface wm_IMMgr_CompleteBlock {
        void IMMgr_CompleteBlock(boolean succ);
    }

    /**
     * Made lazily by shared_mgr; later calls return the same object.
     */
    private static wm_IMMgr __shared_mgr;
    /**
     * The home screen, set by set_main_activity. Each call on it is posted to the main queue and
     * skipped while it is null.
     */
    private wm_MainActivity m_main_activity;
    /**
     * The open chat screen, or null. It decides, together with opened_session_id, whether a
     * message or a change reaches a live view.
     */
    private wm_ChatActivity m_chat_activity;

    /** Groups offered by discover_groups / active_sync; null until a sync brought them. */
    public ArrayList<wm_IMSimpGroupSession> discover_groups;
    /** The session shown by the chat screen, null while none is. */
    public String opened_session_id;

    // the account's sessions, chats and groups apart, each ordered pinned first, then newest first
    private final Object m_lock = new Object();
    /**
     * The account whose sessions the lists hold. When the current uuid differs from this one,
     * load_sessions reads the store again. So after a log in with another account, the next lookup
     * swaps both lists.
     */
    private String m_loaded_uuid;
    /**
     * One-to-one sessions. load_sessions replaces the list as a whole; the other methods change it
     * in place, and each of them holds m_lock while doing so.
     */
    private ArrayList<wm_IMSession> m_sessions = new ArrayList<>();
    /**
     * Group sessions, kept in the same order as m_sessions and guarded by the same lock.
     */
    private ArrayList<wm_IMSession> m_group_sessions = new ArrayList<>();
    // mute / pin state the server reported for sessions not known here yet
    private Map<String, Boolean> m_pending_mute = new HashMap<>();
    /**
     * Filled by set_session_mute and set_session_ontop when the session is not in the lists yet.
     * put_session takes the entry out and applies it when that session is added, so state that
     * arrives before its session is kept.
     */
    private Map<String, Boolean> m_pending_ontop = new HashMap<>();

    // own messages on their way, by msg_id, so the send result reaches the shown message
    private final Map<String, wm_IMMessage> m_sending = new HashMap<>();
    /**
     * msg_ids of pictures and voices being downloaded, added and removed by the
     * start_/end_download_* callbacks under the set's own lock. get_images_except leaves these out
     * of the preview.
     */
    private final Set<String> m_downloading = new HashSet<>();

    /**
     * This flag and the next two let only one offline fetch run at a time. m_fetching_uuid is the
     * account the running pass is for. m_fetch_again records that a call came during the pass, so
     * fetch_done starts one more. All three are read and set under m_lock.
     */
    private boolean m_fetching;
    private String m_fetching_uuid;
    private boolean m_fetch_again;
    /**
     * Each flag remembers whether its banner is shown. A repeated error then shows the banner
     * once, and a later success closes it once, instead of on every callback.
     */
    private boolean m_network_err;
    private boolean m_login_err;

    /**
     * The message chosen for forwarding. When the forward comes from the picture preview, this is
     * null and the next two fields hold the picture's bytes and key. onEvent clears all three once
     * the target is chosen.
     */
    private wm_IMMessage m_forward_msg;
    private byte[] m_forward_data;
    private String m_forward_data_key;
    /**
     * The voice being played. voice_touched compares it by identity to tell a second touch on the
     * same message (stop) from a touch on another one.
     */
    private wm_IMMessage m_playing_msg;

    /**
     * synchronized on the class, so two threads calling at the first use still get the same
     * instance.
     */
    public static synchronized wm_IMMgr shared_mgr() {
        if (__shared_mgr == null) {
            __shared_mgr = new wm_IMMgr();
        }
        return __shared_mgr;
    }

    /**
     * Registering here means the account's and friends' callbacks reach this object from the first
     * shared_mgr() call on. A second instance made with new would take those callbacks over.
     */
    public wm_IMMgr() {
        wm_IMAccount.shared_account().delegate = this;
        wm_IMFriends.shared_friends().delegate = this;
    }

    public void set_main_activity(wm_MainActivity _activity) {
        m_main_activity = _activity;
    }

    public wm_MainActivity get_main_activity() {
        return m_main_activity;
    }

    /**
     * The chat screen registers itself once it shows a session, and unregisters (null) when it
     * goes.
     */
    public void set_chat_activity(wm_ChatActivity _activity) {
        m_chat_activity = _activity;
        // opened_session_id is taken from the screen's own session, so it stays right even for a
        // chat screen that open_chat_session did not start. A screen without a session, or null,
        // clears it.
        if (_activity != null && _activity.get_session() != null) {
            opened_session_id = _activity.get_session().session_id;
        } else {
            opened_session_id = null;
        }
    }

    public void enter_foreground() {
        // A logged-out account (no uuid) is not brought to the foreground.
        if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid)) {
            wm_IMAccount.shared_account().enter_foreground();
        }
    }

    public void enter_background() {
        wm_IMAccount.shared_account().enter_background();
    }

    /**
     * With _reload_sessions the sessions are read again from the store (another path wrote them
     * there) before the lists are drawn again.
     */
    public void reload(final boolean _reload_sessions) {
        // Called with false, this does nothing. With true, the store read and the redraw are
        // posted to the immgr queue, so they come after store writes posted earlier.
        if (_reload_sessions) {
            wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                @Override
                public void run() {
                    load_sessions(true);
                    reload_lists();
                }
            });
        }
    }

    public void switch_to_tab(final int _index) {
        // Posted to the main queue because callers run on API and immgr threads. A tab switch
        // asked for while no home screen is registered is dropped.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null) {
                    m_main_activity.switch_to_tab(_index);
                }
            }
        });
    }

    // ------------------------------------------------------------------ sessions in memory

    private void load_sessions(boolean _force) {
        // Lookups call this with _force false first. It returns at once when the lists already
        // belong to the current account, so calling it is cheap. A null uuid (logged out) empties
        // both lists and forgets the loaded account, so the next log in reads the store again.
        String uuid = wm_IMAccount.shared_account().uuid;
        synchronized (m_lock) {
            if (uuid == null) {
                m_loaded_uuid = null;
                m_sessions = new ArrayList<>();
                m_group_sessions = new ArrayList<>();
                return;
            }
            if (!_force && uuid.equals(m_loaded_uuid)) {
                return;
            }
            m_loaded_uuid = uuid;
            // The first argument picks group rows or one-to-one rows. The rows come back as
            // Objects, and sessions_of casts and sorts them.
            m_sessions = sessions_of(wm_MailStore.shared_store().load_im_sessions(false, uuid, false, false, true, false));
            m_group_sessions = sessions_of(wm_MailStore.shared_store().load_im_sessions(true, uuid, false, false, true, false));
        }
    }

    /**
     * Each row must be a wm_IMSession, or the cast throws ClassCastException. Sorting here sets up
     * the pinned-first, newest-first order that resort keeps later.
     */
    private static ArrayList<wm_IMSession> sessions_of(ArrayList<Object> _list) {
        ArrayList<wm_IMSession> r = new ArrayList<>();
        for (Object o : _list) {
            r.add((wm_IMSession) o);
        }
        sort(r);
        return r;
    }

    private static void sort(ArrayList<wm_IMSession> _list) {
        Collections.sort(_list, new Comparator<wm_IMSession>() {
            @Override
            public int compare(wm_IMSession a, wm_IMSession b) {
                // Pinned sessions come before unpinned ones. Within the same pin state the later
                // last_date comes first, and a missing date counts as 0, so it sinks to the end.
                // Example: pinned A from Monday, unpinned B from Tuesday, unpinned C with no date
                // gives A, B, C.
                if (a.on_top != b.on_top) {
                    return a.on_top ? -1 : 1;
                }
                long ta = a.last_date == null ? 0 : a.last_date.getTime();
                long tb = b.last_date == null ? 0 : b.last_date.getTime();
                // The arguments are swapped (tb before ta), which gives descending order by date.
                return Long.compare(tb, ta);
            }
        });
    }

    /**
     * Sorts both lists in place after a pin, a date or a new session changed. Copies handed out
     * earlier keep their old order; the next call to get_all_* sees the new one.
     */
    private void resort() {
        synchronized (m_lock) {
            sort(m_sessions);
            sort(m_group_sessions);
        }
    }

    public wm_IMSession get_session_by_id(String _session_id) {
        if (_session_id == null) {
            return null;
        }
        // Makes sure the lists belong to the current account before searching them.
        load_sessions(false);
        synchronized (m_lock) {
            return find_locked(_session_id);
        }
    }

    /**
     * The caller must hold m_lock. It searches the one-to-one list, then the group list, and
     * returns null when neither has the id.
     */
    private wm_IMSession find_locked(String _session_id) {
        for (wm_IMSession s : m_sessions) {
            if (_session_id.equals(s.session_id)) {
                return s;
            }
        }
        for (wm_IMSession s : m_group_sessions) {
            if (_session_id.equals(s.session_id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * A one-to-one session counts as a stranger's when someone else started it and the other member
     * is a user who is not a friend (friends come from the server, or from sending them a message).
     */
    private boolean is_stranger_session(wm_IMSession _session) {
        // A group, a session without a member list, or one this account started is not a
        // stranger's.
        if (_session.group || _session.members == null || _session.i_am_creator()) {
            return false;
        }
        String other = _session.another_one_uuid_of_non_group();
        // An "email|" member (an address, not a user) and a chat with oneself are not counted as
        // strangers.
        if (other == null || other.startsWith("email|") || other.equals(wm_IMAccount.shared_account().uuid)) {
            return false;
        }
        // Otherwise the friends list decides. Becoming friends therefore moves a chat from the
        // strangers' list to the friends' list without any change to the session; friends_changed
        // redraws the counts for that.
        return !wm_IMFriends.shared_friends().is_friend(other);
    }

    /** A copy of the one-to-one sessions, those with strangers or the others. */
    public ArrayList<wm_IMSession> get_all_sessions(boolean _stranger) {
        // The strangers check runs while m_lock is held, for each one-to-one session. The returned
        // list is a new one, but the session objects in it are the shared ones.
        load_sessions(false);
        ArrayList<wm_IMSession> r = new ArrayList<>();
        synchronized (m_lock) {
            for (wm_IMSession s : m_sessions) {
                if (is_stranger_session(s) == _stranger) {
                    r.add(s);
                }
            }
        }
        return r;
    }

    /**
     * A snapshot, so callers can loop over it while other threads add or remove sessions. Changes
     * to a session object are still seen by everyone.
     */
    public ArrayList<wm_IMSession> get_all_group_sessions() {
        load_sessions(false);
        synchronized (m_lock) {
            return new ArrayList<>(m_group_sessions);
        }
    }

    /**
     * Builds the filtered copy just to count it, so the cost grows with the number of one-to-one
     * sessions.
     */
    public int sessions_count(boolean _stranger) {
        return get_all_sessions(_stranger).size();
    }

    public int group_sessions_count() {
        return get_all_group_sessions().size();
    }

    /**
     * Takes a session the server gave: a known one gets the new facts (its object stays the one
     * everybody holds), an unknown one is added. Stored on the immgr queue.
     */
    private wm_IMSession put_session(wm_IMSession _session) {
        // An empty list replaces a missing one, so a kept session never takes a null member list
        // from the reply.
        if (_session.members == null) {
            _session.members = new ArrayList<>();
        }
        load_sessions(false);
        final wm_IMSession r;
        final boolean is_new;
        // For a kept session, members, group and type are always overwritten. Admins, welcome
        // text, verification and share link change only when the reply has them, and title and
        // creator only when they are not empty. last_date only moves forward. Other screens hold
        // the same object, so they see the changes without reloading.
        synchronized (m_lock) {
            wm_IMSession exists = find_locked(_session.session_id);
            is_new = (exists == null);
            if (exists != null) {
                exists.members = _session.members;
                if (_session.admins != null) {
                    exists.admins = _session.admins;
                }
                if (!wm_APICaller.is_empty(_session.title)) {
                    exists.title = _session.title;
                }
                if (!wm_APICaller.is_empty(_session.creator)) {
                    exists.creator = _session.creator;
                }
                exists.group = _session.group;
                exists.type = _session.type;
                if (_session.welcome_msg != null) {
                    exists.welcome_msg = _session.welcome_msg;
                }
                if (_session.verification != null) {
                    exists.verification = _session.verification;
                }
                if (_session.share_link != null) {
                    exists.share_link = _session.share_link;
                }
                // Example: a kept date of 10:05 and a reply date of 10:00 leave 10:05. A reply
                // date of 10:10 replaces it.
                if (_session.last_date != null && (exists.last_date == null || _session.last_date.after(exists.last_date))) {
                    exists.last_date = _session.last_date;
                }
                r = exists;
            } else {
                // Only a newly added session takes the pending mute and pin. A kept session keeps
                // its own mute and pin, because the reply's values are not copied over.
                Boolean mute = m_pending_mute.remove(_session.session_id);
                if (mute != null) {
                    _session.mute = mute;
                }
                Boolean ontop = m_pending_ontop.remove(_session.session_id);
                if (ontop != null) {
                    _session.on_top = ontop;
                }
                if (_session.group) {
                    m_group_sessions.add(_session);
                } else {
                    m_sessions.add(_session);
                }
                r = _session;
            }
        }
        // Done after the synchronized block; resort takes m_lock itself.
        resort();

        // The uuid is read now, so the store writes are filed under the account of this moment
        // even if the queue runs them later.
        final String uuid = wm_IMAccount.shared_account().uuid;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session(r, uuid);
                if (is_new) {
                    // the row is new: the facts save_im_session only writes on insert are there,
                    // the rest is written here
                    wm_MailStore.shared_store().save_im_session_last_date(r.session_id, r.last_date, r.last_msg, r.unread_count, false, r.at_me);
                } else {
                    // For a row that already existed, creator, admins and welcome text are written
                    // by these separate calls. The welcome text goes through proc_null_string, as
                    // every welcome text write in this class does.
                    wm_MailStore.shared_store().save_im_session(r.session_id, r.creator, r.admins);
                    wm_MailStore.shared_store().save_im_session_welcome_msg(r.session_id, wm_MailStore.proc_null_string(r.welcome_msg));
                }
                // Mute and pin are written in both cases, so state applied from the pending maps
                // reaches the store too.
                wm_MailStore.shared_store().save_im_session_mute(r.session_id, uuid, r.mute);
                wm_MailStore.shared_store().save_im_session_ontop(r.session_id, uuid, r.on_top);
                // Share link and verification are written only when set, so a reply without them
                // leaves the stored values alone.
                if (r.share_link != null) {
                    wm_MailStore.shared_store().save_im_session_share_link(r.session_id, r.share_link);
                }
                if (r.verification != null) {
                    wm_MailStore.shared_store().save_im_session_verification(r.session_id, r.verification);
                }
            }
        });
        return r;
    }

    /** Last message, date and unread count of a session, read from the stored messages. */
    private void refresh_last_msg(wm_IMSession _session) {
        // Reads the newest stored message of the session. It rebuilds the session's last line and
        // unread count from that message, then writes them back and sorts again.
        String uuid = wm_IMAccount.shared_account().uuid;
        wm_IMMessage last = wm_MailStore.shared_store().get_last_im_message_of_session(_session.session_id, uuid);
        // The date only moves forward. Deleting the newest message changes the last line, but the
        // session does not drop back in the list.
        if (last != null) {
            _session.last_msg = summary_of(last, _session);
            if (last.date != null && (_session.last_date == null || last.date.after(_session.last_date))) {
                _session.last_date = last.date;
            }
        } else {
            // With no messages left, the last line is cleared and the date is kept.
            _session.last_msg = null;
        }
        // Counts the unread messages from the store from last_read_date on, instead of adjusting
        // the count kept in memory.
        _session.unread_count = wm_MailStore.shared_store().load_im_unread_messages_count_of_session(_session.session_id, _session.last_read_date);
        wm_MailStore.shared_store().save_im_session_last_date(_session.session_id, _session.last_date, _session.last_msg,
                _session.unread_count, false, _session.at_me);
        resort();
    }

    /**
     * A session the server reports (active_sync new_sessions, get_session): kept and stored, its
     * group welcome message made, and the lists drawn again.
     */
    public void new_session_got(final wm_IMSession _session, final boolean _open) {
        // A missing session, or one without an id, is ignored.
        if (_session == null || wm_APICaller.is_empty(_session.session_id)) {
            return;
        }
        // Checked before put_session adds the session, because after that the lookup would find
        // it.
        final boolean is_new = get_session_by_id(_session.session_id) == null;
        final wm_IMSession session = put_session(_session);
        // Runs in this order: welcome message, last line, redraw of the lists, then opening the
        // chat if asked.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                check_and_generate_welcome_msg_for_group(session);
                if (is_new) {
                    // messages may have come before the session did
                    refresh_last_msg(session);
                }
                reload_lists();
                if (_open) {
                    open_chat_session(session, false, null);
                }
            }
        });
    }

    /** The account joined a group (add_to_group). */
    public void added_to_session(final wm_IMSession _session, final boolean _new_add, final boolean _open, final wm_Async_CompleteBlock _block) {
        // put_session runs on the caller's thread, so the session is in the lists before the block
        // and the queued steps run.
        final wm_IMSession session = put_session(_session);
        if (_new_add) {
            session.newly_added = true;
        }
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                // The newly_added mark is stored only when it is set; an existing mark is not
                // cleared here.
                if (_new_add) {
                    wm_MailStore.shared_store().save_im_session_newly_added(session.session_id, wm_IMAccount.shared_account().uuid, true);
                }
                check_and_generate_welcome_msg_for_group(session);
                refresh_last_msg(session);
                reload_lists();
                if (_open) {
                    // Tab 1 is the groups tab, which switch_to_tab shows before the chat is
                    // opened.
                    switch_to_tab(1);
                    open_chat_session(session, false, null);
                }
                // Runs on the immgr queue after the redraw was posted, so the lists may not be
                // drawn yet when it runs.
                if (_block != null) {
                    _block.Async_CompleteBlock();
                }
            }
        });
    }

    /**
     * A group with a welcome text shows it once in its chat (a new text shows again). Runs on the
     * caller's thread.
     */
    public void check_and_generate_welcome_msg_for_group(wm_IMSession _session) {
        // Returns early for a one-to-one session and for a group with no welcome text.
        if (_session == null || !_session.group || wm_APICaller.is_empty(_session.welcome_msg)) {
            return;
        }
        // Not posted to a queue: callers that want it off the main thread call it from the immgr
        // queue.
        wm_IMMessage_Introduction msg = new wm_IMMessage_Introduction(_session.welcome_msg, this);
        msg.session_id = _session.session_id;
        // The id is made from the session id and the md5 of the text. Example: session g1 with the
        // text Hi gets "welcome_g1_" followed by the md5 of Hi. The same text gives the same id,
        // so the store takes it only once; a changed text gives a new id.
        msg.msg_id = "welcome_" + _session.session_id + "_" + wm_APICaller.md5(_session.welcome_msg);
        msg.date = new Date();
        // The message is shown only when save() reports a new row, so calling this again with the
        // same text adds nothing to the open chat.
        if (msg.save()) {
            insert_msg_to_current_session(_session.session_id, msg);
        }
    }

    /**
     * Removes a session here; unless _local_only the server hides it for the account too (a quit
     * group, or a session the server no longer has, is only removed here).
     */
    public void remove_session(final String _session_id, final boolean _local_only) {
        // A null id is ignored.
        if (_session_id == null) {
            return;
        }
        synchronized (m_lock) {
            // Both lists are scanned from the end, so removing an entry by index does not skip the
            // next one. Every entry with the id is removed.
            for (ArrayList<wm_IMSession> list : new ArrayList[]{m_sessions, m_group_sessions}) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (_session_id.equals(list.get(i).session_id)) {
                        list.remove(i);
                    }
                }
            }
        }
        // The server request is sent at once from the caller's thread. The store removal is posted
        // to the queue and is given _local_only.
        if (!_local_only) {
            wm_APICaller.shared_caller().remove_session(_session_id);
        }
        final String uuid = wm_IMAccount.shared_account().uuid;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().remove_im_session(_session_id, uuid, _local_only);
            }
        });
        // If the chat screen shows this session, it is told the session is gone. Then the home
        // list is drawn again.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_chat_activity != null && _session_id.equals(opened_session_id)) {
                    m_chat_activity.session_removed();
                }
                if (m_main_activity != null) {
                    m_main_activity.reload_data();
                }
            }
        });
    }

    /** A user the server no longer has leaves the groups' member lists. */
    public void remove_user_uuid(String _uuid) {
        // A null uuid is ignored.
        if (_uuid == null) {
            return;
        }
        // Only groups are scanned; one-to-one sessions keep their members.
        for (final wm_IMSession s : get_all_group_sessions()) {
            if (s.members != null && s.members.contains(_uuid)) {
                s.remove_member(_uuid);
                if (s.admins != null) {
                    s.remove_admin(_uuid);
                }
                // Each changed group gets its own queued write of members and admins. The loop
                // variable is final, so each task writes its own session.
                wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                    @Override
                    public void run() {
                        wm_MailStore.shared_store().save_im_session(s.session_id, s.members, null);
                        wm_MailStore.shared_store().save_im_session(s.session_id, s.admins);
                    }
                });
                session_changed(s.session_id);
            }
        }
    }

    /**
     * For a session not known yet, the state waits in m_pending_mute. Nothing is stored and
     * nothing is redrawn until put_session adds the session.
     */
    public void set_session_mute(final String _session_id, final boolean _mute) {
        wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            synchronized (m_lock) {
                m_pending_mute.put(_session_id, _mute);
            }
            return;
        }
        s.mute = _mute;
        final String uuid = wm_IMAccount.shared_account().uuid;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_mute(_session_id, uuid, _mute);
            }
        });
        session_changed(_session_id);
    }

    /**
     * Works like set_session_mute. It also calls resort, because pinning changes where the session
     * sits in the list.
     */
    public void set_session_ontop(final String _session_id, final boolean _on_top) {
        wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            synchronized (m_lock) {
                m_pending_ontop.put(_session_id, _on_top);
            }
            return;
        }
        s.on_top = _on_top;
        resort();
        final String uuid = wm_IMAccount.shared_account().uuid;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_ontop(_session_id, uuid, _on_top);
            }
        });
        session_changed(_session_id);
    }

    /** A null title only tells that the session changed (its members did). */
    public void update_session_title(final String _session_id, final String _title) {
        // Unknown sessions are ignored.
        wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            return;
        }
        // An empty title leaves the kept title as it is, but the screens are still redrawn. The
        // doc comment above relies on this when it speaks of member changes.
        if (!wm_APICaller.is_empty(_title)) {
            s.title = _title;
            wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                @Override
                public void run() {
                    wm_MailStore.shared_store().save_im_session_title(_session_id, _title);
                }
            });
        }
        session_changed(_session_id);
    }

    public void update_session_avatar(final String _session_id, final byte[] _data) {
        final wm_IMSession s = get_session_by_id(_session_id);
        // Nothing here writes the picture to the store; set_picture_data is given the bytes and
        // null.
        if (s == null || _data == null) {
            return;
        }
        s.set_picture_data(_data, null);
        session_changed(_session_id);
    }

    /** A null admin list leaves the admins as they are. */
    public void update_session_members(final String _session_id, final ArrayList<String> _members, final ArrayList<String> _admins) {
        // A null member list is ignored, but a null admin list only leaves the admins as they are.
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s == null || _members == null) {
            return;
        }
        // The caller's lists are copied before they are handed to the session, so later changes by
        // the caller do not reach it.
        s.members_from_array(new ArrayList<>(_members), true);
        if (_admins != null) {
            s.admins_from_array(new ArrayList<>(_admins));
        }
        // A snapshot of the members is taken for the queued write, so later changes on other
        // threads do not change what gets stored.
        final ArrayList<String> members = new ArrayList<>(s.members);
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session(_session_id, members, null);
                if (_admins != null) {
                    wm_MailStore.shared_store().save_im_session(_session_id, _admins);
                }
            }
        });
        session_changed(_session_id);
    }

    public void update_session_welcome_msg(final String _session_id, final String _welcome_msg) {
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            return;
        }
        // An empty text becomes null in memory, while the store gets the caller's text through
        // proc_null_string. The regenerated welcome message then returns early for null.
        s.welcome_msg = wm_APICaller.is_empty(_welcome_msg) ? null : _welcome_msg;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                // Runs after the store write, so a new text is saved first and then shown in the
                // chat once.
                wm_MailStore.shared_store().save_im_session_welcome_msg(_session_id, wm_MailStore.proc_null_string(_welcome_msg));
                check_and_generate_welcome_msg_for_group(s);
            }
        });
        session_changed(_session_id);
    }

    public void update_session_verification(final String _session_id, final String _verification) {
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            return;
        }
        // Empty becomes null, as for the welcome text. The screens are not redrawn for a
        // verification change.
        s.verification = wm_APICaller.is_empty(_verification) ? null : _verification;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_verification(_session_id, wm_MailStore.proc_null_string(_verification));
            }
        });
    }

    public void update_session_share_link(final String _session_id, final String _share_link) {
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            return;
        }
        // Stored as given, null included; unlike put_session, null is not skipped here.
        s.share_link = _share_link;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_share_link(_session_id, _share_link);
            }
        });
    }

    /** The session's picture (or members' names) changed: its row and open chat are drawn again. */
    public void reload_session_list_for(wm_IMSession _session) {
        if (_session != null) {
            session_changed(_session.session_id);
        }
    }

    /** The user saw the session. */
    public void zero_unread(final String _session_id) {
        // The count and the at-me mark are cleared in memory only for a known session. The store
        // is cleared for the id either way.
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s != null) {
            s.unread_count = 0;
            s.at_me = false;
        }
        // The lists are redrawn from the queue after the store write, so the badge counts come
        // from the cleared rows.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().zero_im_session_unread(_session_id);
                reload_lists();
            }
        });
    }

    /** A message made elsewhere (and stored there) for a session: shown if its chat is open. */
    public void insert_msg_to_current_session(final String _session_id, final wm_IMMessage _msg) {
        // Whether the chat is open is checked on the main queue, at the moment the task runs, not
        // at the moment of the call.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_chat_activity != null && _session_id != null && _session_id.equals(opened_session_id)) {
                    m_chat_activity.add_message(_msg);
                }
            }
        });
    }

    /**
     * The chat screen is told only when it shows this session. The home list is redrawn in every
     * case.
     */
    private void session_changed(final String _session_id) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_chat_activity != null && _session_id != null && _session_id.equals(opened_session_id)) {
                    m_chat_activity.session_changed();
                }
                if (m_main_activity != null) {
                    m_main_activity.reload_data();
                }
            }
        });
    }

    /**
     * Redraws the home list and updates the unread badges with false; friends_changed updates them
     * with true.
     */
    private void reload_lists() {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null) {
                    m_main_activity.reload_data();
                    m_main_activity.unread_counts_update(false);
                }
            }
        });
    }

    // ------------------------------------------------------------------ new sessions

    private wm_IMSession session_from_reply(String _session_id, boolean _group, ArrayList<String> _members, ArrayList<String> _admins,
                                            String _title, String _creator, int _type, String _welcome_msg, String _verification,
                                            String _share_url) {
        // Builds a session object from the server's reply fields for put_session. Missing members
        // become an empty list and a missing title becomes "". last_date is now, so a new session
        // sorts to the top of its pin group.
        wm_IMSession s = new wm_IMSession();
        s.session_id = _session_id;
        s.group = _group;
        s.type = _type;
        s.creator = _creator;
        s.members_from_array(_members != null ? new ArrayList<>(_members) : new ArrayList<String>(), true);
        if (_admins != null) {
            s.admins_from_array(_admins);
        }
        s.title = _title != null ? _title : "";
        s.title_for_non_group();
        s.welcome_msg = _welcome_msg;
        s.verification = _verification;
        s.share_link = _share_url;
        s.last_date = new Date();
        return s;
    }

    /**
     * Example: own name Ann and other name Bob give "Ann||Bob". Missing names become empty, as in
     * "||Bob".
     */
    private String one_to_one_title(String _other_name) {
        String me = wm_IMAccount.shared_account().get_name();
        return (me != null ? me : "") + "||" + (_other_name != null ? _other_name : "");
    }

    /**
     * Searches the friends' chats, then the strangers' ones. A match needs exactly two members, so
     * a chat that also holds others is not reused. The first match in list order wins.
     */
    private wm_IMSession find_one_to_one(String _member) {
        for (wm_IMSession s : get_all_sessions(false)) {
            if (_member.equals(s.another_one_uuid_of_non_group()) && s.members.size() == 2) {
                return s;
            }
        }
        for (wm_IMSession s : get_all_sessions(true)) {
            if (_member.equals(s.another_one_uuid_of_non_group()) && s.members.size() == 2) {
                return s;
            }
        }
        return null;
    }

    /**
     * Tab 0 is the chats tab.
     */
    private void new_session_done(wm_IMSession _session, boolean _switch_to_chats, boolean _open) {
        if (_switch_to_chats) {
            switch_to_tab(0);
        }
        if (_open) {
            open_chat_session(_session, false, null);
        }
    }

    /**
     * A one-to-one chat with a user: the one kept here, else one the server makes (or gives back).
     * _switch_to_chats shows the chats tab, _open opens the chat.
     */
    public void new_session_from_uuid(final String _uuid, final boolean _switch_to_chats, final boolean _open, final wm_NewSession_CompleteBlock _block) {
        // Without a target uuid, or while logged out, the block gets a failure and nothing is
        // asked of the server.
        final String me = wm_IMAccount.shared_account().uuid;
        if (_uuid == null || me == null) {
            if (_block != null) {
                _block.NewSession_CompleteBlock(false, false, false, null, false, 0, null, null, null);
            }
            return;
        }
        // A chat with oneself skips the kept-chat lookup and goes to the server each time.
        if (!_uuid.equals(me)) {
            wm_IMSession exists = find_one_to_one(_uuid);
            if (exists != null) {
                if (_block != null) {
                    // A kept chat is reported with new_add false, and no share link or server
                    // message.
                    _block.NewSession_CompleteBlock(true, false, false, exists.session_id, false, exists.type, null, null, null);
                }
                new_session_done(exists, _switch_to_chats, _open);
                return;
            }
        }
        // Own uuid first, then the other member's.
        ArrayList<String> members = new ArrayList<>();
        members.add(me);
        members.add(_uuid);
        new_one_to_one(members, one_to_one_title(wm_Contacts.shared_contacts().get_uuid_display_name(_uuid)), _switch_to_chats, _open, _block);
    }

    private void new_one_to_one(ArrayList<String> _members, String _title, final boolean _switch_to_chats, final boolean _open, final wm_NewSession_CompleteBlock _block) {
        // The session is kept and the lists are redrawn only when the reply succeeded and holds an
        // id.
        wm_APICaller.shared_caller().new_im_session(null, false, _title, _members, null, null, null, 0, new wm_APICaller.wm_APICaller_NewIMSession_CompleteBlock() {
            @Override
            public void NewIMSession_CompleteBlock(boolean succ, boolean full, boolean empty, String session_id, ArrayList<String> members,
                                                   ArrayList<String> admins, String title, String creator, boolean new_add, int type,
                                                   String welcome_msg, String verification, String share_url, String sys_msg, ArrayList<String> send_sms) {
                wm_IMSession session = null;
                if (succ && !wm_APICaller.is_empty(session_id)) {
                    session = put_session(session_from_reply(session_id, false, members, admins, title, creator, type, welcome_msg, verification, share_url));
                    reload_lists();
                }
                // The block runs before the chat opens, with succ true only when a session was
                // kept.
                if (_block != null) {
                    _block.NewSession_CompleteBlock(session != null, full, empty, session_id, new_add, type, share_url, sys_msg, send_sms);
                }
                if (session != null) {
                    new_session_done(session, _switch_to_chats, _open);
                }
            }
        });
    }

    /**
     * A chat with an email address: with the user who has it, else with the address itself (the
     * server keeps it as an "email|" member). _name names the address when no user has it. The chat
     * opens.
     */
    public void new_session_from_addr(final String _addr, final boolean _switch_to_chats, final String _name, final wm_NewSession_CompleteBlock _block) {
        // Three outcomes. A failed lookup gives the block a failure. A found user goes through
        // new_session_from_uuid with opening on. Otherwise the chat is made with the address as a
        // member.
        wm_APICaller.shared_caller().get_uuid_by_addr(_addr, new wm_APICaller.wm_APICaller_GetUUID_CompletedBlock() {
            @Override
            public void GetUUID_CompletedBlock(String addr, String uuid, String uid, String name, boolean succ) {
                if (!succ) {
                    if (_block != null) {
                        _block.NewSession_CompleteBlock(false, false, false, null, false, 0, null, null, null);
                    }
                } else if (uuid != null) {
                    new_session_from_uuid(uuid, _switch_to_chats, true, _block);
                } else {
                    ArrayList<String> members = new ArrayList<>();
                    members.add(wm_IMAccount.shared_account().uuid);
                    members.add("email|" + _addr);
                    new_one_to_one(members, one_to_one_title(_name != null ? _name : _addr), _switch_to_chats, true, _block);
                }
            }
        });
    }

    /** A new group with the given members (uuids, "email|" or "phone|" ones). */
    public void new_session_from_many(ArrayList<String> _members, String _title, final byte[] _avatar, String _welcome_msg,
                                      String _verification, int _type, final wm_NewSession_CompleteBlock _block) {
        // Unlike the one-to-one paths, this neither switches tab nor opens the chat.
        wm_APICaller.shared_caller().new_im_session(null, true, _title, _members, _avatar, _welcome_msg, _verification, _type,
                new wm_APICaller.wm_APICaller_NewIMSession_CompleteBlock() {
            @Override
            public void NewIMSession_CompleteBlock(boolean succ, boolean full, boolean empty, String session_id, ArrayList<String> members,
                                                   ArrayList<String> admins, String title, String creator, boolean new_add, int type,
                                                   String welcome_msg, String verification, String share_url, String sys_msg, ArrayList<String> send_sms) {
                boolean ok = succ && !wm_APICaller.is_empty(session_id);
                if (ok) {
                    final wm_IMSession session = put_session(session_from_reply(session_id, true, members, admins, title, creator, type,
                            welcome_msg, verification, share_url));
                    // The picture and the welcome message are set on the queue after put_session.
                    // The block below does not wait for them.
                    wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                        @Override
                        public void run() {
                            if (_avatar != null) {
                                session.set_picture_data(_avatar, null);
                            }
                            check_and_generate_welcome_msg_for_group(session);
                            reload_lists();
                        }
                    });
                }
                // Called on the API callback's thread, with ok as succ. The other values are
                // passed on from the reply even on failure.
                if (_block != null) {
                    _block.NewSession_CompleteBlock(ok, full, empty, session_id, new_add, type, share_url, sys_msg, send_sms);
                }
            }
        });
    }

    /** The support chat a new account gets, with the support's welcome text as its first message. */
    public void new_session_from_support(final String _uuid, final String _welcome_msg) {
        // The chat is neither shown nor opened. The welcome text is added only when the chat came
        // back and there is a text.
        new_session_from_uuid(_uuid, false, false, new wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, final String session_id, boolean new_add, int type,
                                                 String share_url, String sys_msg, ArrayList<String> send_sms) {
                if (succ && !wm_APICaller.is_empty(_welcome_msg)) {
                    wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                        @Override
                        public void run() {
                            // The id is "support_welcome_" followed by the session id, so a
                            // repeated call gives the same id, and got_message drops the
                            // duplicate.
                            wm_IMMessage_Text msg = new wm_IMMessage_Text(_welcome_msg, "support_welcome_" + session_id, session_id, _uuid,
                                    wm_Contacts.shared_contacts().get_uuid_display_name(_uuid), new Date(), null, null, wm_IMMgr.this);
                            got_message(msg, null, false, true);
                        }
                    });
                }
            }
        });
    }

    // ------------------------------------------------------------------ opening

    private Context top_context() {
        // The chat screen comes first, then the home screen, then the application context; screens
        // that are finishing are skipped.
        if (m_chat_activity != null && !m_chat_activity.isFinishing()) {
            return m_chat_activity;
        }
        if (m_main_activity != null && !m_main_activity.isFinishing()) {
            return m_main_activity;
        }
        return wm_Application.get_context();
    }

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
     * which is why the flag is added here.
     */
    private void start(Intent _intent) {
        Context ctx = top_context();
        if (!(ctx instanceof Activity)) {
            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(_intent);
    }

    /** Shows a session's chat; the block runs once the chat screen is started. */
    public void open_chat_session(final wm_IMSession _session, final boolean _open_keyboard, final wm_Async_CompleteBlock _block) {
        // A null session is ignored.
        if (_session == null) {
            return;
        }
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                // When the chat screen already shows this session, nothing is started, but the
                // block still runs.
                if (m_chat_activity == null || !_session.session_id.equals(opened_session_id)) {
                    // The session goes to the new screen through static wm_Intent fields instead
                    // of intent extras. opened_session_id is set before the screen registers
                    // itself.
                    wm_Intent.im_session = _session;
                    wm_Intent.open_keyboard = _open_keyboard;
                    opened_session_id = _session.session_id;
                    // The chat is started from the home screen, or else from the application
                    // context, never from an open chat screen.
                    Context ctx = (m_main_activity != null && !m_main_activity.isFinishing()) ? m_main_activity : wm_Application.get_context();
                    Intent it = new Intent(ctx, wm_ChatActivity.class);
                    if (!(ctx instanceof Activity)) {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    ctx.startActivity(it);
                }
                // Runs right after startActivity, before the new screen has shown anything.
                if (_block != null) {
                    _block.Async_CompleteBlock();
                }
            }
        });
    }

    /**
     * Opens a session by id; one not known here is asked of the server first. A session named in a
     * system message (_from_system_msg) shows its own tab, and is left alone when already shown.
     */
    @Override
    public void open_session(String _session_id, boolean _from_system_msg) {
        // A null id is ignored.
        if (_session_id == null) {
            return;
        }
        wm_IMSession s = get_session_by_id(_session_id);
        if (s != null) {
            if (_from_system_msg) {
                // A system message that names the chat already on screen does nothing.
                if (is_opened(_session_id)) {
                    return;
                }
                switch_to_tab(s.group ? 1 : 0);
            }
            open_chat_session(s, false, null);
        } else {
            // For an unknown session the server is asked first.
            wm_APICaller.shared_caller().get_im_session(_session_id, new wm_APICaller.wm_APICaller_GetIMSession_CompleteBlock() {
                @Override
                public void GetIMSession_CompleteBlock(wm_IMSession session) {
                    // Opened only when the account's own uuid is among the members, through
                    // new_session_got with opening on.
                    if (session.members != null && session.members.contains(wm_IMAccount.shared_account().uuid)) {
                        new_session_got(session, true);
                    }
                }
            });
        }
    }

    /** A notification (or an "s" command) names a session: its tab, then its chat. */
    public void proc_notification_touch(String _session_id) {
        // The tab is switched here for a known session. open_session is then called with false, so
        // it opens the chat even when it is already on screen.
        wm_IMSession s = get_session_by_id(_session_id);
        if (s != null) {
            switch_to_tab(s.group ? 1 : 0);
        }
        // An unknown session is fetched and opened by open_session without a tab switch.
        open_session(_session_id, false);
    }

    /** The first screen for a group's link: the share screen with its link. */
    public void share_new_group(String _session_id, String _share_url) {
        // Without a link the private path asks the server for one.
        if (wm_APICaller.is_empty(_share_url)) {
            share_new_private_group(_session_id);
            return;
        }
        show_share(_session_id, _share_url, false);
    }

    /** A private group's link is asked for (get_group_qr) and then offered for sharing. */
    public void share_new_private_group(final String _session_id) {
        // The QR image bytes are not used here; only the url is passed on.
        wm_APICaller.shared_caller().get_group_qr(_session_id, new wm_APICaller.wm_APICaller_GetGroupQR_CompleteBlock() {
            @Override
            public void GetGroupQR_CompleteBlock(boolean succ, byte[] file_data, final String url) {
                if (succ && !wm_APICaller.is_empty(url)) {
                    wm_IMSession s = get_session_by_id(_session_id);
                    // Treated as private when the session is unknown here or its type is 1.
                    show_share(_session_id, url, s == null || s.type == 1);
                } else {
                    toast(R.string.general_err);
                }
            }
        });
    }

    /**
     * Opens the share screen for a session's link on the main queue.
     */
    private void show_share(final String _session_id, final String _url, final boolean _private) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                wm_IMSession s = get_session_by_id(_session_id);
                Intent it = new Intent(top_context(), wm_ShareActivity.class);
                Bundle bundle = new Bundle();
                // for_group and for_private_group are always opposites. The session id goes in
                // under the key "uuid", and the title is read at the time the screen is shown.
                bundle.putBoolean("for_group", !_private);
                bundle.putBoolean("for_private_group", _private);
                bundle.putBoolean("is_self", false);
                bundle.putBoolean("is_qr", false);
                bundle.putString("name", s != null ? s.title : "");
                bundle.putString("share_link", _url);
                bundle.putString("uuid", _session_id);
                it.putExtras(bundle);
                start(it);
            }
        });
    }

    // ------------------------------------------------------------------ discover

    public void sync_discover_groups(final wm_IMMgr_CompleteBlock _block) {
        // Asks the server for the discover list. A null list leaves discover_groups as it was, and
        // the block gets false.
        wm_APICaller.shared_caller().discover_groups(new wm_APICaller.wm_APICaller_GetIMSimpleSessions_CompleteBlock() {
            @Override
            public void GetIMSimpleSessions_CompleteBlock(ArrayList<wm_IMSimpGroupSession> sessions) {
                if (sessions != null) {
                    got_discover_groups(sessions);
                }
                if (_block != null) {
                    _block.IMMgr_CompleteBlock(sessions != null);
                }
            }
        });
    }

    /**
     * The discover list: each group shows its stored picture (or its letter picture); a picture
     * that is missing or older than the server's is fetched (get_session_pic) for the next showing.
     */
    public void got_discover_groups(ArrayList<wm_IMSimpGroupSession> _sessions) {
        // Each group has two stored pictures: "session_pic_<id>" for the full one and the same
        // name with "_r" for the list picture. The list picture is shown; without it, a picture
        // made from the title is shown.
        for (wm_IMSimpGroupSession s : _sessions) {
            byte[] data = wm_FileStore.shared_store().get_doc_data("session_pic_" + s.session_id);
            byte[] list_data = wm_FileStore.shared_store().get_doc_data("session_pic_" + s.session_id + "_r");
            s.picture = list_data != null ? wm_ImageUtils.image_from_data(list_data) : null;
            if (s.picture == null) {
                s.picture = s.picture_by_title();
            }
            // The server's md5 is compared with the full stored picture. A missing picture or a
            // different md5 starts get_im_session_pic. The fetched picture is not put on this
            // list, so it shows on the next call.
            if (s.pic_md5 != null && (data == null || !s.pic_md5.equals(wm_APICaller.md5_data(data)))) {
                wm_APICaller.shared_caller().get_im_session_pic(s.session_id);
            }
        }
        // The list is replaced before the event is posted, so listeners read the new one.
        discover_groups = _sessions;
        EventBus.getDefault().post(new wm_GroupDiscoverEvent(true));
    }

    // ------------------------------------------------------------------ sync

    /**
     * Sessions, profile, friends, blocks, mute and pin state (active_sync), then the messages missed
     * meanwhile (get_messages_v2). One run at a time; a call during a run asks for one more.
     */
    private void fetch_offline() {
        // Nothing is fetched while logged out.
        String uuid = wm_IMAccount.shared_account().uuid;
        if (wm_APICaller.is_empty(uuid)) {
            return;
        }
        synchronized (m_lock) {
            // a run for another account (it logged out meanwhile) does not hold this one up
            if (m_fetching && uuid.equals(m_fetching_uuid)) {
                m_fetch_again = true;
                return;
            }
            // The pass is marked as started for this account, and an earlier request for one more
            // pass is cleared, because this pass covers it.
            m_fetching = true;
            m_fetching_uuid = uuid;
            m_fetch_again = false;
        }
        // The group ids sent to active_sync come from the lists of the current account.
        load_sessions(false);
        // The list type is ArrayList of Object because that is what active_sync takes.
        ArrayList<Object> group_ids = new ArrayList<>();
        for (wm_IMSession s : get_all_group_sessions()) {
            group_ids.add(s.session_id);
        }
        wm_APICaller.shared_caller().active_sync(group_ids, new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(boolean succ) {
                // sessions got meanwhile are stored on the immgr queue: the message fetch follows them
                wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                    @Override
                    public void run() {
                        reload_lists();
                        // If get_messages throws, fetch_done still clears m_fetching, so later
                        // calls are not blocked forever; the exception is then thrown on.
                        try {
                            get_messages();
                        } catch (RuntimeException e) {
                            fetch_done();
                            throw e;
                        }
                    }
                });
            }
        }, new wm_APICaller.wm_APICaller_SyncSessionBlock() {
            // Called once per session the server reports as changed during active_sync.
            @Override
            public void SyncSessionBlock(String session_id, ArrayList<String> members, ArrayList<String> admins, String title,
                                         String pic_md5, String creator, String welcome_msg) {
                sync_session(session_id, members, admins, title, pic_md5, creator, welcome_msg);
            }
        });
    }

    /**
     * Applies one session's changed facts from active_sync: unknown sessions are skipped and null
     * fields are left as they are.
     */
    private void sync_session(final String _session_id, ArrayList<String> _members, ArrayList<String> _admins, String _title,
                              String _pic_md5, String _creator, String _welcome_msg) {
        final wm_IMSession s = get_session_by_id(_session_id);
        if (s == null) {
            return;
        }
        // Lists are copied before they are handed to the session, as in update_session_members.
        if (_members != null) {
            s.members_from_array(new ArrayList<>(_members), true);
        }
        if (_admins != null) {
            s.admins_from_array(new ArrayList<>(_admins));
        }
        if (_title != null) {
            s.title = _title;
        }
        if (_creator != null) {
            s.creator = _creator;
        }
        if (_welcome_msg != null) {
            s.welcome_msg = _welcome_msg;
        }
        // A new picture is fetched only when the server's md5 differs from the kept one. A null
        // picture_md5 counts as different.
        if (_pic_md5 != null && !_pic_md5.equals(s.picture_md5)) {
            wm_APICaller.shared_caller().get_im_session_pic(_session_id);
        }
        // Members and title are snapshotted for the queued write. Creator, admins and welcome text
        // are read from the session when the task runs.
        final ArrayList<String> members = new ArrayList<>(s.members);
        final String title = s.title;
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session(_session_id, members, title);
                wm_MailStore.shared_store().save_im_session(_session_id, s.creator, s.admins);
                wm_MailStore.shared_store().save_im_session_welcome_msg(_session_id, wm_MailStore.proc_null_string(s.welcome_msg));
                check_and_generate_welcome_msg_for_group(s);
            }
        });
        session_changed(_session_id);
    }

    @SuppressWarnings("unchecked")
    private void get_messages() {
        String uuid = wm_IMAccount.shared_account().uuid;
        if (wm_APICaller.is_empty(uuid)) {
            fetch_done();
            return;
        }
        ArrayList<Map<String, String>> sessions = new ArrayList<>();
        // With these flags the store rows come back as string maps to send to the server, not as
        // wm_IMSession objects as in load_sessions.
        for (Object o : wm_MailStore.shared_store().load_im_sessions(false, uuid, false, false, false, true)) {
            sessions.add((Map<String, String>) o);
        }
        ArrayList<Map<String, String>> group_sessions = new ArrayList<>();
        for (Object o : wm_MailStore.shared_store().load_im_sessions(true, uuid, false, false, false, true)) {
            group_sessions.add((Map<String, String>) o);
        }
        // With no sessions there is nothing to ask for, and the pass ends here.
        if (sessions.isEmpty() && group_sessions.isEmpty()) {
            fetch_done();
            return;
        }
        wm_APICaller.shared_caller().get_messages(sessions, group_sessions, new wm_APICaller.wm_APICaller_GetMessages_CompleteBlock() {
            @Override
            public void GetMessages_CompleteBlock(boolean succ, Date timestamp, final ArrayList<Object> messages) {
                // The items are handled on the immgr queue, one after another, in the order the
                // server sent them.
                wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean got = false;
                            if (messages != null) {
                                for (Object o : messages) {
                                    // Items that are not JSON objects are skipped. Each item is
                                    // handled with _live false, so got_message neither redraws nor
                                    // adds to the chat per message.
                                    if (o instanceof JSONObject && proc_offline_item((JSONObject) o)) {
                                        got = true;
                                    }
                                }
                            }
                            // One chat reload and one list redraw for the whole batch, and only
                            // when at least one item was new.
                            if (got) {
                                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (m_chat_activity != null) {
                                            m_chat_activity.reload_messages();
                                        }
                                    }
                                });
                                reload_lists();
                            }
                        } finally {
                            // In finally, so the pass ends even when an item throws.
                            fetch_done();
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears m_fetching under the lock, then starts the extra pass outside it. Example: call A
     * starts a pass, call B arrives meanwhile and sets the flag, and A's end runs fetch_offline
     * once more, which clears the flag again.
     */
    private void fetch_done() {
        boolean again;
        synchronized (m_lock) {
            m_fetching = false;
            again = m_fetch_again;
        }
        if (again) {
            fetch_offline();
        }
    }

    /**
     * JSON null, a missing key and an empty string all become null. Example: {"from": null} and {}
     * both give null for "from".
     */
    private static String opt(JSONObject _o, String _key) {
        if (_o.isNull(_key)) {
            return null;
        }
        String s = _o.optString(_key, null);
        return wm_APICaller.is_empty(s) ? null : s;
    }

    /** One get_messages_v2 item, handled as the XMPP message it mirrors. True when it was new. */
    private boolean proc_offline_item(JSONObject _item) {
        // An item without an id or a session id is dropped.
        String msg_id = opt(_item, "id");
        String session_id = opt(_item, "session_id");
        if (msg_id == null || session_id == null) {
            return false;
        }
        String from = opt(_item, "from");
        // get_guid() is the caller of equals, so a missing resource just gives false. The item
        // counts as sent from this device when it names this device's guid.
        boolean sent_on_this = wm_Tracking.get_guid().equals(opt(_item, "resource"));
        String msg_type = opt(_item, "msg_type");
        // The body is read without opt, so an empty body stays "" instead of becoming null.
        String body = _item.isNull("body") ? null : _item.optString("body", null);
        Date date = wm_MailStore.dateOf(opt(_item, "timestamp"));
        String data = opt(_item, "data");
        String data_key = opt(_item, "data_key");
        String data_type = opt(_item, "data_type");
        // With no msg_type, an item that has a data_type counts as data, and any other item counts
        // as text.
        if (msg_type == null) {
            msg_type = data_type == null ? "text" : "data";
        }
        if ("text".equals(msg_type)) {
            String at_uuids = opt(_item, "at_uuids");
            String me = wm_IMAccount.shared_account().uuid;
            // A plain substring test on the at_uuids text: the account counts as named when its
            // uuid appears anywhere in it.
            boolean at_me = at_uuids != null && me != null && at_uuids.contains(me);
            return proc_text(body, msg_id, from, session_id, opt(_item, "sender_name"), opt(_item, "sender_avatar"), date,
                    sent_on_this, at_me, opt(_item, "at_session"), false);
        } else if ("data".equals(msg_type)) {
            byte[] bytes = null;
            if (data != null) {
                try {
                    // Flag 0 is Base64.DEFAULT. Data that cannot be decoded leaves bytes null, and
                    // the message is still handled.
                    bytes = Base64.decode(data.getBytes(), 0);
                } catch (Exception e) {
                }
            }
            return proc_data(bytes, data_type, data_key, body, msg_id, from, session_id, opt(_item, "sender_name"),
                    opt(_item, "sender_avatar"), date, false);
        } else if ("system".equals(msg_type)) {
            // An old-style "system" item carries its system type in the body, and data and
            // data_key serve as its two values.
            return proc_system(body, wm_MailStore.intOf(body), data, data_key, msg_id, session_id, date, false);
        } else if ("system_v2".equals(msg_type)) {
            // "system_v2" carries the type and both values in fields of their own.
            return proc_system(body, wm_MailStore.intOf(opt(_item, "sysmsg_type")), opt(_item, "value1"), opt(_item, "value2"),
                    msg_id, session_id, date, false);
        }
        // Any other msg_type counts as not new.
        return false;
    }

    // ------------------------------------------------------------------ receiving

    private String get_string(int _res) {
        return wm_Application.get_context().getResources().getString(_res);
    }

    /** The line a session row shows for a message. */
    private String summary_of(wm_IMMessage _msg, wm_IMSession _session) {
        // Pictures and voices show a fixed word. Text and system messages show their own text, and
        // other types show the unknown-message word.
        String s;
        if ("image".equals(_msg.type)) {
            s = get_string(R.string.msg_image);
        } else if ("voice".equals(_msg.type)) {
            s = get_string(R.string.msg_voice);
        } else if ("text".equals(_msg.type) || _msg.type.startsWith("system")) {
            s = _msg.text_content != null ? _msg.text_content : "";
        } else {
            s = get_string(R.string.unknown_msg);
        }
        // In a group, a message from someone else gets its sender's name in front. Example: Bob's
        // "Hello" shows as "Bob: Hello". Own, system-sender and system-type messages and messages
        // without a sender name get no prefix.
        if (_session != null && _session.group && !_msg.sent && !SYSTEM_UUID.equals(_msg.sender_uuid)
                && !wm_APICaller.is_empty(_msg.sender_name) && !_msg.type.startsWith("system")) {
            s = _msg.sender_name + ": " + s;
        }
        return s;
    }

    /**
     * True only while a chat screen is registered and shows this session.
     */
    private boolean is_opened(String _session_id) {
        return m_chat_activity != null && _session_id != null && _session_id.equals(opened_session_id);
    }

    /**
     * Stores a received message (the store drops one it has, by id), brings its session up to date
     * and shows it. On the immgr queue. True when the message was new.
     */
    private boolean got_message(final wm_IMMessage _msg, byte[] _data, boolean _at_me, boolean _live) {
        // Looks the session up before saving, because the block check needs to know whether it is
        // a group.
        wm_IMSession session = get_session_by_id(_msg.session_id);
        // Incoming messages from a blocked sender are dropped in one-to-one chats and in unknown
        // sessions. In groups they are kept, and system messages are never blocked.
        if (!_msg.sent && !SYSTEM_UUID.equals(_msg.sender_uuid) && is_blocked_jid(_msg.sender_uuid) && (session == null || !session.group)) {
            return false;
        }
        String uuid = wm_IMAccount.shared_account().uuid;
        boolean is_new;
        // Media types are saved together with their bytes. Other messages save themselves.
        if (_msg instanceof wm_IMMessage_Image) {
            is_new = wm_MailStore.shared_store().save_im_message_image((wm_IMMessage_Image) _msg, uuid, _data);
        } else if (_msg instanceof wm_IMMessage_Voice) {
            is_new = wm_MailStore.shared_store().save_im_message_voice((wm_IMMessage_Voice) _msg, uuid, _data);
        } else if (_msg instanceof wm_IMMessage_Unknown) {
            is_new = wm_MailStore.shared_store().save_im_message_unknown((wm_IMMessage_Unknown) _msg, uuid, _data);
        } else {
            is_new = _msg.save();
        }
        // A duplicate stops here, so it changes no counts and shows nothing.
        if (!is_new) {
            return false;
        }

        // A sender not among the contacts is fetched from the server, so names and pictures can
        // show later.
        if (_msg.sender_uuid != null && !_msg.sent && !SYSTEM_UUID.equals(_msg.sender_uuid)
                && !wm_Contacts.shared_contacts().is_exists_uuid(_msg.sender_uuid)) {
            ArrayList<String> users = new ArrayList<>();
            users.add(_msg.sender_uuid);
            wm_APICaller.shared_caller().get_users(users, null);
        }

        if (session == null) {
            // a session not known here yet (or removed here): the server tells what it is
            wm_APICaller.shared_caller().get_im_session(_msg.session_id, new wm_APICaller.wm_APICaller_GetIMSession_CompleteBlock() {
                @Override
                public void GetIMSession_CompleteBlock(wm_IMSession session) {
                    new_session_got(session, false);
                }
            });
            // The message counts as new. Counts and the last line follow once new_session_got has
            // stored the session and read its last message.
            return true;
        }

        boolean opened = is_opened(_msg.session_id);
        // The unread count grows only for others' messages while their chat is not on screen. The
        // at-me mark is never cleared here, only set.
        if (!_msg.sent && !opened) {
            session.unread_count++;
            if (_at_me) {
                session.at_me = true;
            }
        }
        // A message of one's own means sending works again, so a failed mark on the session is
        // cleared.
        if (_msg.sent) {
            session.send_failed = false;
        }
        session.last_msg = summary_of(_msg, session);
        // A message without a date counts as now. An equal date still moves last_date, so the
        // newest line wins ties.
        Date date = _msg.date != null ? _msg.date : new Date();
        if (session.last_date == null || !date.before(session.last_date)) {
            session.last_date = date;
        }
        // Saved here on the immgr queue, not posted again.
        wm_MailStore.shared_store().save_im_session_last_date(session.session_id, session.last_date, session.last_msg,
                session.unread_count, true, session.at_me);
        resort();

        // Live messages are shown at once. An offline batch is redrawn once by get_messages
        // instead.
        if (_live) {
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    if (is_opened(_msg.session_id)) {
                        m_chat_activity.add_message(_msg);
                    }
                }
            });
            reload_lists();
        }
        return true;
    }

    /**
     * Updates a contact's picture when the sender's md5 differs from the kept one; own, system and
     * unknown uuids are skipped.
     */
    private void check_sender_avatar(String _uuid, String _avatar_md5) {
        if (_uuid == null || _avatar_md5 == null || SYSTEM_UUID.equals(_uuid) || _uuid.equals(wm_IMAccount.shared_account().uuid)) {
            return;
        }
        // Only known contacts are checked; unknown senders get their data through get_users in
        // got_message.
        if (wm_Contacts.shared_contacts().is_exists_uuid(_uuid)) {
            String stored = wm_Contacts.shared_contacts().get_uuid_picture_md5(_uuid);
            if (stored == null || !stored.equals(_avatar_md5)) {
                wm_APICaller.shared_caller().get_user_avatar(_uuid);
            }
        }
    }

    private boolean proc_text(String _text, String _msg_id, String _from, String _session_id, String _sender_name, String _avatar_md5,
                              Date _date, boolean _sent_on_this, boolean _at_me, String _at_session, boolean _live) {
        ArrayList<String> at_uuids = null;
        // The @-list is rebuilt to hold only the own uuid when the message names this account;
        // otherwise it is null.
        if (_at_me) {
            at_uuids = new ArrayList<>();
            at_uuids.add(wm_IMAccount.shared_account().uuid);
        }
        wm_IMMessage_Text msg = new wm_IMMessage_Text(_text, _msg_id, _session_id, _from, _sender_name, _date, at_uuids, _at_session, this);
        // An own message that comes back through the server is marked 1, the value message_sent
        // gives a success.
        if (msg.sent) {
            msg.send_status = 1;
        }
        check_sender_avatar(_from, _avatar_md5);
        return got_message(msg, null, _at_me, _live);
    }

    private static boolean is_image_type(String _type) {
        if (_type == null) {
            return false;
        }
        String t = _type.toLowerCase();
        return t.equals("image") || t.equals("png") || t.equals("jpg") || t.equals("jpeg") || t.equals("gif");
    }

    private static boolean is_voice_type(String _type) {
        if (_type == null) {
            return false;
        }
        String t = _type.toLowerCase();
        return t.equals("voice") || t.equals("amr") || t.equals("aac") || t.equals("3gp") || t.equals("m4a");
    }

    private boolean proc_data(byte[] _data, String _type, String _key, String _text, String _msg_id, String _from, String _session_id,
                              String _sender_name, String _avatar_md5, Date _date, boolean _live) {
        // Checked for every data message, before its kind is decided.
        check_sender_avatar(_from, _avatar_md5);
        if (is_image_type(_type)) {
            // the message carries a small picture; the full one is downloaded by its key
            wm_IMMessage_Image msg = new wm_IMMessage_Image(_data, _key, _msg_id, _session_id, _from, _sender_name, _date, false, false, this);
            if (msg.sent) {
                msg.send_status = 1;
            }
            boolean r = got_message(msg, _data, false, _live);
            // The full picture is downloaded only for a new message that has a key; a duplicate
            // starts nothing.
            if (r && _key != null) {
                msg.start_download();
            }
            return r;
        } else if (is_voice_type(_type)) {
            // A voice that came with its bytes is stored at once. Otherwise it is downloaded by
            // its key after it has been saved.
            boolean have = _data != null && _data.length > 0;
            // For a voice the text holds its length in seconds, read with intOf.
            wm_IMMessage_Voice msg = new wm_IMMessage_Voice(wm_MailStore.intOf(_text), _key, _msg_id, _session_id, _from, _sender_name,
                    _date, have, false, this);
            if (msg.sent) {
                msg.send_status = 1;
            }
            boolean r = got_message(msg, have ? _data : null, false, _live);
            if (r && !have && _key != null) {
                msg.start_download();
            }
            return r;
        } else {
            // Other kinds keep their type with a "data_" prefix; for example "pdf" becomes
            // "data_pdf", and a missing type gives "data".
            wm_IMMessage_Unknown msg = new wm_IMMessage_Unknown(_type != null ? "data_" + _type : "data", _text, _key, _msg_id, _session_id,
                    _from, _sender_name, _date, this);
            return got_message(msg, _data, false, _live);
        }
    }

    private boolean proc_system(String _text, int _sysmsg_type, String _value1, String _value2, String _msg_id, String _session_id,
                                Date _date, boolean _live) {
        wm_IMMessage msg;
        // Types 11 and 12 get their own classes, which keep both values. Other system messages
        // keep only their text and get the system sender.
        if (_sysmsg_type == 11) {
            msg = new wm_IMMessage_System11(_text, _msg_id, _session_id, _date, _value1, _value2, 1, this);
        } else if (_sysmsg_type == 12) {
            msg = new wm_IMMessage_System12(_text, _msg_id, _session_id, _date, _value1, _value2, this);
        } else {
            msg = new wm_IMMessage_System(_text, this);
            msg.msg_id = _msg_id;
            msg.session_id = _session_id;
            msg.date = _date;
            msg.sender_uuid = SYSTEM_UUID;
        }
        return got_message(msg, null, false, _live);
    }

    // wm_IMAccount_Delegate (called on the XMPP / API threads)

    @Override
    public void text_message_received(final String _text, final String _msg_id, final String _from_jid, final String _session_id,
                                      final String _sender_name, final String _sender_avatar_md5, final Date _msg_date,
                                      final boolean _sent_on_this, final boolean _at_me, final String _at_session) {
        // The same handling as offline items, but live, and moved off the XMPP thread onto the
        // immgr queue.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                proc_text(_text, _msg_id, _from_jid, _session_id, _sender_name, _sender_avatar_md5, _msg_date, _sent_on_this, _at_me, _at_session, true);
            }
        });
    }

    @Override
    public void system_message_received(final String _text, final int _sysmsg_type, final String _value1, final String _value2,
                                        final String _msg_id, String _from_jid, final String _session_id, final Date _msg_date) {
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                proc_system(_text, _sysmsg_type, _value1, _value2, _msg_id, _session_id, _msg_date, true);
            }
        });
    }

    @Override
    public void data_message_received(final byte[] _data, final String _type, final String _key, final String _text, final String _msg_id,
                                      final String _from_jid, final String _session_id, final String _sender_name,
                                      final String _sender_avatar_md5, final Date _msg_date, boolean _sent_on_this) {
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                proc_data(_data, _type, _key, _text, _msg_id, _from_jid, _session_id, _sender_name, _sender_avatar_md5, _msg_date, true);
            }
        });
    }

    @Override
    public void message_sent(final String _msg_id, final String _session_id, Date _msg_date, final boolean _succ) {
        // Success becomes 1 and failure -1. The upload path calls this too when an upload fails.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                set_send_status(_msg_id, _session_id, _succ ? 1 : -1);
            }
        });
    }

    /**
     * Writes a send status to the store, the shown message and its session: 0 is still sending, 1
     * sent, -1 failed.
     */
    private void set_send_status(String _msg_id, String _session_id, int _status) {
        wm_IMMessage msg;
        // Status 0 keeps the entry, because the message is still on its way. A final status takes
        // it out of m_sending.
        synchronized (m_sending) {
            msg = _status == 0 ? m_sending.get(_msg_id) : m_sending.remove(_msg_id);
        }
        // The store is written even when the message object is no longer held, for example after
        // the chat was closed and opened again.
        wm_MailStore.shared_store().save_im_message_send_status(_msg_id, _status);
        if (msg != null) {
            msg.send_status = _status;
            msg.update_view_for_send_status();
        }
        wm_IMSession s = get_session_by_id(_session_id);
        // Only a final status changes the session. Example: a failure (-1) sets send_failed,
        // stores it and redraws the lists.
        if (s != null && _status != 0) {
            s.send_failed = _status < 0;
            wm_MailStore.shared_store().save_im_session_send_failed(_session_id, wm_IMAccount.shared_account().uuid, s.send_failed);
            reload_lists();
        }
    }

    @Override
    public void login_succ(boolean _fast_auth) {
        // A successful login closes the login-failed banner if it is shown.
        if (m_login_err) {
            m_login_err = false;
            banner(false, R.string.login_failed);
        }
        network_ok();
        // The install channel is sent on every successful login, before the offline fetch.
        wm_APICaller.shared_caller().put_channel(install_channel());
        fetch_offline();
    }

    @Override
    public void login_failed(boolean _network_err) {
        // Network errors go to the network banner. Other failures show the login banner once until
        // a login succeeds.
        if (_network_err) {
            network_err();
        } else if (!m_login_err) {
            m_login_err = true;
            banner(true, R.string.login_failed);
        }
    }

    @Override
    public void profile_updated() {
        EventBus.getDefault().post(new wm_ProfileChangeEvent(true));
    }

    @Override
    public void account_updated() {
        // Reloads the lists only when the account's uuid changed, because _force is false.
        load_sessions(false);
        reload_lists();
    }

    @Override
    public void network_ok() {
        // The banner is closed only when it was shown.
        if (m_network_err) {
            m_network_err = false;
            banner(false, R.string.network_err);
        }
    }

    @Override
    public void network_err() {
        if (!m_network_err) {
            m_network_err = true;
            banner(true, R.string.network_err);
        }
    }

    @Override
    public void should_fetch_offline() {
        fetch_offline();
    }

    /**
     * The string id tells the home screen which banner to show or close.
     */
    private void banner(final boolean _show, final int _res) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null) {
                    if (_show) {
                        m_main_activity.show_im_error(get_string(_res));
                    } else {
                        m_main_activity.close_im_error(get_string(_res));
                    }
                }
            }
        });
    }

    /** Where the app was installed from (the installing store), reported once (put_channel). */
    private String install_channel() {
        // Returns the package that installed the app, or "direct" when there is none.
        Context ctx = wm_Application.get_context();
        String installer = null;
        try {
            // getInstallerPackageName throws for a package it does not know. The exception is
            // caught, and that case gives "direct".
            installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        } catch (Exception e) {
        }
        return wm_APICaller.is_empty(installer) ? "direct" : installer;
    }

    // wm_IMFriends_Delegate: a friend more or less moves chats between strangers' and friends'

    @Override
    public void old_friend(String _uuid) {
        // All three friend changes only redraw the unread badges, because friendship moves chats
        // between the strangers' and friends' counts.
        friends_changed();
    }

    @Override
    public void new_friend(String _uuid) {
        friends_changed();
    }

    @Override
    public void cancel_friend(String _uuid) {
        friends_changed();
    }

    /**
     * Updates the badges with true, unlike reload_lists, which passes false.
     */
    private void friends_changed() {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                if (m_main_activity != null) {
                    m_main_activity.unread_counts_update(true);
                }
            }
        });
    }

    // ------------------------------------------------------------------ sending

    private static String new_msg_id() {
        // A random UUID in lower case, so each sent message gets a new id.
        return UUID.randomUUID().toString().toLowerCase();
    }

    /** Stores an own message, shows it and marks its session; then it goes out. */
    private void own_message(final wm_IMMessage _msg, final byte[] _data, final Runnable _send) {
        // The status is set to 0 and the message is registered before anything is sent, so
        // message_sent can find it by its id.
        _msg.send_status = 0;
        synchronized (m_sending) {
            m_sending.put(_msg.msg_id, _msg);
        }
        // Stored and shown (live) first. The send then runs in the same queue task, so it never
        // starts before the message is saved.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                got_message(_msg, _data, false, true);
                _send.run();
            }
        });
        // Messaging a user in a one-to-one chat counts as friending them, so the chat leaves the
        // strangers' list. Address members are skipped.
        wm_IMSession s = get_session_by_id(_msg.session_id);
        if (s != null && !s.group) {
            String other = s.another_one_uuid_of_non_group();
            if (other != null && !other.startsWith("email|")) {
                wm_IMFriends.shared_friends().sent_msg_to(other);
            }
        }
    }

    public void send_text_message(final String _text, wm_IMSession _session, final ArrayList<String> _at_uuids, final String _at_session) {
        String me = wm_IMAccount.shared_account().uuid;
        // A missing session, a logged-out account or an empty text sends nothing.
        if (_session == null || me == null || wm_APICaller.is_empty(_text)) {
            return;
        }
        final wm_IMMessage_Text msg = new wm_IMMessage_Text(_text, new_msg_id(), _session.session_id, me,
                wm_IMAccount.shared_account().get_name(), new Date(), _at_uuids, _at_session, this);
        own_message(msg, null, new Runnable() {
            @Override
            public void run() {
                send_text(msg);
            }
        });
    }

    private void send_text(wm_IMMessage_Text _msg) {
        wm_IMAccount.shared_account().send_msg_to(_msg.session_id, _msg.text_content, "text", null, null, null, _msg.msg_id,
                _msg.at_uuids, _msg.at_session);
    }

    /** A picture ("png" or "jpg"); big keeps it at up to 1280 pixels, else 640. */
    public void send_image_message(Bitmap _image, final String _type, wm_IMSession _session, boolean _big) {
        String me = wm_IMAccount.shared_account().uuid;
        if (_image == null || _session == null || me == null) {
            return;
        }
        // The full picture stays PNG only for "png"; any other type is reduced as JPEG. The small
        // picture is always reduced as JPEG.
        boolean png = "png".equalsIgnoreCase(_type);
        final byte[] full = wm_ImageUtils.reduce_image_with_image(_image, png, _big ? 2 : 3);
        // The small picture travels inside the message; the full one is stored with it and
        // uploaded.
        final byte[] thumb = wm_ImageUtils.reduce_image_with_image(_image, false, 7);
        final wm_IMMessage_Image msg = new wm_IMMessage_Image(thumb, null, new_msg_id(), _session.session_id, me,
                wm_IMAccount.shared_account().get_name(), new Date(), true, false, this);
        own_message(msg, full, new Runnable() {
            @Override
            public void run() {
                upload_and_send(msg, full, thumb, png_or(_type));
            }
        });
    }

    /**
     * Example: "JPG" becomes "jpg", and null becomes "png".
     */
    private static String png_or(String _type) {
        return _type != null ? _type.toLowerCase() : "png";
    }

    /** A voice recording (AMR) of _seconds. */
    public void send_voice_message(final byte[] _voice_data, int _seconds, wm_IMSession _session) {
        // A missing recording, session or account sends nothing.
        String me = wm_IMAccount.shared_account().uuid;
        if (_voice_data == null || _session == null || me == null) {
            return;
        }
        final wm_IMMessage_Voice msg = new wm_IMMessage_Voice(_seconds, null, new_msg_id(), _session.session_id, me,
                wm_IMAccount.shared_account().get_name(), new Date(), true, false, this);
        own_message(msg, _voice_data, new Runnable() {
            @Override
            public void run() {
                upload_and_send(msg, _voice_data, null, "amr");
            }
        });
    }

    /** Media goes to upload_data first; the XMPP message carries its key (and a small picture). */
    private void upload_and_send(final wm_IMMessage _msg, final byte[] _full, final byte[] _thumb, final String _data_type) {
        // The message must be a picture or a voice; any other type fails the cast below.
        final boolean image = _msg instanceof wm_IMMessage_Image;
        String key = image ? ((wm_IMMessage_Image) _msg).data_key : ((wm_IMMessage_Voice) _msg).data_key;
        // A message that already has a key (a forward, or a resend after a finished upload) is
        // sent without uploading again.
        if (key != null) {
            send_data(_msg, key, _thumb, _data_type);
            return;
        }
        // The full bytes are uploaded first; the key the upload returns is what the message
        // carries.
        wm_APICaller.shared_caller().upload_data(_full, new wm_APICaller.wm_APICaller_UploadData_CompleteBlock() {
            @Override
            public void UploadData_CompleteBlock(final String key, boolean succ) {
                // A failed upload marks the message as failed, through message_sent, the same way
                // a failed XMPP send does.
                if (!succ || key == null) {
                    message_sent(_msg.msg_id, _msg.session_id, new Date(), false);
                    return;
                }
                wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                    @Override
                    public void run() {
                        // The key is set on the message object before it is stored, so a later
                        // resend skips the upload.
                        if (image) {
                            ((wm_IMMessage_Image) _msg).data_key = key;
                        } else {
                            ((wm_IMMessage_Voice) _msg).data_key = key;
                        }
                        // The full bytes are stored together with their key.
                        wm_MailStore.shared_store().save_im_message_data(_msg.msg_id, wm_IMAccount.shared_account().uuid, _full, key, true, image);
                        send_data(_msg, key, _thumb, _data_type);
                    }
                });
            }
        });
    }

    private void send_data(wm_IMMessage _msg, String _key, byte[] _thumb, String _data_type) {
        // The small picture goes as Base64 without line breaks. A voice has no small picture and
        // sends "".
        String data = _thumb != null ? Base64.encodeToString(_thumb, Base64.NO_WRAP) : "";
        wm_IMAccount.shared_account().send_msg_to(_msg.session_id, _msg.text_content, "data", data, _key, _data_type, _msg.msg_id, null, null);
    }

    // ------------------------------------------------------------------ wm_IMMessage_Delegate

    @Override
    public void failure_resend(final wm_IMMessage _this_msg, Context _context) {
        // Only own messages that failed can be resent.
        if (!_this_msg.sent || _this_msg.send_status >= 0) {
            return;
        }
        // The view shows "sending" at once, and the message is registered again in m_sending for
        // the coming result.
        _this_msg.send_status = 0;
        _this_msg.update_view_for_send_status();
        synchronized (m_sending) {
            m_sending.put(_this_msg.msg_id, _this_msg);
        }
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_message_send_status(_this_msg.msg_id, 0);
                String uuid = wm_IMAccount.shared_account().uuid;
                // A text is simply sent again. Pictures and voices read their bytes back from the
                // store.
                if (_this_msg instanceof wm_IMMessage_Text) {
                    send_text((wm_IMMessage_Text) _this_msg);
                } else if (_this_msg instanceof wm_IMMessage_Image) {
                    // The small picture and the PNG/JPEG type are derived again from the stored
                    // bytes.
                    byte[] full = wm_MailStore.shared_store().get_msg_data(_this_msg.msg_id, uuid);
                    byte[] thumb = full != null ? wm_ImageUtils.reduce_image_with_data(full, false, 7) : null;
                    String type = full != null && wm_ImageUtils.is_png_data(full) ? "png" : "jpg";
                    // With no bytes and no key there is nothing to send, so the message is marked
                    // failed again.
                    if (full == null && ((wm_IMMessage_Image) _this_msg).data_key == null) {
                        message_sent(_this_msg.msg_id, _this_msg.session_id, new Date(), false);
                    } else {
                        upload_and_send(_this_msg, full, thumb, type);
                    }
                } else if (_this_msg instanceof wm_IMMessage_Voice) {
                    byte[] voice = wm_MailStore.shared_store().get_msg_data(_this_msg.msg_id, uuid);
                    if (voice == null && ((wm_IMMessage_Voice) _this_msg).data_key == null) {
                        message_sent(_this_msg.msg_id, _this_msg.session_id, new Date(), false);
                    } else {
                        upload_and_send(_this_msg, voice, null, "amr");
                    }
                }
            }
        });
    }

    @Override
    public void image_touch(final ArrayList<Map> _array, final Map _select_item) {
        // No preview without an open chat screen.
        if (m_chat_activity == null) {
            return;
        }
        wm_ImagePreviewPopupWindow popup = new wm_ImagePreviewPopupWindow(m_chat_activity);
        popup.load_data(_array, _select_item, this);
        popup.showAtLocation(m_chat_activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /** The open chat's pictures before and after the given one, oldest first, for the preview. */
    @Override
    public ArrayList<ArrayList<Map>> get_images_except(String _msg_id) {
        // Always returns two lists, before and after; they are empty when no chat is open.
        ArrayList<ArrayList<Map>> r = new ArrayList<>();
        ArrayList<Map> before = new ArrayList<>();
        ArrayList<Map> after = new ArrayList<>();
        r.add(before);
        r.add(after);
        if (opened_session_id == null || m_chat_activity == null) {
            return r;
        }
        String uuid = wm_IMAccount.shared_account().uuid;
        // At most 999 messages of the open chat are read.
        ArrayList<wm_IMMessage> all = wm_MailStore.shared_store().load_im_messages_of_session(opened_session_id, uuid, 0, 999);
        if (all == null) {
            return r;
        }
        // Reversed so the walk goes from oldest to newest. Example: pictures P1, P2, P3 with P2
        // touched give before [P1] and after [P3].
        Collections.reverse(all);
        boolean passed = false;
        for (wm_IMMessage msg : all) {
            if (msg.msg_id == null) {
                continue;
            }
            if (msg.msg_id.equals(_msg_id)) {
                passed = true;
                continue;
            }
            // Pictures still downloading and messages without a bitmap are left out.
            if (!"image".equals(msg.type) || m_downloading.contains(msg.msg_id)) {
                continue;
            }
            Bitmap image = msg.get_image();
            if (image == null) {
                continue;
            }
            TouchImageView iv = new TouchImageView(m_chat_activity);
            iv.setImageBitmap(image);
            iv.setBackgroundColor(Color.BLACK);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Map<String, Object> item = new HashMap<>();
            item.put("view", iv);
            item.put("data_file", msg.get_image_data());
            item.put("data_key", msg.get_image_data_key());
            (passed ? after : before).add(item);
        }
        return r;
    }

    /**
     * _items and _actions are parallel lists: choosing row i runs action i.
     */
    private void show_menu(final wm_IMMessage _msg, final ArrayList<String> _items, final ArrayList<Runnable> _actions) {
        final wm_ChatActivity chat = m_chat_activity;
        if (chat == null) {
            return;
        }
        // The dialog is held in a one-element array, so the listener, made before
        // get_select_dialog returns, can dismiss it.
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = chat.get_select_dialog(chat, null, _items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog[0] != null) {
                    dialog[0].dismiss();
                }
                // A position outside the actions list is ignored.
                if (position >= 0 && position < _actions.size()) {
                    _actions.get(position).run();
                }
            }
        });
    }

    /**
     * Offered only for own messages that failed.
     */
    private void add_resend(final wm_IMMessage _msg, ArrayList<String> _items, ArrayList<Runnable> _actions) {
        if (_msg.sent && _msg.send_status < 0) {
            _items.add(get_string(R.string.resend));
            _actions.add(new Runnable() {
                @Override
                public void run() {
                    failure_resend(_msg, m_chat_activity);
                }
            });
        }
    }

    private void add_delete(final wm_IMMessage _msg, ArrayList<String> _items, ArrayList<Runnable> _actions) {
        _items.add(get_string(R.string.delete));
        _actions.add(new Runnable() {
            @Override
            public void run() {
                delete_msg(_msg);
            }
        });
    }

    /**
     * A message someone else sent can be reported: the reasons in the order the report act numbers
     * them (porn, scam, spam, harassment: 0-3), as the details screen offers them.
     */
    private void add_report(final wm_IMMessage _msg, ArrayList<String> _items, ArrayList<Runnable> _actions) {
        // Own messages and system messages cannot be reported.
        if (_msg.sent || SYSTEM_UUID.equals(_msg.sender_uuid)) {
            return;
        }
        _items.add(get_string(R.string.report));
        _actions.add(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> reasons = new ArrayList<>();
                ArrayList<Runnable> reports = new ArrayList<>();
                for (int res : new int[]{R.string.report_porn, R.string.report_scam, R.string.report_spam, R.string.report_harassment}) {
                    // The number is the reason's index, read before the reason is added, so porn
                    // is 0, scam 1, spam 2 and harassment 3.
                    final int type = reasons.size();
                    reasons.add(get_string(res));
                    reports.add(new Runnable() {
                        @Override
                        public void run() {
                            // The report names the session, not the message.
                            wm_APICaller.shared_caller().report(_msg.session_id, type, new wm_APICaller.wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(boolean succ) {
                                    toast(succ ? R.string.report_succ : R.string.report_failed);
                                }
                            });
                        }
                    });
                }
                show_menu(_msg, reasons, reports);
            }
        });
    }

    private void add_forward(final wm_IMMessage _msg, ArrayList<String> _items, ArrayList<Runnable> _actions) {
        _items.add(get_string(R.string.forward));
        _actions.add(new Runnable() {
            @Override
            public void run() {
                forward_msg(_msg);
            }
        });
    }

    @Override
    public void label_long_touched(final wm_IMMessage _this_msg) {
        // The menu order is Copy, Forward, Resend (only for a failed own message), Delete, then
        // Report (only for someone else's). Example: a failed own text shows Copy, Forward,
        // Resend, Delete.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        items.add(get_string(R.string.copy));
        actions.add(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) wm_Application.get_context().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", _this_msg.text_content));
            }
        });
        add_forward(_this_msg, items, actions);
        add_resend(_this_msg, items, actions);
        add_delete(_this_msg, items, actions);
        add_report(_this_msg, items, actions);
        show_menu(_this_msg, items, actions);
    }

    @Override
    public void image_long_touched(final wm_IMMessage _this_msg) {
        // Like the text menu, but with Save instead of Copy. It saves the big picture when one can
        // be had.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        items.add(get_string(R.string.save_to_phone));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Bitmap b = _this_msg.get_big_image();
                if (b != null) {
                    image_save_to_phone(b);
                }
            }
        });
        add_forward(_this_msg, items, actions);
        add_resend(_this_msg, items, actions);
        add_delete(_this_msg, items, actions);
        add_report(_this_msg, items, actions);
        show_menu(_this_msg, items, actions);
    }

    @Override
    public void voice_long_touched(final wm_IMMessage _this_msg) {
        // A voice menu has no copy, save or forward entry.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        add_resend(_this_msg, items, actions);
        add_delete(_this_msg, items, actions);
        add_report(_this_msg, items, actions);
        show_menu(_this_msg, items, actions);
    }

    /** Plays a voice message; touching the playing one stops it. */
    @Override
    public void voice_touched(final wm_IMMessage _this_msg, boolean _success) {
        // A touch while something plays stops it first. A touch on the same message ends there, so
        // a second touch works as stop.
        final wm_RecordTools recorder = wm_RecordTools.shared_recorder();
        if (recorder.is_playing()) {
            wm_IMMessage playing = m_playing_msg;
            recorder.stop_play();
            if (playing == _this_msg) {
                return;
            }
        }
        // Plays the file the store keeps for this message.
        File file = wm_MailStore.shared_store().get_msg_data_file(_this_msg.msg_id, wm_IMAccount.shared_account().uuid);
        boolean started = recorder.play_voice(file, new wm_RecordTools.wm_Play_CompleteBlock() {
            @Override
            public void Play_CompleteBlock() {
                _this_msg.stop_voice();
                if (m_playing_msg == _this_msg) {
                    m_playing_msg = null;
                }
            }
        });
        // The playing message is set, and its view started, only when playback began. The
        // completion block clears the field only if no other message has taken it since.
        if (started) {
            m_playing_msg = _this_msg;
            _this_msg.play_voice();
        }
    }

    @Override
    public void link_to(String _link_to) {
        open_url(_link_to);
    }

    /** Removes a message here (the others keep theirs); the session's last line follows. */
    @Override
    public void delete_msg(final wm_IMMessage _this_msg) {
        // On the queue: remove the stored message, rebuild the session's last line, reload the
        // open chat if it shows that session, then redraw the lists.
        wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().remove_im_message(_this_msg.msg_id, true);
                wm_IMSession s = get_session_by_id(_this_msg.session_id);
                if (s != null) {
                    refresh_last_msg(s);
                }
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        if (is_opened(_this_msg.session_id)) {
                            m_chat_activity.reload_messages();
                        }
                    }
                });
                reload_lists();
            }
        });
    }

    /** Asks for the chat to forward to; the choice comes back as a wm_ForwardEvent. */
    @Override
    public void forward_msg(wm_IMMessage _this_msg) {
        // The preview fields are cleared, so onEvent forwards this message and not an earlier
        // picture.
        m_forward_msg = _this_msg;
        m_forward_data = null;
        m_forward_data_key = null;
        choose_forward_target();
    }

    private void choose_forward_target() {
        // Registered only while a choice is pending; onEvent unregisters, so each choice is
        // handled once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Intent it = new Intent(top_context(), wm_SessionsSelectorActivity.class);
        it.putExtra("activity_title", get_string(R.string.forward_message));
        start(it);
    }

    @Subscribe
    public void onEvent(final wm_ForwardEvent _event) {
        EventBus.getDefault().unregister(this);
        final wm_IMSession session = _event.im_session;
        final wm_IMMessage msg = m_forward_msg;
        final byte[] data = m_forward_data;
        final String key = m_forward_data_key;
        m_forward_msg = null;
        m_forward_data = null;
        m_forward_data_key = null;
        // No chosen session means the choice was cancelled.
        if (session == null) {
            return;
        }
        String me = wm_IMAccount.shared_account().uuid;
        if (msg instanceof wm_IMMessage_Text) {
            send_text_message(msg.text_content, session, null, null);
        } else if (msg instanceof wm_IMMessage_Image || (msg == null && data != null)) {
            byte[] full = msg != null ? msg.get_image_data() : data;
            final String data_key = msg != null ? msg.get_image_data_key() : key;
            if (full == null) {
                return;
            }
            final byte[] thumb = wm_ImageUtils.reduce_image_with_data(full, false, 7);
            final String type = wm_ImageUtils.is_png_data(full) ? "png" : "jpg";
            final wm_IMMessage_Image copy = new wm_IMMessage_Image(thumb, data_key, new_msg_id(), session.session_id, me,
                    wm_IMAccount.shared_account().get_name(), new Date(), true, false, this);
            own_message(copy, full, new Runnable() {
                @Override
                public void run() {
                    upload_and_send(copy, full, thumb, type);
                }
            });
        } else if (msg instanceof wm_IMMessage_Voice) {
            final byte[] voice = msg.get_image_data();
            // The copy is marked as having data only when bytes were found, and it keeps the
            // original's key and length.
            final wm_IMMessage_Voice copy = new wm_IMMessage_Voice(wm_MailStore.intOf(msg.text_content), ((wm_IMMessage_Voice) msg).data_key,
                    new_msg_id(), session.session_id, me, wm_IMAccount.shared_account().get_name(), new Date(), voice != null, false, this);
            own_message(copy, voice, new Runnable() {
                @Override
                public void run() {
                    upload_and_send(copy, voice, null, "amr");
                }
            });
        }
    }

    @Override
    public void need_reload() {
        if (m_chat_activity != null) {
            m_chat_activity.reload_messages();
        }
    }

    @Override
    public void hide_keyboard() {
        if (m_chat_activity != null) {
            m_chat_activity.hide_keyboard();
        }
    }

    @Override
    public void avatar_touched(wm_IMMessage _this_msg) {
        open_contact(_this_msg.sender_uuid);
    }

    @Override
    public void open_contact(String _contact_uuid) {
        // No contact card for a missing uuid, the system sender or an address member.
        if (_contact_uuid == null || SYSTEM_UUID.equals(_contact_uuid) || _contact_uuid.startsWith("email|")) {
            return;
        }
        Intent it = new Intent(top_context(), wm_ContactCardActivity.class);
        it.putExtra("m_contact_uuid", _contact_uuid);
        start(it);
    }

    /** A join request's buttons: 1 accepts, 0 refuses (approve_verification); the status shows. */
    @Override
    public void button_touched(final wm_IMMessage _this_msg, int _which_button) {
        // Only join-request messages (wm_IMMessage_System11) have buttons.
        if (!(_this_msg instanceof wm_IMMessage_System11)) {
            return;
        }
        wm_IMMessage_System11 msg = (wm_IMMessage_System11) _this_msg;
        // Each value holds an id with a name after '|', so get_uuid_from_value takes the group's
        // id and the user's id.
        String group_id = get_uuid_from_value(msg.value1);
        String user_uuid = get_uuid_from_value(msg.value2);
        wm_APICaller.shared_caller().approve_verification(group_id, user_uuid, _which_button, new wm_APICaller.wm_APICaller_CompleteMsgBlock() {
            @Override
            public void MsgBlock(boolean succ, String status) {
                // Whatever status the server returns is shown on the message and stored, even when
                // succ is false.
                if (status != null) {
                    final int st = wm_MailStore.intOf(status);
                    _this_msg.send_status = st;
                    wm_GCD.dispatch_async(IMMGR_QUEUE, new Runnable() {
                        @Override
                        public void run() {
                            wm_MailStore.shared_store().save_im_message_send_status(_this_msg.msg_id, st);
                        }
                    });
                    _this_msg.update_view_for_send_status();
                }
                // A failure shows a toast in addition to any status the server returned.
                if (!succ) {
                    toast(R.string.general_err);
                }
            }
        });
    }

    @Override
    public void start_download_img(wm_IMMessage _this_msg) {
        // Each of the four download callbacks locks m_downloading itself, so API threads and the
        // preview can use it together.
        synchronized (m_downloading) {
            m_downloading.add(_this_msg.msg_id);
        }
    }

    @Override
    public void end_download_img(wm_IMMessage _this_msg) {
        synchronized (m_downloading) {
            m_downloading.remove(_this_msg.msg_id);
        }
    }

    @Override
    public void start_download_voice(wm_IMMessage _this_msg) {
        synchronized (m_downloading) {
            m_downloading.add(_this_msg.msg_id);
        }
    }

    @Override
    public void end_download_voice(wm_IMMessage _this_msg) {
        synchronized (m_downloading) {
            m_downloading.remove(_this_msg.msg_id);
        }
    }

    /** The app's own links (mera://, its share links) are run as scanned codes; others show in the web view. */
    @Override
    public void open_url(final String _url) {
        // An empty url is ignored.
        if (wm_APICaller.is_empty(_url)) {
            return;
        }
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                String host = null;
                try {
                    // An url that cannot be parsed leaves host null, so it is not taken for one of
                    // the app's links.
                    host = new URI(_url).getHost();
                } catch (Exception e) {
                }
                Context ctx = top_context();
                // The app's links are handed to the QR code handling, which needs an Activity;
                // without one they open in the web view like other links.
                if ((_url.startsWith("mera://") || wm_alpha.production_domain().equals(host)) && ctx instanceof Activity) {
                    wm_QRProcess.shared_process().process(_url, (Activity) ctx);
                } else {
                    String url = _url.contains("://") ? _url : "http://" + _url;
                    Intent it = new Intent(ctx, wm_WebViewActivity.class);
                    it.putExtra("will_open_url", url);
                    start(it);
                }
            }
        });
    }

    /** A "#group" in a message: its chat, or a join (which may ask the group's question first). */
    @Override
    public void open_or_join_session(final String _session_id) {
        // A group already kept here is simply opened.
        if (get_session_by_id(_session_id) != null) {
            open_session(_session_id, false);
            return;
        }
        // Asks the server to join the group, with "link" as the way of joining.
        wm_APICaller.shared_caller().add_to_group(_session_id, false, true, "link", new wm_APICaller.wm_APICaller_AddGroup_CompleteBlock() {
            @Override
            public void AddGroup_CompleteBlock(final boolean succ, final boolean expired, final boolean full, final boolean blocked,
                                               final boolean need_verification, final String verification_msg, final String session_id) {
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        // Success needs nothing more here.
                        if (succ) {
                            return;
                        }
                        Context ctx = top_context();
                        // Failures are checked in this order: a required question (needs an
                        // Activity), full group, expired link, blocked, then a general failure.
                        if (need_verification && ctx instanceof Activity) {
                            wm_VerificationProc.shared_proc().proc_session(session_id, verification_msg, ctx, null);
                        } else if (full) {
                            toast(R.string.qr_group_full);
                        } else if (expired) {
                            toast(R.string.qr_expired);
                        } else if (blocked) {
                            toast(R.string.blocked_you);
                        } else {
                            toast(R.string.qr_addgroup_failed);
                        }
                    }
                });
            }
        });
    }

    // wm_ImagePreviewDelegate

    @Override
    public void image_save_to_phone(Bitmap _bitmap) {
        // A null result from insertImage counts as failure.
        String url = wm_CapturePhotoUtils.insertImage(wm_Application.get_context().getContentResolver(), _bitmap,
                get_string(R.string.app_name), null);
        toast(url != null ? R.string.image_saved : R.string.general_err);
    }

    @Override
    public void image_preview_forward(byte[] _data, String _data_key) {
        m_forward_msg = null;
        m_forward_data = _data;
        m_forward_data_key = _data_key;
        choose_forward_target();
    }

    /**
     * Posted to the main queue, so toasts can be asked for from any thread; the application
     * context is used.
     */
    private void toast(final int _res) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                Toast.makeText(wm_Application.get_context(), get_string(_res), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ------------------------------------------------------------------ people and values

    public boolean is_blocked_jid(String _jid) {
        // A null id counts as not blocked.
        if (_jid == null) {
            return false;
        }
        // The part before '@' is the uuid. Example: "u1@host" gives "u1". An id with no '@', or
        // one starting with '@', is used whole.
        int at = _jid.indexOf('@');
        return wm_IMFriends.shared_friends().is_blocked(at > 0 ? _jid.substring(0, at) : _jid);
    }

    public Bitmap get_avatar_for_uuid_in_session(String _uuid, Context _context) {
        if (_uuid == null) {
            return null;
        }
        // An address member is looked up by the text after "email|", which is 6 characters long.
        if (_uuid.startsWith("email|")) {
            return wm_Contacts.shared_contacts().get_im_picture_by_addr(_uuid.substring(6), false);
        }
        return wm_Contacts.shared_contacts().get_uuid_picture(_uuid, false);
    }

    /** "<id>|<name>" gives the id; a value without '|' is an id itself. */
    public String get_uuid_from_value(String _value) {
        // Example: "g1|Friends" gives "g1", and "g1" gives "g1".
        if (_value == null) {
            return null;
        }
        int i = _value.indexOf('|');
        return i < 0 ? _value : _value.substring(0, i);
    }

    /** "<id>|<name>" gives the name; a bare id gives its group's title or its contact's name. */
    public String get_name_from_value(String _value) {
        if (_value == null) {
            return "";
        }
        // Example: "g1|Friends" gives "Friends", and "u1|" gives "".
        int i = _value.indexOf('|');
        if (i >= 0) {
            return _value.substring(i + 1);
        }
        // A bare id gives the group's title, or else the contact's name, or else the id itself.
        wm_IMSession s = get_session_by_id(_value);
        if (s != null && s.group) {
            return s.title;
        }
        String name = wm_Contacts.shared_contacts().get_uuid_display_name(_value);
        return name != null ? name : _value;
    }

    public int get_screen_width() {
        // In pixels, from the application's resources.
        DisplayMetrics dm = wm_Application.get_context().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int get_screen_height() {
        DisplayMetrics dm = wm_Application.get_context().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int get_status_bar_height(Activity _activity) {
        // Looks up the system's status_bar_height dimension; 0 when it is not found.
        int id = _activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? _activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
