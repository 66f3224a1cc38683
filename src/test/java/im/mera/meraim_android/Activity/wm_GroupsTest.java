/*
 * Robolectric tests that drive the app's group features from its real screens against the test
 * servers, which start once for the whole class. Each test registers fresh accounts with register,
 * signs one in with login, and moves between screens with started/next: the app's activity starts
 * are drained from Robolectric's queue into m_started and then built from their own intents. Other
 * accounts act either through as(), which briefly swaps the shared account's credentials for one
 * API call, or through phone(), which opens an XMPP stream for them. Because the account, store
 * and contacts are app-wide singletons, leave must run before another account logs in; fresh and
 * logout also run it around every test.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_QRProcess;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMessage_System11;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.IMArch.wm_IM_XMPP;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_InfoEditLayout;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group jobs from the app's start against the replacement servers: a closed group made,
 * found by its link, joined after its question and an admin's approval, and chatted in; a group
 * from a one-to-one chat; discover and join; the details' admin jobs; sharing; quit and delete;
 * the first-run guide.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class wm_GroupsTest {
    /**
     * Runs once before any test, so all tests in the class share one server run and one set of
     * accounts and groups.
     */
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    /**
     * Controllers of every screen built through open, oldest first; leave destroys them newest
     * first and empties the list.
     */
    private final ArrayList<ActivityController<? extends Activity>> m_open = new ArrayList<>();
    /**
     * XMPP streams opened by phone for other accounts; leave does not touch them, so they survive
     * a mid-test switch of the signed-in account and are only disconnected in logout.
     */
    private final ArrayList<wm_IM_XMPP> m_phones = new ArrayList<>();

    /** Each test starts on a device without what an earlier test class left there. */
    @Before
    public void fresh() throws Exception {
        // the app's store outlives a test, and keeps the phone book that an earlier test read
        ((SQLiteOpenHelper) ReflectionHelpers.getField(wm_MailStore.shared_store(), "m_contacts_helper")).getWritableDatabase().delete("contacts_phone", null, null);
        wm_TestServers.forget_file_provider_folders();
        // Running leave before the test as well as after it covers a device that a failed test or
        // an earlier test class left signed in or with screens open.
        leave();
    }

    @After
    public void logout() throws Exception {
        // The app's own account and screens are torn down first, then the other accounts' streams
        // are closed.
        leave();
        for (wm_IM_XMPP x : m_phones) {
            x.disconnect();
        }
    }

    /** Every screen closes and the account leaves the device with its data, as its log-out does. */
    private void leave() throws Exception {
        // Walks backwards so the most recently opened screen is torn down first, as a back stack
        // unwinds.
        for (int i = m_open.size() - 1; i >= 0; i--) {
            // stop_group_tips is called only for home screens, while the activity still exists and
            // before its lifecycle is ended.
            if (m_open.get(i).get() instanceof wm_MainActivity) wm_TestServers.stop_group_tips(m_open.get(i).get());
            try {
                // A RuntimeException from these lifecycle calls is swallowed, so a screen that
                // cannot be paused, stopped or destroyed does not keep the older screens below it
                // open.
                m_open.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        m_open.clear();
        // Only intents already drained into m_started are dropped here; any still waiting in
        // Robolectric's queue are drained by the next started call.
        m_started.clear();
        // Account, stored IM data and contacts are wiped in turn, so the next login starts on an
        // empty device.
        wm_IMAccount.shared_account().delete_account();
        wm_MailStore.shared_store().clear_all_im_data();
        wm_Contacts.shared_contacts().clear_all();
        AtomicBoolean cleared = new AtomicBoolean();        // the contacts' queue reloads them before this test ends
        // The marker task is queued after whatever clear_all put on the contacts queue; waiting
        // for it keeps leave from returning while that queue still has earlier work, given that
        // the queue runs its tasks in order.
        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, () -> cleared.set(true));
        wm_TestServers.await("contacts cleared", cleared::get);
        // login waits for logged_in to turn true, so without this wait a still-true flag from the
        // old account would let login go on at once.
        wm_TestServers.await("logged out", () -> !wm_IMAccount.shared_account().logged_in());
    }

    /** A user ID registered on another device: {uuid, sha1 password, xmpp domain, user ID}. */
    private static String[] register(String _name) throws Exception {
        // IDs are "u" plus the first 8 hex characters of a random UUID, so accounts from different
        // tests on the same server run are unlikely to clash.
        String uid = "u" + UUID.randomUUID().toString().substring(0, 8);
        AtomicReference<String[]> got = new AtomicReference<>();
        // Only the callback's first value (uuid) and last value are kept, in that order, for the
        // array built below.
        wm_APICaller.shared_caller().register_user(null, uid, _name, "secret1", (succ, uuid, u, n, p, d) -> got.set(new String[] {uuid, d}));
        wm_TestServers.await("register_user", () -> got.get() != null);
        // The array is {uuid, sha1(md5("secret1")), domain, user ID}: index 0 goes into member
        // lists, 1 and 2 feed set_password_directly, refresh_stream and as(), 3 is what is typed
        // into searches.
        return new String[] {got.get()[0], wm_APICaller.sha1(wm_APICaller.md5("secret1")), got.get()[1], uid};
    }

    /** The account logs in as the login screens leave it; the home screen starts with _it. */
    private wm_MainActivity login(String[] _a, Intent _it) throws Exception {
        // Clearing the chat activity keeps a chat screen from an earlier account from being taken
        // as the one open now.
        wm_IMMgr.shared_mgr().set_chat_activity(null);       // a new start: no chat is open
        wm_IMAccount account = wm_IMAccount.shared_account();
        account.uuid = _a[0];
        // The user ID is cleared, not left from the previous account; only uuid, hashed password
        // and domain come from _a, skipping the login screens.
        account.uid = null;
        account.set_password_directly(_a[1], _a[2]);
        // The sign-in runs in the background once the credentials are set; the home screen is
        // built only after logged_in turns true and the user info is refreshed.
        wm_TestServers.await("app login", account::logged_in);
        wm_UserInfo.shared_userinfo().refresh();
        // _it is null for a plain start, or a VIEW intent carrying a group link, which the home
        // screen handles as it starts.
        return open(wm_MainActivity.class, _it);
    }

    private <T extends Activity> T open(Class<T> _cls, Intent _it) {
        // setup() runs create, start and resume and makes the screen visible; the main looper is
        // then idled so that work the screen posted has run before the test touches it.
        ActivityController<T> c = Robolectric.buildActivity(_cls, _it).setup();
        m_open.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Screens started so far (Robolectric keeps one queue for the whole app) and not yet looked at. */
    private final ArrayList<Intent> m_started = new ArrayList<>();

    /** Waits until a screen that _match takes is started and gives its intent. */
    private Intent started(String _what, java.util.function.Predicate<Intent> _match) throws Exception {
        wm_TestServers.await("start " + _what, () -> {
            // getNextStartedActivity removes what it returns, so every start seen here is kept in
            // m_started; starts that do not match now stay there for later started calls.
            for (Intent n; (n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                m_started.add(n);
            }
            // Any start matching _match since the last leave counts, including ones made before
            // this call.
            return m_started.stream().anyMatch(_match);
        });
        // Only the first match is taken out, so a screen started twice needs two started calls.
        Intent it = m_started.stream().filter(_match).findFirst().get();
        m_started.remove(it);
        return it;
    }

    private Intent started(Class<?> _cls) throws Exception {
        // Matches on the component's full class name; implicit intents such as the chooser or the
        // scan request have no component and never match here.
        return started(_cls.getSimpleName(), n -> n.getComponent() != null && n.getComponent().getClassName().equals(_cls.getName()));
    }

    /** The share sheet's intent. */
    private Intent sheet() throws Exception {
        Intent it = started("share sheet", n -> Intent.ACTION_CHOOSER.equals(n.getAction()));
        // The chooser wraps the real share intent in EXTRA_INTENT; that inner intent holds the
        // text or stream and type the tests check.
        return it.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private <T extends Activity> T next(Class<T> _cls) throws Exception {
        // The screen is built from the very intent that started it, so its extras reach the new
        // activity.
        return open(_cls, started(_cls));
    }

    /** The screen's done item, from the menu the screen makes as the action bar asks it. */
    private static MenuItem done_item(Activity _a) {
        // The RoboMenu is filled by the screen's own onCreateOptionsMenu; the new-group test
        // relies on the screen enabling or disabling this same item as the name changes.
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(_a);
        _a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_done);
    }

    private static void click(Activity _a, MenuItem _item) {
        // The selection goes straight to the screen's handler, then the looper is idled so what it
        // posted runs before the test goes on.
        _a.onOptionsItemSelected(_item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks _item of the latest menu dialog. */
    private static void pick(int _item) {
        // The latest dialog must be a list dialog holding R.id.dialog_listview; its rows are
        // compared as strings with the resource text of _item.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.dialog_listview);
        String label = RuntimeEnvironment.getApplication().getString(_item);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i))) {
                // The click listener is called directly with a null view and the position as the
                // row ID, then the looper runs what it posted.
                items.getOnItemClickListener().onItemClick(items, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row's text equals the label; the message names the label that was looked
        // for.
        throw new AssertionError("no menu item " + label);
    }

    /** The OK of the latest alert. */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The cast holds only when the latest dialog is a support AlertDialog; the click runs the
        // positive listener and the idle runs what it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toasted(int _res) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(_res);
        // Only the latest toast is compared, so a different toast shown after the expected one
        // makes this wait fail.
        wm_TestServers.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user IDs typed into the selector's search, each looked up (get_uuid) and picked. */
    private static void pick_users(wm_ContactsSelectorActivity _sel, String... _uids) throws Exception {
        EditText search = (EditText) _sel.findViewById(R.id.search_text);
        // Each picked user adds one child to email_layout, which is how a successful lookup is
        // seen.
        ViewGroup tokens = (ViewGroup) _sel.findViewById(R.id.email_layout);
        for (String uid : _uids) {
            // The count is taken before each search; the wait is for exactly one more token, so a
            // user ID that is not found ends the test with a timeout.
            int n = tokens.getChildCount();
            search.setText(uid);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            wm_TestServers.await("picked " + uid, () -> tokens.getChildCount() == n + 1);
        }
    }

    /** The group as the server has it now (get_session). */
    private static wm_IMSession server(String _id) throws Exception {
        AtomicReference<wm_IMSession> got = new AtomicReference<>();
        // The counter sits in an array so the lambda can change it; the call goes out on polls 0,
        // 25, 50 and so on until an answer arrives.
        int[] polls = {0};
        // the app's caller drops a call for a session that it is fetching already: asked again every half second
        wm_TestServers.await("get_session", () -> {
            if (polls[0]++ % 25 == 0) wm_APICaller.shared_caller().get_im_session(_id, got::set);
            return got.get() != null;
        });
        // Each call fetches anew, so tests call server(id) inside await to poll for a change made
        // on the server.
        return got.get();
    }

    /** Another account's phone, online over XMPP; it keeps the texts it got. */
    private static class wm_Phone implements wm_IM_XMPP.wm_IM_XMPP_Delegate {
        /**
         * The delegate adds texts on the XMPP side; add and got both synchronize on the phone, so
         * contains never sees the list halfway through an add.
         */
        final ArrayList<String> texts = new ArrayList<>();
        /**
         * Volatile, so the test thread's await sees the write made in connected.
         */
        volatile boolean logged_in;

        /**
         * Any connection, first or resumed, marks the phone as logged in; the other callbacks are
         * ignored.
         */
        public void connected(boolean _resume) { logged_in = true; }
        public void network_ok() { }
        public void login_failed() { }
        /**
         * Only the text is kept, not its sender or session, so tests tell messages apart by giving
         * each a distinct text.
         */
        public synchronized void text_message_received(String _msg, String _id, String _from, String _sid, String _name, String _avatar,
                                                       Date _d, boolean _here, boolean _at_me, String _at) { texts.add(_msg); }
        public void system_message_received(String _msg, int _t, String _v1, String _v2, String _id, String _from, String _sid, Date _d) { }
        public void data_message_received(byte[] _data, String _t, String _k, String _text, String _id, String _from, String _sid,
                                          String _name, String _avatar, Date _d, boolean _here) { }
        public void message_sent(String _id, String _sid, Date _d, boolean _succ) { }
        /**
         * Locks the same phone as text_message_received, so a lookup and an add never overlap.
         */
        synchronized boolean got(String _text) { return texts.contains(_text); }
    }

    private wm_IM_XMPP phone(String[] _a, wm_Phone _p) throws Exception {
        wm_IM_XMPP x = new wm_IM_XMPP();
        // The delegate is set on the private field before connecting, so callbacks from the very
        // first connection already reach _p.
        java.lang.reflect.Field f = wm_IM_XMPP.class.getDeclaredField("delegate");
        f.setAccessible(true);
        f.set(x, _p);
        // Takes the first three entries of a register array: uuid, hashed password and XMPP
        // domain.
        x.refresh_stream(_a[0], _a[1], _a[2]);
        x.connect();
        // The stream is recorded before the login wait, so one whose login times out is still
        // disconnected in logout.
        m_phones.add(x);
        wm_TestServers.await("xmpp login", () -> _p.logged_in);
        return x;
    }

    /** The session's row in a tab (the chats' or the groups') opens its chat. */
    private wm_ChatActivity open_chat(wm_MainActivity _main, int _tab, int _list, String _id) throws Exception {
        // Clicking the tab first selects the tab whose list is searched.
        _main.findViewById(_tab).performClick();
        wm_IMSessionsView rows = (wm_IMSessionsView) _main.findViewById(_list);
        AtomicReference<Integer> pos = new AtomicReference<>();
        // The scan has no break, so if the session were listed twice the later position would be
        // used; the wait ends once the adapter lists _id.
        wm_TestServers.await("listed", () -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (((wm_IMSession) rows.getAdapter().getItem(i)).session_id.equals(_id)) {
                    pos.set(i);
                }
            }
            return pos.get() != null;
        });
        // The row listener is called directly with a null view, then the chat it starts is built
        // from its own intent.
        rows.getOnItemClickListener().onItemClick(rows, null, pos.get(), pos.get());
        return next(wm_ChatActivity.class);
    }

    private wm_ChatActivity open_group(wm_MainActivity _main, String _id) throws Exception {
        return open_chat(_main, R.id.tab_groups, R.id.group_listview, _id);
    }

    private wm_SessionDetailsActivity details(wm_ChatActivity _chat) throws Exception {
        // The details screen is reached through the chat's menu item, as a user would.
        shadowOf(_chat).clickMenuItem(R.id.action_details);
        return next(wm_SessionDetailsActivity.class);
    }

    private static void row(wm_SessionDetailsActivity _d, int _position) {
        ListView rows = (ListView) _d.findViewById(R.id.session_detail_listview);
        // performItemClick goes through the list's item listener; the looper then runs what the
        // details screen posted.
        rows.performItemClick(null, _position, _position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the member tile of _uuid (null: the "+" tile) in the details' member grid. */
    private static void tile(wm_SessionDetailsActivity _d, String _id, String _uuid) {
        // Each row view is built fresh with getView until one holds the member grid; its tiles are
        // the "+" at 0, then the local session's members in order.
        ListView rows = (ListView) _d.findViewById(R.id.session_detail_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View grid = rows.getAdapter().getView(i, null, rows).findViewById(R.id.session_members);
            if (grid != null) {
                // For members [ann, bob], bob's tile is 2; a uuid missing from the local session
                // gives indexOf -1, which becomes tile 0, the "+".
                int t = _uuid == null ? 0 : wm_IMMgr.shared_mgr().get_session_by_id(_id).members.indexOf(_uuid) + 1;
                ((android.widget.GridView) grid).performItemClick(null, t, t);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no member grid");
    }

    /** Runs an API call as another account (on its own device, the app's caller with its credentials). */
    private static <T> T as(String[] _who, java.util.function.Consumer<AtomicReference<T>> _call) throws Exception {
        wm_IMAccount account = wm_IMAccount.shared_account();
        // The shared caller signs its requests with the shared account's uuid and password, so
        // swapping them makes the call go out as _who; any other call the app makes meanwhile uses
        // them too.
        String uuid = account.uuid, pw = account.sha1_password;
        account.uuid = _who[0];
        account.sha1_password = _who[1];
        AtomicReference<T> got = new AtomicReference<>();
        _call.accept(got);
        // The originals are put back only after the callback has set a non-null value, so the
        // request has been answered while the swapped credentials are in place.
        wm_TestServers.await("as " + _who[3], () -> got.get() != null);
        account.uuid = uuid;
        account.sha1_password = pw;
        return got.get();
    }

    /** A group made by _by with these members and a welcome text: {id, share link}. */
    private static String[] group_as(String[] _by, String _title, int _type, String... _members) throws Exception {
        ArrayList<String> members = new ArrayList<>(java.util.Arrays.asList(_members));
        // The creator goes first, so a group with no extra members holds just the creator.
        members.add(0, _by[0]);
        // Every group made here has "Hello" as its welcome text and "Why?" as its question; the
        // quit test reads "Hello" back from the details.
        return as(_by, got -> wm_APICaller.shared_caller().new_im_session(null, true, _title, members, null, "Hello", "Why?", _type,
                (succ, full, empty, sid, m, a, t, c, n, ty, w, v, url, sys, sms) -> got.set(new String[] {sid, url})));
    }

    @Test
    public void closed_group_is_made_found_by_link_joined_after_approval_and_chatted_in() throws Exception {
        // Five fresh accounts: Ann makes the group, Bob and Cy are picked into it, Dee and Eve ask
        // to join.
        String[] ann = register("Ann"), bob = register("Bob"), cy = register("Cy"), dee = register("Dee"), eve = register("Eve");
        wm_MainActivity main = login(ann, null);
        main.findViewById(R.id.tab_groups).performClick();
        main.findViewById(R.id.create_group_guide_layout).performClick();
        wm_NewGroupActivity step1 = next(wm_NewGroupActivity.class);
        MenuItem next = done_item(step1);
        EditText name = (EditText) step1.findViewById(R.id.group_name);
        // Whitespace counts as empty: three spaces leave Next disabled.
        name.setText("   ");
        assertFalse(next.isEnabled());      // an empty name is refused
        name.setText("Rope team");
        assertTrue(next.isEnabled());
        // Choosing mid_text is what makes the question fields show.
        step1.findViewById(R.id.mid_text).performClick();       // closed: its question shows
        assertEquals(View.VISIBLE, step1.findViewById(R.id.verifiction_layout).getVisibility());
        ((EditText) step1.findViewById(R.id.welcome_msg)).setText("Welcome to the rope");
        ((EditText) step1.findViewById(R.id.verifiction_msg)).setText("Which knot ties in?");
        click(step1, next);
        wm_ContactsSelectorActivity sel = next(wm_ContactsSelectorActivity.class);
        // Bob and Cy are found by the user IDs typed into the search.
        pick_users(sel, bob[3], cy[3]);
        click(sel, done_item(sel));

        // the chat opens, then the share screen with the group's link, which Ann copies
        wm_TestServers.await("opened", () -> wm_IMMgr.shared_mgr().opened_session_id != null);
        // The new group's ID is read from the manager once it opens the session.
        String id = wm_IMMgr.shared_mgr().opened_session_id;
        // The chat's start is taken out of the queue without building it, so the share screen is
        // the one built next.
        started(wm_ChatActivity.class);
        wm_ShareActivity share = next(wm_ShareActivity.class);
        share.findViewById(R.id.link).performClick();
        pick(R.string.copy_url);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is read back from the clipboard, the same text Dee opens next.
        String link = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://chat.example/g/"));
        wm_IMSession made = server(id);
        assertEquals(2, made.type);
        // Three members: the creator plus the two picked users.
        assertEquals(3, made.members.size());

        // Dee opens the link with the app: the question, her answer
        leave();
        // Dee signs in with the link as the start intent, so the home screen handles it and asks
        // the group's question.
        main = login(dee, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        wm_TestServers.await("question", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog question = ShadowDialog.getLatestDialog();
        // find searches the dialog's whole view tree, first for the question text, then for its
        // first EditText.
        assertNotNull(find(question.getWindow().getDecorView(), TextView.class, "Which knot ties in?"));
        EditText answer = find(question.getWindow().getDecorView(), EditText.class, null);
        answer.setText("a figure eight");
        confirm();
        toasted(R.string.answer_sent);

        // Eve asks too, from her phone; Ann, back, accepts Dee and refuses Eve (system messages 11)
        as(eve, got -> wm_APICaller.shared_caller().send_verification_answer(id, "no idea", got::set));
        leave();
        main = login(ann, null);
        wm_ChatActivity chat = open_group(main, id);
        ListView messages = (ListView) chat.findViewById(R.id.chat_message_listview);
        java.util.Map<String, wm_IMMessage_System11> requests = new java.util.HashMap<>();
        // Requests are keyed by the uuid taken from value2, so repeated scans of the list
        // overwrite entries instead of adding; the wait ends at exactly two distinct senders.
        wm_TestServers.await("requests", () -> {
            for (int i = 0; i < messages.getCount(); i++) {
                if (messages.getItemAtPosition(i) instanceof wm_IMMessage_System11) {
                    wm_IMMessage_System11 m = (wm_IMMessage_System11) messages.getItemAtPosition(i);
                    requests.put(wm_IMMgr.shared_mgr().get_uuid_from_value(m.value2), m);
                }
            }
            return requests.size() == 2;
        });
        // Buttons are clicked on the message's own view, the one its row shows.
        requests.get(dee[0]).get_view().findViewById(R.id.accept_btn).performClick();
        requests.get(eve[0]).get_view().findViewById(R.id.cancel_btn).performClick();
        String accepted = main.getString(R.string.request_accepted), refused = main.getString(R.string.request_refused);
        // The wait needs both the send_status values and the status texts on the two request
        // views, so neither the state nor what is shown can lag behind.
        wm_TestServers.await("answered", () -> requests.get(dee[0]).send_status == 2 && requests.get(eve[0]).send_status == -1
                && accepted.equals(status(requests.get(dee[0]))) && refused.equals(status(requests.get(eve[0]))));
        // Membership is checked on the server, not only in the app.
        assertTrue(server(id).members.contains(dee[0]));
        assertFalse(server(id).members.contains(eve[0]));

        // all four write in it, each read by the other three
        String[][] others = {bob, cy, dee};
        // Bob, Cy and Dee each get a phone; index i of phones, xmpp and others is the same
        // account.
        wm_Phone[] phones = new wm_Phone[3];
        wm_IM_XMPP[] xmpp = new wm_IM_XMPP[3];
        for (int i = 0; i < 3; i++) {
            xmpp[i] = phone(others[i], phones[i] = new wm_Phone());
        }
        ((EditText) chat.findViewById(R.id.chat_input)).setText("on belay");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // Ann's text must reach all three phones before the phones start writing.
        wm_TestServers.await("all got Ann's", () -> phones[0].got("on belay") && phones[1].got("on belay") && phones[2].got("on belay"));
        for (int i = 0; i < 3; i++) {
            String text = "climbing, " + i;
            int me = i;
            // For i = 1, Cy writes, and the wait checks phones 2 (Dee) and 0 (Bob) and that Ann's
            // chat shows the text as its last row; the writer's own phone is not checked.
            xmpp[i].send_msg_to(id, text, "text", null, null, null, UUID.randomUUID().toString(), "", null, null, null);
            wm_TestServers.await("all got " + text, () -> phones[(me + 1) % 3].got(text) && phones[(me + 2) % 3].got(text)
                    && text.equals(((wm_IMMessage) messages.getItemAtPosition(messages.getCount() - 1)).text_content));
        }
    }

    @Test
    public void private_group_from_a_one_to_one_chat() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        wm_MainActivity main = login(ann, null);
        AtomicReference<String> pair = new AtomicReference<>();
        // The one-to-one session is made through the manager, not through screens.
        wm_IMMgr.shared_mgr().new_session_from_uuid(bob[0], false, false, (succ, f, e, sid, n, t, u, sys, sms) -> pair.set(sid));
        wm_TestServers.await("chat with Bob", () -> pair.get() != null);
        wm_SessionDetailsActivity pair_details = details(open_chat(main, R.id.tab_chats, R.id.chat_listview, pair.get()));
        // The "+" tile of a one-to-one chat starts a new group.
        tile(pair_details, pair.get(), null);     // "+" starts a group with Bob in it
        Intent it = started(wm_NewGroupActivity.class);
        // with_uuid carries Bob's uuid to the new-group screen.
        assertEquals(bob[0], it.getStringExtra("with_uuid"));
        // Built from the started intent so with_uuid reaches it.
        wm_NewGroupActivity step1 = open(wm_NewGroupActivity.class, it);
        MenuItem next = done_item(step1);
        ((EditText) step1.findViewById(R.id.group_name)).setText("Duo");
        step1.findViewById(R.id.left_text).performClick();      // private
        click(step1, next);
        wm_ContactsSelectorActivity sel = next(wm_ContactsSelectorActivity.class);
        // No one is picked; Bob comes in through with_uuid, as the member check shows.
        click(sel, done_item(sel));
        // a private group's link is asked for, and offered as a private group's
        Intent share = started(wm_ShareActivity.class);
        assertTrue(share.getBooleanExtra("for_private_group", false));
        wm_IMSession made = server(wm_IMMgr.shared_mgr().opened_session_id);
        // Compared with the type of the closed group in the first test, this group is recorded
        // with a different type.
        assertEquals(1, made.type);
        assertTrue(made.members.contains(bob[0]) && made.members.contains(ann[0]));
    }

    @Test
    public void discovered_group_joined_and_opened_and_a_scanned_code_joins_another() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        // Titles carry Bob's user ID because the discover list also shows groups that other tests
        // on the same server made.
        String hikers = group_as(bob, "Hikers " + bob[3], 0)[0];
        String[] bikers = group_as(bob, "Bikers", 0);
        wm_MainActivity main = login(ann, null);
        wm_GroupDiscoverActivity discover = discover(main);
        ListView rows = (ListView) discover.findViewById(R.id.discover_listview);
        int pos = listed(discover, "Hikers " + bob[3]);
        // The row's status button joins; its row view is rebuilt below to see the new label.
        rows.getAdapter().getView(pos, null, rows).findViewById(R.id.dis_select_status).performClick();
        wm_TestServers.await("joined", () -> wm_IMMgr.shared_mgr().get_session_by_id(hikers) != null);
        View joined = rows.getAdapter().getView(pos, null, rows);
        assertEquals(discover.getString(R.string.discover_joined), ((TextView) joined.findViewById(R.id.dis_select_status)).getText().toString());
        // Tapping a joined group closes the discover screen and opens its chat.
        rows.performItemClick(joined, pos, pos);
        assertTrue(discover.isFinishing());
        started(wm_ChatActivity.class);
        assertEquals(hikers, wm_IMMgr.shared_mgr().opened_session_id);

        // a scanned code: the group joins and opens; a stale one is explained
        wm_QRProcess.shared_process().process(bikers[1].replace("https://chat.example/", "mera://"), main);
        wm_TestServers.await("opened", () -> bikers[0].equals(wm_IMMgr.shared_mgr().opened_session_id));
        assertTrue(server(bikers[0]).members.contains(ann[0]));
        // An ID the server does not know gives the qr_expired toast.
        wm_QRProcess.shared_process().process("https://chat.example/g/stale", main);
        toasted(R.string.qr_expired);
    }

    /** The groups tab's discover entry. */
    private wm_GroupDiscoverActivity discover(wm_MainActivity _main) throws Exception {
        _main.findViewById(R.id.tab_groups).performClick();
        // The discover entry of the groups tab; the tab is clicked first so the entry is the one
        // shown.
        _main.findViewById(R.id.group_discover_guide_layout).performClick();
        return next(wm_GroupDiscoverActivity.class);
    }

    /** Waits until the discover screen lists a group whose title starts with _title; gives its row. */
    private static int listed(wm_GroupDiscoverActivity _discover, String _title) throws Exception {
        ListView rows = (ListView) _discover.findViewById(R.id.discover_listview);
        AtomicReference<Integer> pos = new AtomicReference<>();
        wm_TestServers.await("listed " + _title, () -> {
            // Row 0 is skipped; a title is matched by prefix, so titles with a suffix still match,
            // and with no break the last match wins.
            for (int i = 1; i < rows.getAdapter().getCount(); i++) {
                View v = rows.getAdapter().getView(i, null, rows);
                if (((TextView) v.findViewById(R.id.dis_title)).getText().toString().startsWith(_title)) {
                    pos.set(i);
                }
            }
            return pos.get() != null;
        });
        return pos.get();
    }

    @Test
    public void a_newly_signed_in_account_discovers_the_groups_offered_now() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        group_as(bob, "Early " + bob[3], 0);
        login(ann, null);
        // Ann's app holds a discover list before she leaves, so Bob's must not reuse it.
        wm_TestServers.await("Ann's discover list", () -> wm_IMMgr.shared_mgr().discover_groups != null);
        leave();        // Ann signs out, Bob signs in on the same run of the app
        // Made as Ann through as() while no one is signed in, since her array carries her uuid and
        // password.
        group_as(ann, "Before " + bob[3], 0);
        wm_GroupDiscoverActivity discover = discover(login(bob, null));
        listed(discover, "Before " + bob[3]);
        group_as(ann, "After " + bob[3], 0);
        // The discover screen already open must show a group made after it opened, once the
        // manager fetches again.
        wm_IMMgr.shared_mgr().should_fetch_offline();     // as the account asks on a reconnection
        listed(discover, "After " + bob[3]);
    }

    @Test
    public void forward_pickers_groups_step_finds_a_group_by_its_title_in_any_case() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        // Made by Ann with Bob, so the group is hers and syncs to her app.
        String id = group_as(ann, "Climbers", 0, bob[0])[0];
        wm_MainActivity main = login(ann, null);
        wm_TestServers.await("synced", () -> wm_IMMgr.shared_mgr().get_session_by_id(id) != null);
        wm_SessionsSelectorActivity picker = open(wm_SessionsSelectorActivity.class, new Intent(main, wm_SessionsSelectorActivity.class));
        ((ListView) picker.findViewById(R.id.sessions_selector_listview)).performItemClick(null, 1, 1);     // the groups
        wm_SessionSelectorStep2Activity groups = next(wm_SessionSelectorStep2Activity.class);
        android.view.Menu m = new android.support.v7.view.menu.MenuBuilder(groups);
        groups.onCreateOptionsMenu(m);
        ((android.support.v7.widget.SearchView) m.findItem(R.id.action_search).getActionView()).setQuery("climb", false);
        ListView rows = (ListView) groups.findViewById(R.id.session_selector_setp2_listview);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Climbers", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.session_text)).getText().toString());
    }

    /** The home screen's menu starts a scan; the scanner app answers with _text. */
    private void scan(wm_MainActivity _main, String _text) throws Exception {
        shadowOf(_main).clickMenuItem(R.id.action_scan);
        // The scan goes out as an implicit intent with the scanner's action; it is matched by that
        // action, not by a class.
        Intent it = started("scanner", n -> "com.google.zxing.client.android.SCAN".equals(n.getAction()));
        // The scan text comes back as the result of that very request, as the scanner app would
        // return it.
        shadowOf(_main).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", _text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanned_codes_open_a_chat_join_a_group_or_ask_to_open_a_link() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A scanner activity with a matching filter is registered so the package manager resolves
        // the scan intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        String[] ann = register("Ann"), bob = register("Bob");
        String[] bikers = group_as(bob, "Bikers", 0);
        wm_MainActivity main = login(ann, null);
        // A scanned /m/ link with a user ID opens a one-to-one chat with that user.
        scan(main, "https://chat.example/m/" + bob[3]);
        started(wm_ChatActivity.class);
        assertTrue(wm_IMMgr.shared_mgr().get_session_by_id(wm_IMMgr.shared_mgr().opened_session_id).members.contains(bob[0]));
        // A scanned group link joins the group and opens it.
        scan(main, bikers[1]);
        wm_TestServers.await("joined", () -> bikers[0].equals(wm_IMMgr.shared_mgr().opened_session_id));
        assertTrue(server(bikers[0]).members.contains(ann[0]));
        // A link to another site is not opened at once; the app asks first.
        scan(main, "https://example.org/trails");
        wm_TestServers.await("asked", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, main.getString(R.string.open_url)) != null);
        // plain text is shown; no app opens it (as on a phone, that throws), and its OK closes the dialog
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        scan(main, "Meet at the north gate");
        wm_TestServers.await("shown", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, main.getString(R.string.qr_info)) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void admin_renames_pictures_welcomes_and_asks() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        // Ann is the group's creator, and so its admin in the details.
        String id = group_as(ann, "Ropes", 2, bob[0])[0];
        wm_SessionDetailsActivity d = details(open_group(login(ann, null), id));
        ListView rows = (ListView) d.findViewById(R.id.session_detail_listview);
        View header = rows.getAdapter().getView(0, null, rows);
        // Tapping the picture shows it full screen in a popup window.
        header.findViewById(R.id.group_avatar).performClick();      // the picture full screen
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        MenuItem edit = done_item(d);
        // The done item is clicked twice: the first click enters edit mode, the second saves the
        // name and picture.
        click(d, edit);
        ((EditText) header.findViewById(R.id.name)).setText("Ropes and knots");
        // Reading storage is granted so the picker button starts the picker screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        header.findViewById(R.id.picker).performClick();
        started(wm_ImagesPickerActivity.class);
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // The crop result is handed straight to the picker's singleton, without building the
        // picker screen.
        AndroidImagePicker.getInstance().notifyImageCropComplete(picture, 1f);
        wm_InfoEditLayout edit_header = (wm_InfoEditLayout) header.findViewById(R.id.profile_header);
        wm_TestServers.await("cropped", () -> edit_header.get_pick_image_data() != null);
        click(d, edit);
        // The title is polled on the server, while the picture is checked on the local session.
        wm_TestServers.await("renamed", () -> "Ropes and knots".equals(server(id).title));
        assertNotNull(wm_IMMgr.shared_mgr().get_session_by_id(id).get_picture_data());

        edit_text(d, 1, "Welcome, roped ones");
        wm_TestServers.await("welcome", () -> "Welcome, roped ones".equals(server(id).welcome_msg));
        edit_text(d, 2, "Your favourite knot?");
        // The question is checked on the local session, not on the server.
        wm_TestServers.await("question", () -> "Your favourite knot?".equals(wm_IMMgr.shared_mgr().get_session_by_id(id).verification));
    }

    /** Row _position of the details opens the input screen; _text comes back from it. */
    private void edit_text(wm_SessionDetailsActivity _d, int _position, String _text) throws Exception {
        row(_d, _position);
        Intent it = started(wm_InputActivity.class);
        // The input screen is built from the intent the details started, so the result goes back
        // through that intent.
        wm_InputActivity input = open(wm_InputActivity.class, it);
        MenuItem done = done_item(input);
        ((EditText) input.findViewById(R.id.content)).setText(_text);
        click(input, done);
        // Robolectric does not pass results between controllers by itself, so the input screen's
        // result is fed to the details by hand.
        shadowOf(_d).receiveResult(it, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    @Test
    public void admin_adds_removes_members_and_admins() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob"), cy = register("Cy"), dee = register("Dee");
        String id = group_as(ann, "Crew", 2, bob[0])[0];
        wm_SessionDetailsActivity d = details(open_group(login(ann, null), id));
        tile(d, id, null);
        wm_ContactsSelectorActivity sel = next(wm_ContactsSelectorActivity.class);
        // Dee blocks Ann before being picked, so her token is added but the server leaves her out.
        as(dee, got -> wm_APICaller.shared_caller().be_blocked(ann[0], got::set));
        pick_users(sel, cy[3], dee[3]);     // Dee, who blocked Ann, is not added
        click(sel, done_item(sel));
        wm_TestServers.await("added", () -> server(id).members.contains(cy[0]));
        assertFalse(server(id).members.contains(dee[0]));
        // The toast names the blocked user by display name.
        assertEquals(d.getString(R.string.blocked_members, "Dee"), ShadowToast.getTextOfLatestToast());

        tile(d, id, bob[0]);
        pick(R.string.add_to_admin);
        wm_TestServers.await("admin", () -> server(id).admins.contains(bob[0]));
        tile(d, id, bob[0]);
        pick(R.string.remove_from_admin);
        wm_TestServers.await("not admin", () -> !server(id).admins.contains(bob[0]));
        // Ann is then the only admin, so her removal is refused with a toast.
        tile(d, id, ann[0]);        // the only admin stays one
        pick(R.string.remove_from_admin);
        toasted(R.string.atleast_one_admin);

        // tile indexes into the local session's members, so Cy must be there first or the "+"
        // would be tapped.
        wm_TestServers.await("cy shown", () -> wm_IMMgr.shared_mgr().get_session_by_id(id).members.contains(cy[0]));
        tile(d, id, cy[0]);
        pick(R.string.remove_member_menu);
        wm_TestServers.await("removed", () -> !server(id).members.contains(cy[0]));
        tile(d, id, bob[0]);
        pick(R.string.view);
        // View opens the member's contact card with that member's uuid.
        assertEquals(bob[0], started(wm_ContactCardActivity.class).getStringExtra("m_contact_uuid"));
    }

    @Test
    public void details_open_for_a_member_who_has_no_name() throws Exception {
        // register(null) gives Ann no display name, so the details must build rows for a nameless
        // member.
        String[] ann = register(null), bob = register("Bob"), cy = register("Cy");
        String id = group_as(bob, "Nameless", 0, ann[0], cy[0])[0];
        wm_SessionDetailsActivity d = details(open_group(login(ann, null), id));
        ListView rows = (ListView) d.findViewById(R.id.session_detail_listview);
        assertTrue(rows.getAdapter().getCount() > 0);
    }

    /** The session picked in the selector comes back (wm_ForwardEvent); _text is sent into it. */
    private void send_to(String _id, String _me, String _text) throws Exception {
        // The selector's start is taken from the queue; the selection is then simulated by posting
        // a ForwardEvent on the default EventBus.
        started(wm_SessionsSelectorActivity.class);
        EventBus.getDefault().post(new wm_ForwardEvent(wm_IMMgr.shared_mgr().get_session_by_id(_id)));
        wm_TestServers.await("sent: " + _text, () -> {
            ArrayList<wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(_id, _me, 0, 10);
            // Up to 10 messages of the session are loaded; the wait ends once one has the text and
            // send_status 1.
            return m != null && m.stream().anyMatch(x -> _text.equals(x.text_content) && x.send_status == 1);
        });
    }

    @Test
    public void link_and_qr_are_shared_sent_and_saved() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        String id = group_as(ann, "Open air", 0, bob[0])[0];
        wm_SessionDetailsActivity d = details(open_group(login(ann, null), id));
        // Row 3 of the details shares the link.
        row(d, 3);      // share the link
        wm_ShareActivity share = next(wm_ShareActivity.class);
        share.findViewById(R.id.share).performClick();
        Intent sheet = sheet();
        String link = ((TextView) share.findViewById(R.id.link)).getText().toString();
        assertTrue(link, link.startsWith("https://chat.example/g/"));
        // The shared text ends with the link the screen shows.
        assertTrue(sheet.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        share.findViewById(R.id.link).performClick();
        pick(R.string.preview);     // the link's page, sent to a chat from its menu
        wm_WebViewActivity web = next(wm_WebViewActivity.class);
        shadowOf(web).clickMenuItem(R.id.action_settings);
        pick(R.string.send_to_chat);
        send_to(id, ann[0], link);
        // The web page's controller, the newest, is removed from m_open before being destroyed, so
        // leave does not try it again.
        m_open.remove(m_open.size() - 1).pause().stop().destroy();      // back from the page
        share.findViewById(R.id.link).performClick();
        pick(R.string.send_to_chat);
        // Sent from the share screen, the text is the share_group_link line with the group title,
        // then a colon, a newline and the link.
        send_to(id, ann[0], share.getString(R.string.share_group_link, "Open air") + ":\n" + link);

        row(d, 4);      // the QR card: share sheet, gallery, full screen
        wm_ShareActivity qr = next(wm_ShareActivity.class);
        qr.findViewById(R.id.qr_code).performClick();
        pick(R.string.share_to);
        Intent png = sheet();       // a content address of the app's provider that the receiving app can open
        assertEquals("image/png", png.getType());
        Uri stream = png.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI whose authority is the package name plus
        // ".fileprovider".
        assertEquals("content://" + qr.getPackageName() + ".fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        // The read grant lets the receiving app open the URI.
        assertTrue((png.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] head = new byte[4];
        try (java.io.DataInputStream in = new java.io.DataInputStream(qr.getContentResolver().openInputStream(stream))) {
            in.readFully(head);
        }
        // Bytes 1 to 3 of the PNG signature spell "PNG", so only a real PNG passes.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        qr.findViewById(R.id.qr_code).performClick();
        pick(R.string.save_to_phone);
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> saved =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // The newest insert into the content resolver is the saved image, stored as JPEG.
        assertEquals("image/jpeg", saved.get(saved.size() - 1).getContentValues().getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
        qr.findViewById(R.id.qr_code).performClick();
        pick(R.string.preview);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void member_quits_and_a_group_left_behind_is_deleted() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        // Two groups made by Bob with Ann in them: she quits one, and is removed from the other.
        String quit = group_as(bob, "Quitters", 1, ann[0])[0], gone = group_as(bob, "Gone", 1, ann[0])[0];
        wm_MainActivity main = login(ann, null);
        wm_SessionDetailsActivity d = details(open_group(main, quit));
        row(d, 1);      // the welcome text, to read only
        assertEquals("Hello", started(wm_TextViewActivity.class).getStringExtra("text"));
        // Row 8 quits; the confirm answers its alert.
        row(d, 8);
        confirm();
        // The group must be gone from the app and Ann gone from its members on the server.
        wm_TestServers.await("quit", () -> wm_IMMgr.shared_mgr().get_session_by_id(quit) == null && !server(quit).members.contains(ann[0]));
        // After quitting, the home screen is on tab index 1.
        assertEquals(1, main.current_tab());

        // Bob removes Ann from the other; the next sync tells her app, and she deletes it
        d = details(open_group(main, gone));
        as(bob, got -> wm_APICaller.shared_caller().remove_session_member(gone, ann[0], (succ, m, a, r, sms) -> got.set(succ)));
        // Without this the app would not learn of the removal until its next reconnection.
        wm_IMMgr.shared_mgr().should_fetch_offline();     // as the account asks on a reconnection
        wm_TestServers.await("synced", () -> !wm_IMMgr.shared_mgr().get_session_by_id(gone).members.contains(ann[0]));
        // For a group Ann was removed from, row 8 deletes it with no alert, and the details close.
        row(d, 8);
        wm_TestServers.await("deleted", () -> wm_IMMgr.shared_mgr().get_session_by_id(gone) == null);
        assertTrue(d.isFinishing());
    }

    @Test
    public void first_run_guide_shows_each_step_once_and_is_kept_by_the_server() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob");
        String id = group_as(bob, "Guided", 1, ann[0])[0];
        wm_MainActivity main = login(ann, null);
        wm_UserInfo info = wm_UserInfo.shared_userinfo();
        main.findViewById(R.id.tab_groups).performClick();
        main.findViewById(R.id.create_group_guide_layout).performClick();
        wm_NewGroupActivity step1 = next(wm_NewGroupActivity.class);
        // Focus is what makes each screen show its guide step; its flag on the user info then
        // turns true.
        step1.onWindowFocusChanged(true);
        assertTrue(info.guide_new_group_2);
        ((EditText) step1.findViewById(R.id.group_name)).setText("Guides");
        click(step1, done_item(step1));
        next(wm_ContactsSelectorActivity.class).onWindowFocusChanged(true);
        assertTrue(info.guide_new_group_1);
        open_group(main, id).onWindowFocusChanged(true);
        assertTrue(info.guide_new_group_3);
        // The home screen's step shows a second after it resumes, so the looper is run two seconds
        // ahead.
        m_open.get(0).pause().resume();     // back on the home screen: step 4 a second later
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(info.guide_new_group_4);

        // the server keeps it: on this device anew, the sign-in brings the guide as done
        leave();
        AtomicReference<String> uuid = new AtomicReference<>();
        // A fresh sign-in after leave: the saved guide flag can only have come back from the
        // server.
        wm_APICaller.shared_caller().auth_user(ann[3], null, ann[1], (u, p, x, succ, err) -> uuid.set(u));
        wm_TestServers.await("auth_user", () -> uuid.get() != null);
        assertTrue(wm_MailStore.shared_store().load_info_boolean(ann[0], "guide_create_groups"));
    }

    /** The phone's address book (a device): one contact with a mobile number. */
    public static class wm_AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Phone-number queries get one mobile contact; the contact list URI gets one ID; any other
         * URI gets an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c;
            // Matched by prefix, so filtered phone URIs below it also get the row.
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                c = new MatrixCursor(new String[] {Phone.NORMALIZED_NUMBER, Phone.DISPLAY_NAME, Phone.TYPE});
                c.addRow(new Object[] {"+15550100", "Gran", Phone.TYPE_MOBILE});
            } else {
                c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
                // Only the exact Contacts URI gets the ID row.
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    c.addRow(new Object[] {7});
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void invite_all_makes_a_group_and_the_server_texts_the_phones() throws Exception {
        // The fake address book is registered under the contacts authority, so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(wm_AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        wm_MainActivity main = login(register("Ann"), null);
        main.findViewById(R.id.tab_contacts).performClick();
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        // More than one row means the address book has been read; row 0 is the "invite all" entry.
        wm_TestServers.await("address book read", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 1);
        contacts.performItemClick(null, 0, 0);      // "invite all"
        wm_InviteAllActivity invite = next(wm_InviteAllActivity.class);
        invite.findViewById(R.id.selector_all_done).performClick();
        String tip = main.getString(R.string.invitation_group, "Gran");
        // The toast names the contact who was texted.
        wm_TestServers.await("texted", () -> tip.equals(ShadowToast.getTextOfLatestToast()));
        started(wm_ChatActivity.class);
        // The group made from the invitation gets the same type as the closed group in the first
        // test.
        assertEquals(2, server(wm_IMMgr.shared_mgr().opened_session_id).type);
    }

    private static String status(wm_IMMessage _request) {
        // Reads the status text on the request message's own view.
        return ((TextView) _request.get_view().findViewById(R.id.status_msg)).getText().toString();
    }

    /** The first view of _cls under _v (showing _text, if given). */
    private static <T extends View> T find(View _v, Class<T> _cls, String _text) {
        // Pre-order, depth first: a view is checked before its children. When _text is given the
        // view is cast to TextView, so _cls must be a TextView type.
        if (_cls.isInstance(_v) && (_text == null || _text.equals(((TextView) _v).getText().toString()))) {
            return _cls.cast(_v);
        }
        if (_v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _v).getChildCount(); i++) {
                T t = find(((ViewGroup) _v).getChildAt(i), _cls, _text);
                if (t != null) {
                    return t;
                }
            }
        }
        // Null when no view under _v matches, which the waits above poll on.
        return null;
    }
}
