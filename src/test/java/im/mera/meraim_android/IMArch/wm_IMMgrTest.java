/*
 * Robolectric tests that run the shared IM manager through a real home screen against test servers
 * that start once for the class. Each test registers fresh accounts, may open sessions as another
 * account with session_as, logs the app's account in with login, and then polls with
 * wm_TestServers.await until the list views, the mail store or the manager show the expected
 * state. The static m_main controller is shared by login, the mute test and logout, and logout
 * tears it down and deletes the shared account after every test. The helpers chats, row, position
 * and text find a session's row in a sessions list by scanning that list's adapter.
 */
package im.mera.meraim_android.IMArch;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import im.mera.meraim_android.Activity.wm_ChatActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_ReachabilityEvent;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_TextView;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IM manager's jobs through the app as it runs: an account logs in, the home screen lists its
 * chats, messages arrive over XMPP or after an absence, and the list's long-press menu mutes and
 * deletes; the error banner follows the network.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class wm_IMMgrTest {
    /**
     * Runs once before any test, because register, connect and login all need the servers up.
     */
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    private static ActivityController<wm_MainActivity> m_main;

    /** The home screen closes and the account leaves the device, so the next test starts without either. */
    @After
    public void logout() {
        // It is null when a test never logged in, or when the mute test already closed the screen
        // in its last round.
        if (m_main != null) {
            // Runs the lifecycle in the order a real closing takes, so the activity's pause and
            // stop work runs before destroy.
            m_main.pause().stop().destroy();
            m_main = null;
        }
        // Runs whether or not a home screen existed, so the shared account never carries one
        // test's login into the next.
        wm_IMAccount.shared_account().delete_account();
    }

    /** The app's account logs in as the login screens leave it, then the home screen starts. */
    static wm_MainActivity login(String[] _account) throws Exception {
        wm_IMMgr.shared_mgr().set_chat_activity(null);       // a new start: no chat is open
        // The singleton account is reused across tests, so every field the login reads is set here
        // again.
        wm_IMAccount account = wm_IMAccount.shared_account();
        // Index 0 of a registered account is its uuid; indexes 1 and 2 go to set_password_directly
        // as they are.
        account.uuid = _account[0];
        // Clearing uid keeps a uid left by an earlier test's account from being reused with this
        // uuid.
        account.uid = null;
        account.set_password_directly(_account[1], _account[2]);
        // Blocks until logged_in turns true, so the home screen below never starts with a
        // logged-out account.
        wm_TestServers.await("app login", () -> account.logged_in());
        // setup() takes the activity through create, start and resume, so its list views exist and
        // are filled from the logged-in account.
        m_main = Robolectric.buildActivity(wm_MainActivity.class).setup();
        return m_main.get();
    }

    /** As another account (the app's own calls use the shared account), opens a chat with _with. */
    static String session_as(String[] _as, String _with) throws Exception {
        wm_IMAccount account = wm_IMAccount.shared_account();
        // Keeps the app's own credentials so they can be put back once the other account's request
        // has been answered.
        String uuid = account.uuid, pw = account.sha1_password;
        account.uuid = _as[0];
        account.sha1_password = _as[1];
        // The reference stays null until the callback runs; a failure stores "", so the wait ends
        // either way and the caller gets "" instead of hanging.
        final AtomicReference<String> session_id = new AtomicReference<>();
        ArrayList<String> members = new ArrayList<>();
        members.add(_with);
        // One member in the list makes a one-to-one chat on the server, created while the shared
        // account carries _as's uuid and password.
        wm_APICaller.shared_caller().new_im_session(null, false, "", members, null, null, null, 0, new wm_APICaller.wm_APICaller_NewIMSession_CompleteBlock() {
            @Override
            public void NewIMSession_CompleteBlock(boolean succ, boolean full, boolean empty, String got, ArrayList<String> m, ArrayList<String> a,
                                                   String title, String creator, boolean new_add, int type, String welcome_msg, String verification,
                                                   String share_url, String sys_msg, ArrayList<String> send_sms) {
                session_id.set(succ ? got : "");
            }
        });
        wm_TestServers.await("new_im_session_v2", () -> session_id.get() != null);
        // The app's uuid and password return only after the answer has arrived.
        account.uuid = uuid;
        account.sha1_password = pw;
        return session_id.get();
    }

    static wm_IMSessionsView chats(wm_MainActivity _main) {
        // The layout's chat_listview holds a wm_IMSessionsView, so the cast gives access to its
        // adapter and search.
        return (wm_IMSessionsView) _main.findViewById(R.id.chat_listview);
    }

    static View row(wm_IMSessionsView _list, String _session_id) {
        // Builds the row with a null convertView, so the view is made fresh from the adapter's
        // current item and shows its current texts; null means the session is not listed.
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            if (((wm_IMSession) _list.getAdapter().getItem(i)).session_id.equals(_session_id)) {
                return _list.getAdapter().getView(i, null, _list);
            }
        }
        return null;
    }

    /**
     * Returns -1 when the session is absent, which is why the tests check for ">= 0" to mean
     * listed and "< 0" to mean gone.
     */
    static int position(wm_IMSessionsView _list, String _session_id) {
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            if (((wm_IMSession) _list.getAdapter().getItem(i)).session_id.equals(_session_id)) {
                return i;
            }
        }
        return -1;
    }

    static String text(View _row, int _id) {
        // The id must name a wm_TextView inside the row, otherwise the cast fails.
        return ((wm_TextView) _row.findViewById(_id)).getText().toString();
    }

    @Test
    public void received_text_is_stored_and_listed_with_unread_count() throws Exception {
        // Each test registers its own new accounts, so sessions and messages from other tests
        // never appear in its lists.
        String[] ann = wm_ServersTest.register("Ann");
        String[] bob = wm_ServersTest.register("Bob");
        wm_MainActivity main = login(ann);

        final AtomicReference<String> session_id = new AtomicReference<>();
        // Ann opens the one-to-one chat with Bob through the manager; the callback stores "" on
        // failure so the wait still ends.
        wm_IMMgr.shared_mgr().new_session_from_uuid(bob[0], false, false, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, String id, boolean new_add, int type,
                                                 String share_url, String sys_msg, ArrayList<String> send_sms) {
                session_id.set(succ ? id : "");
            }
        });
        wm_TestServers.await("session with Bob", () -> session_id.get() != null);

        // Bob connects over XMPP with his own receiver and sends into Ann's session, so the
        // message reaches Ann's app only through the server.
        wm_IM_XMPP bob_xmpp = wm_ServersTest.connect(bob, new wm_ServersTest.wm_Receiver());
        String msg_id = UUID.randomUUID().toString();
        bob_xmpp.send_msg_to(session_id.get(), "hello Ann", "text", null, null, null, msg_id, "Bob", null, null, null);

        final wm_IMSessionsView list = chats(main);
        // The unread count must read "1" because exactly one message came from the other member.
        wm_TestServers.await("listed", () -> row(list, session_id.get()) != null && text(row(list, session_id.get()), R.id.session_unread).equals("1"));
        View r = row(list, session_id.get());
        assertEquals("hello Ann", text(r, R.id.session_last_msg));
        // Messages are read back from the store for Ann's uuid; the only one stored is Bob's, so
        // it is at index 0.
        ArrayList<wm_IMMessage> stored = wm_MailStore.shared_store().load_im_messages_of_session(session_id.get(), ann[0], 0, 10);
        assertEquals(msg_id, stored.get(0).msg_id);
        assertEquals(bob[0], stored.get(0).sender_uuid);

        // tapping the row opens the chat screen on that session
        int pos = position(list, session_id.get());
        // The click listener is called directly with the row's position; no view is needed, so
        // null is passed.
        list.getOnItemClickListener().onItemClick(list, null, pos, pos);
        // Idling the main looper runs any work the click posted, before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wm_ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The chat screen gets its session through the static wm_Intent.im_session field rather
        // than through intent extras.
        assertEquals(session_id.get(), wm_Intent.im_session.session_id);
        // Bob's connection is closed so it does not stay open into later tests.
        bob_xmpp.disconnect();
    }

    @Test
    public void sent_text_and_picture_reach_the_other_member() throws Exception {
        String[] mia = wm_ServersTest.register("Mia");
        String[] ned = wm_ServersTest.register("Ned");
        // Ned creates the chat before Mia logs in, so Mia's app learns of it only by syncing after
        // login.
        final String session_id = session_as(ned, mia[0]);
        login(mia);
        // The manager must know the session before sending, since the send calls take the session
        // object.
        wm_TestServers.await("synced", () -> wm_IMMgr.shared_mgr().get_session_by_id(session_id) != null);
        final wm_ServersTest.wm_Receiver ned_side = new wm_ServersTest.wm_Receiver();
        // Ned connects with a receiver whose text field records what reaches him.
        wm_IM_XMPP ned_xmpp = wm_ServersTest.connect(ned, ned_side);

        wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(session_id);
        wm_IMMgr.shared_mgr().send_text_message("hi Ned", session, null, null);
        // Delivery to Ned and the stored status of Mia's copy change separately, so the test waits
        // for each in turn.
        wm_TestServers.await("Ned receives", () -> "hi Ned".equals(ned_side.text));
        wm_TestServers.await("sent", () -> {
            ArrayList<wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(session_id, mia[0], 0, 10);
            return m != null && m.get(0).send_status == 1;
        });

        // A 40 by 30 red bitmap; its width is checked after the round trip to show that the
        // downloaded bytes decode to this picture.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        wm_IMMgr.shared_mgr().send_image_message(picture, "png", session, false);
        wm_TestServers.await("picture sent", () -> {
            ArrayList<wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(session_id, mia[0], 0, 10);
            // Both the text and the picture are now stored, and both must reach send_status 1
            // before the picture's key is read.
            return m != null && m.size() == 2 && m.get(0).send_status == 1 && m.get(1).send_status == 1;
        });
        String key = null;
        for (wm_IMMessage m : wm_MailStore.shared_store().load_im_messages_of_session(session_id, mia[0], 0, 10)) {
            if ("image".equals(m.type)) {
                // The image message holds the key that download_data uses to fetch the uploaded
                // bytes back from the API.
                key = m.get_image_data_key();
            }
        }
        assertNotNull(key);
        final AtomicReference<byte[]> got = new AtomicReference<>();
        // A failed download stores an empty array so the wait ends; decoding that gives no bitmap
        // and the width check fails.
        wm_APICaller.shared_caller().download_data(key, (data, succ) -> got.set(succ ? data : new byte[0]));
        wm_TestServers.await("download_data", () -> got.get() != null);
        Bitmap back = BitmapFactory.decodeByteArray(got.get(), 0, got.get().length);
        assertEquals(40, back.getWidth());
        ned_xmpp.disconnect();
    }

    @Test
    public void new_group_is_listed_with_its_welcome_message() throws Exception {
        String[] oli = wm_ServersTest.register("Oli");
        String[] pam = wm_ServersTest.register("Pam");
        wm_MainActivity main = login(oli);
        ArrayList<String> members = new ArrayList<>();
        members.add(pam[0]);
        final AtomicReference<String> session_id = new AtomicReference<>();
        final AtomicReference<Boolean> known = new AtomicReference<>();
        // The group has title "Climbers", one member besides Oli, and the welcome text that must
        // later show up as a stored message.
        wm_IMMgr.shared_mgr().new_session_from_many(members, "Climbers", null, "Welcome, climbers", null, 0, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, String id, boolean new_add, int type,
                                                 String share_url, String sys_msg, ArrayList<String> send_sms) {
                // the callers look the session up at once
                known.set(wm_IMMgr.shared_mgr().get_session_by_id(id) != null);
                // The lookup above must run before session_id is set, since setting it ends the
                // wait.
                session_id.set(succ ? id : "");
            }
        });
        wm_TestServers.await("group", () -> session_id.get() != null);
        // Proves the manager had added the session by the time the callback ran.
        assertTrue(known.get());
        // Groups are listed in group_listview, a separate list from the one-to-one chats.
        final wm_IMSessionsView groups = (wm_IMSessionsView) main.findViewById(R.id.group_listview);
        wm_TestServers.await("listed", () -> position(groups, session_id.get()) >= 0);
        assertEquals("Climbers", text(row(groups, session_id.get()), R.id.session_title));
        // The welcome text arrives as the group's first stored message, after the group was
        // created.
        wm_TestServers.await("welcome", () -> {
            ArrayList<wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(session_id.get(), oli[0], 0, 10);
            return m != null && "Welcome, climbers".equals(m.get(0).text_content);
        });
    }

    @Test
    public void active_sync_after_login_fills_the_session_list_and_missed_messages() throws Exception {
        String[] carl = wm_ServersTest.register("Carl");
        String[] dan = wm_ServersTest.register("Dan");
        // The chat is made while Carl is logged out, and Dan's message below is sent before Carl's
        // app is running.
        String session_id = session_as(dan, carl[0]);
        wm_IM_XMPP dan_xmpp = wm_ServersTest.connect(dan, new wm_ServersTest.wm_Receiver());
        dan_xmpp.send_msg_to(session_id, "while you were away", "text", null, null, null, UUID.randomUUID().toString(), "Dan", null, null, null);
        // Gives the server time to store Dan's message before Carl logs in, so it is waiting as a
        // missed message.
        Thread.sleep(300);

        wm_MainActivity main = login(carl);
        final wm_IMSessionsView list = chats(main);
        // The row and its last message come only from the sync after login, since no XMPP message
        // reaches Carl's app.
        wm_TestServers.await("synced", () -> row(list, session_id) != null && text(row(list, session_id), R.id.session_last_msg).equals("while you were away"));
        // The missed message counts as unread, just as one arriving live would.
        assertEquals("1", text(row(list, session_id), R.id.session_unread));
        assertNotNull(wm_IMMgr.shared_mgr().get_session_by_id(session_id));
        dan_xmpp.disconnect();
    }

    @Test
    public void long_press_mutes_and_pin_puts_on_top() throws Exception {
        String[] eve = wm_ServersTest.register("Eve");
        String[] fay = wm_ServersTest.register("Fay");
        String[] gus = wm_ServersTest.register("Gus");
        // Two chats from two different accounts give Eve a list with two rows, so that order and
        // search can be checked.
        final String first = session_as(fay, eve[0]);
        final String second = session_as(gus, eve[0]);
        wm_MainActivity main = login(eve);
        final wm_IMSessionsView list = chats(main);
        wm_TestServers.await("two chats", () -> position(list, first) >= 0 && position(list, second) >= 0);

        // mute from the list's long-press menu, item 0
        int pos = position(list, first);
        // A long press opens a menu dialog whose list holds the row actions.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        // The menu is the most recent dialog shown, so it is taken from ShadowDialog right after
        // the long press.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.dialog_listview);
        items.getOnItemClickListener().onItemClick(items, null, 0, 0);
        // The row is rebuilt and its mute icon must be visible; the store's muted set must also
        // contain the session.
        wm_TestServers.await("muted", () -> row(list, first).findViewById(R.id.session_mute).getVisibility() == View.VISIBLE);
        assertTrue(wm_MailStore.shared_store().get_muted_sessions(eve[0]).contains(first));

        // pin the other one (the details screen's switch calls the API, then the manager)
        final String lower = position(list, first) > position(list, second) ? first : second;
        // The session lower in the list is pinned, so reaching position 0 shows that pinning
        // changed the order.
        final AtomicReference<Boolean> pinned = new AtomicReference<>();
        wm_APICaller.shared_caller().pintop_session(lower, succ -> {
            pinned.set(succ);
            wm_IMMgr.shared_mgr().set_session_ontop(lower, true);
        });
        // The pin counts only once the API has answered and the manager has moved the row to the
        // top.
        wm_TestServers.await("pinned", () -> pinned.get() != null && position(list, lower) == 0);
        assertTrue(pinned.get());
        assertTrue(wm_MailStore.shared_store().get_pintopped_sessions(eve[0]).contains(lower));

        // the search field narrows the list to a name
        list.search_q("fay");
        // Only Fay's chat matches "fay", so one row is left and it is first.
        wm_TestServers.await("searched", () -> list.getAdapter().getCount() == 1 && position(list, first) == 0);
        // An empty query brings back both chats.
        list.search_q("");
        wm_TestServers.await("all again", () -> list.getAdapter().getCount() == 2);
    }

    /**
     * Mute, then unmute, from the chats and the groups tab, each time closing the home screen before
     * the server answers: the change still holds and the wait ends.
     */
    @Test
    public void mute_and_unmute_hold_when_the_screen_closes_before_the_answer() throws Exception {
        String[] kit = wm_ServersTest.register("Kit");
        String[] lee = wm_ServersTest.register("Lee");
        final String chat = session_as(lee, kit[0]);
        login(kit);
        ArrayList<String> members = new ArrayList<>();
        members.add(lee[0]);
        final AtomicReference<String> group = new AtomicReference<>();
        wm_IMMgr.shared_mgr().new_session_from_many(members, "Kites", null, "", null, 0,
                (succ, full, empty, id, new_add, type, share_url, sys_msg, send_sms) -> group.set(succ ? id : ""));
        wm_TestServers.await("group", () -> group.get() != null);

        // The outer loop covers the chats tab and then the groups tab; the inner loop mutes and
        // then unmutes on each.
        int[] lists = {R.id.chat_listview, R.id.group_listview};
        String[] ids = {chat, group.get()};
        for (int i = 0; i < 2; i++) {
            for (final boolean mute : new boolean[] {true, false}) {
                // Each round closes the home screen, so it is built again here at the start of the
                // next round.
                if (m_main == null) m_main = Robolectric.buildActivity(wm_MainActivity.class).setup();
                final wm_IMSessionsView list = (wm_IMSessionsView) m_main.get().findViewById(lists[i]);
                final String id = ids[i];
                wm_TestServers.await("listed", () -> position(list, id) >= 0);
                // The session's current position is looked up after the wait, because rows can
                // reorder.
                list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, id), 0);
                ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
                final Dialog wait;
                Lock held = wm_TestServers.hold_api_requests();     // answered once the screen is closed
                try {
                    // Choosing item 0 sends the mute request, which the held lock keeps unanswered
                    // while the screen is destroyed.
                    items.getOnItemClickListener().onItemClick(items, null, 0, 0);
                    // The dialog shown by the click is the wait dialog, kept so the test can check
                    // that it closes.
                    wait = ShadowDialog.getLatestDialog();
                    m_main.pause().stop().destroy();
                    m_main = null;
                } finally {
                    // Unlocking in finally lets held requests through even if the click or the
                    // teardown throws, so later waits are not blocked.
                    held.unlock();
                }
                wm_TestServers.await(mute ? "muted" : "unmuted", () -> {
                    ArrayList<String> muted = wm_MailStore.shared_store().get_muted_sessions(kit[0]);
                    // The wait dialog must be closed, and membership in the muted set must equal
                    // mute; a null set counts as not muted.
                    return !wait.isShowing() && (muted != null && muted.contains(id)) == mute;
                });
            }
        }
    }

    @Test
    public void long_press_delete_removes_the_chat() throws Exception {
        String[] hal = wm_ServersTest.register("Hal");
        String[] ivy = wm_ServersTest.register("Ivy");
        final String session_id = session_as(ivy, hal[0]);
        wm_MainActivity main = login(hal);
        final wm_IMSessionsView list = chats(main);
        wm_TestServers.await("listed", () -> position(list, session_id) >= 0);

        int pos = position(list, session_id);
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // Item 1 of the long-press menu deletes the chat.
        items.getOnItemClickListener().onItemClick(items, null, 1, 1);
        wm_TestServers.await("gone", () -> position(list, session_id) < 0);
        // The manager forgets the session as well as the list.
        assertNull(wm_IMMgr.shared_mgr().get_session_by_id(session_id));

        // the server no longer lists it for the account either
        final AtomicReference<ArrayList<wm_IMSession>> left = new AtomicReference<>();
        // A null answer becomes an empty list so the wait ends; the loop below then has nothing to
        // check.
        wm_APICaller.shared_caller().get_im_sessions(hal[0], sessions -> left.set(sessions != null ? sessions : new ArrayList<>()));
        wm_TestServers.await("get_sessions_v2", () -> left.get() != null);
        // No session the server returns may be the deleted one.
        for (wm_IMSession s : left.get()) {
            assertFalse(s.session_id.equals(session_id));
        }
    }

    @Test
    public void error_banner_follows_the_network() throws Exception {
        String[] jim = wm_ServersTest.register("Jim");
        wm_MainActivity main = login(jim);
        final View banner = main.findViewById(R.id.error_layout);
        // A false reachability event on the default EventBus stands for a lost network; the home
        // screen shows its error banner.
        EventBus.getDefault().post(new wm_ReachabilityEvent(false));
        wm_TestServers.await("banner shown", () -> banner.getVisibility() == View.VISIBLE);
        // The banner's text is the app's network error string.
        assertEquals(main.getString(R.string.network_err), ((wm_TextView) main.findViewById(R.id.error_text)).getText().toString());
        EventBus.getDefault().post(new wm_ReachabilityEvent(true));
        // GONE rather than INVISIBLE, so the banner takes up no space once the network is back.
        wm_TestServers.await("banner closed", () -> banner.getVisibility() == View.GONE);
    }

    /** XMPP refuses the login and the account asks the API again, which can't be reached: a network error, not a failed login. */
    @Test
    public void login_check_without_the_network_shows_the_network_error() throws Exception {
        String[] joe = wm_ServersTest.register("Joe");
        wm_MainActivity main = login(joe);
        final View banner = main.findViewById(R.id.error_layout);
        // network_down returns the default SSL socket factory that was in place, and the finally
        // block puts it back so later tests reach the servers again.
        javax.net.ssl.SSLSocketFactory up = wm_TestServers.network_down();
        try {
            // Starts the path the account takes when XMPP refuses the login, which then asks the
            // API and cannot reach it.
            wm_IMAccount.shared_account().login_failed();
            wm_TestServers.await("banner shown", () -> banner.getVisibility() == View.VISIBLE);
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(up);
        }
        assertEquals(main.getString(R.string.network_err), ((wm_TextView) main.findViewById(R.id.error_text)).getText().toString());
        // A true reachability event closes the banner again.
        EventBus.getDefault().post(new wm_ReachabilityEvent(true));
        wm_TestServers.await("banner closed", () -> banner.getVisibility() == View.GONE);
    }

    /**
     * Rules the receiving rests on: a message id is kept once (XMPP and get_messages_v2 may both
     * bring it), the account's own messages from its other devices add no unread count, a blocked
     * user's one-to-one messages are dropped, and "<id>|<name>" values split into id and name.
     */
    @Test
    public void receiving_rules() throws Exception {
        String[] kim = wm_ServersTest.register("Kim");
        String[] lou = wm_ServersTest.register("Lou");
        final String session_id = session_as(lou, kim[0]);
        login(kim);
        wm_TestServers.await("synced", () -> wm_IMMgr.shared_mgr().get_session_by_id(session_id) != null);
        final wm_IMMgr mgr = wm_IMMgr.shared_mgr();
        final wm_IMSession session = mgr.get_session_by_id(session_id);

        String id = UUID.randomUUID().toString();
        // Both calls use the same message id, standing for a message that XMPP and get_messages_v2
        // each bring.
        mgr.text_message_received("once", id, lou[0], session_id, "Lou", null, new java.util.Date(), false, false, null);
        mgr.text_message_received("once", id, lou[0], session_id, "Lou", null, new java.util.Date(), false, false, null);
        // The sender is Kim herself, so this is stored as sent and adds no unread count.
        mgr.text_message_received("from my phone", UUID.randomUUID().toString(), kim[0], session_id, "Kim", null, new java.util.Date(), false, false, null);
        wm_TestServers.await("stored", () -> "from my phone".equals(session.last_msg));
        // Unread stays at 1: the duplicate and Kim's own message add nothing.
        assertEquals(1, session.unread_count);
        ArrayList<wm_IMMessage> stored = wm_MailStore.shared_store().load_im_messages_of_session(session_id, kim[0], 0, 10);
        // Two stored: "once" a single time, plus "from my phone".
        assertEquals(2, stored.size());
        for (wm_IMMessage m : stored) {
            // Only Kim's own message is marked sent.
            assertEquals("from my phone".equals(m.text_content), m.sent);
        }

        im.mera.meraim_android.ContactsArch.wm_IMFriends.shared_friends().add_block(lou[0]);
        // Lou is blocked, so this one-to-one message is dropped; Kim's "after" is then stored and
        // shows when the drop has been handled.
        mgr.text_message_received("blocked", UUID.randomUUID().toString(), lou[0], session_id, "Lou", null, new java.util.Date(), false, false, null);
        mgr.text_message_received("after", UUID.randomUUID().toString(), kim[0], session_id, "Kim", null, new java.util.Date(), false, false, null);
        wm_TestServers.await("after", () -> "after".equals(session.last_msg));
        // Three stored: "once", "from my phone" and "after".
        assertEquals(3, wm_MailStore.shared_store().load_im_messages_of_session(session_id, kim[0], 0, 10).size());
        // The block is removed so it does not affect later tests.
        im.mera.meraim_android.ContactsArch.wm_IMFriends.shared_friends().remove_block(lou[0]);

        // a join request (11) keeps its two values; other numbers become plain notices
        String request = UUID.randomUUID().toString();
        // Type 11 is stored as a wm_IMMessage_System11 that keeps value1 as given, with the pipe
        // still in it.
        mgr.system_message_received("Q: why?\nA: climbing", 11, "g1|Group One", lou[0] + "|Lou", request, wm_IMMgr.SYSTEM_UUID, session_id, new java.util.Date());
        // Any other type, such as 7, is stored as a plain "system" notice.
        mgr.system_message_received("notice", 7, null, null, UUID.randomUUID().toString(), wm_IMMgr.SYSTEM_UUID, session_id, new java.util.Date());
        wm_TestServers.await("notices", () -> "notice".equals(session.last_msg));
        boolean found_request = false;
        for (wm_IMMessage m : wm_MailStore.shared_store().load_im_messages_of_session(session_id, kim[0], 0, 10)) {
            if (request.equals(m.msg_id)) {
                found_request = true;
                assertEquals("system_11", m.type);
                assertEquals("g1|Group One", ((wm_IMMessage_System11) m).value1);
            } else if ("notice".equals(m.text_content)) {
                assertEquals("system", m.type);
            }
        }
        assertTrue(found_request);

        // A value of the form id|name splits at the pipe into the id and the name.
        assertEquals("g1", mgr.get_uuid_from_value("g1|Group One"));
        assertEquals("Group One", mgr.get_name_from_value("g1|Group One"));
        // A value without a pipe comes back whole as the id.
        assertEquals(lou[0], mgr.get_uuid_from_value(lou[0]));
    }
}
