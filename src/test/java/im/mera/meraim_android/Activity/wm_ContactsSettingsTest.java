/*
 * Walks the app's contacts tab and settings tab from a cold start, as a user would, under
 * Robolectric. Each test first sets up server-side state through direct HTTPS calls (api, as,
 * user, verify): users, friendships, bound e-mails. It then logs in through the real login screens
 * and moves between screens by clicking views, catching each started intent with started and
 * building the next activity by hand with open. Every controller that open builds is recorded in
 * m_open, so close_all and restart can tear all screens down newest first while the account stays
 * stored. m_main holds the live home screen that login or restart last opened.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import javax.net.ssl.HttpsURLConnection;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_ContactsView;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab and the settings tab as a user meets them from the app's start, against the
 * replacement servers: phone book and friends, the contact card, chat settings (e-mails, pushes
 * from strangers, blocked users), sharing, the about pages and a user found by a shared link.
 * A restart closes every screen and opens the home screen again; the server keeps its state.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_ContactsSettingsTest {
    /**
     * API calls carry this hash as pw, while login types the plain "secret1" into the auth screen,
     * so the two spellings must stay in step or the app's login and the direct calls stop
     * matching.
     */
    private static final String PW = wm_APICaller.md5("secret1");

    @BeforeClass
    public static void servers() {
        // Runs once before any test of the class, so all tests share one server and its state.
        // Each test therefore registers fresh random users rather than reusing names.
        wm_TestServers.start();
    }

    /** The phone's address book as the contacts provider gives it out: two people, one with a Chinese name. */
    public static class wm_PhoneBook extends ContentProvider {
        /**
         * Each row is {contact id, display name, normalized number}, and query reads the columns
         * by these indexes, so the order inside a row matters.
         */
        static final String[][] PEOPLE = {{"1", "Ann Lee", "+15550001001"}, {"2", "张伟", "+15550001002"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri _uri, String[] _cols, String _sel, String[] _args, String _order) {
            // Only two paths give data: /data/phones (the phone numbers table) and /contacts (the
            // contact ids). Any other contacts URI gets a null cursor.
            boolean phones = _uri.getPath().equals("/data/phones");
            if (!phones && !_uri.getPath().equals("/contacts")) {
                return null;
            }
            // The phones cursor takes its values in the order p[0], p[2], p[1] so they line up
            // with CONTACT_ID, NORMALIZED_NUMBER and DISPLAY_NAME.
            MatrixCursor c = new MatrixCursor(phones ? new String[] {Phone.CONTACT_ID, Phone.NORMALIZED_NUMBER, Phone.DISPLAY_NAME, Phone.TYPE}
                    : new String[] {ContactsContract.Contacts._ID});
            for (String[] p : PEOPLE) {
                // For /contacts every person gives one id row, whatever the selection asks.
                if (!phones) {
                    c.addRow(new Object[] {p[0]});
                } else if ((Phone.CONTACT_ID + " = " + p[0]).equals(_sel)) {
                    c.addRow(new Object[] {p[0], p[2], p[1], Phone.TYPE_MOBILE});
                }
            }
            return c;
        }

        @Override
        public String getType(Uri _uri) {
            return null;
        }

        @Override
        public Uri insert(Uri _uri, ContentValues _values) {
            return null;
        }

        @Override
        public int delete(Uri _uri, String _sel, String[] _args) {
            return 0;
        }

        @Override
        public int update(Uri _uri, ContentValues _values, String _sel, String[] _args) {
            return 0;
        }
    }

    /**
     * Controllers in the order open built them. close_all reverses and then clears this list.
     */
    private final ArrayList<ActivityController<? extends Activity>> m_open = new ArrayList<>();
    private ActivityController<wm_MainActivity> m_main;

    @After
    public void logout() {
        // Screens close before the account is deleted, so no screen is left running against a
        // removed account.
        close_all();
        wm_IMAccount.shared_account().delete_account();
    }

    private void close_all() {
        // Reversing closes the newest screen first, the way a back stack unwinds.
        Collections.reverse(m_open);
        for (ActivityController<? extends Activity> c : m_open) {
            if (c.get() instanceof wm_MainActivity) wm_TestServers.stop_group_tips(c.get());
            // A controller whose activity already finished can throw on pause, stop or destroy.
            // The exception is swallowed so the remaining screens still close.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        m_open.clear();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> _cls, Intent _it) {
        // setup() drives create, start, resume and visible in one call. The idle that follows runs
        // whatever those callbacks posted to the main looper.
        ActivityController<T> c = Robolectric.buildActivity(_cls, _it).setup();
        m_open.add(c);
        idle();
        return c;
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now, without moving the clock. Delayed work
        // needs ShadowLooper.idleMainLooper with a duration, as the search steps do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until _from starts a screen of _cls (or, with null, any intent) and gives its intent. */
    private static Intent started(Activity _from, Class<?> _cls) throws Exception {
        AtomicReference<Intent> it = new AtomicReference<>();
        wm_TestServers.await("start " + _cls, () -> {
            // getNextStartedActivity removes the intent from the queue. A non-matching intent seen
            // while waiting is dropped for good, so an earlier unrelated start cannot be fetched
            // later.
            Intent n = shadowOf(_from).getNextStartedActivity();
            // A class is matched by its component's class name, so an implicit intent (null
            // component) only matches when _cls is null.
            if (n != null && (_cls == null || (n.getComponent() != null && n.getComponent().getClassName().equals(_cls.getName())))) {
                it.set(n);
            }
            return it.get() != null;
        });
        return it.get();
    }

    private <T extends Activity> T next(Activity _from, Class<T> _cls) throws Exception {
        return open(_cls, started(_from, _cls)).get();
    }

    // ---- the replacement server, as the user's other phones (and the mail's link) reach it

    private static JSONObject api(String... _kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time; an odd count runs past the array's end. Only values are
        // URL-encoded: ("act","register_user","name","A B") gives act=register_user&name=A+B.
        for (int i = 0; i < _kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(_kv[i]).append('=').append(URLEncoder.encode(_kv[i + 1], "UTF-8"));
        }
        // Every call posts a form to the same endpoint, and the act key selects the operation.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.chat.example/api.php").openConnection();
        c.setReadTimeout(20000);
        // setDoOutput makes the request a POST. Reading the input stream below sends it and waits
        // for the reply, which is limited by the 20-second read timeout.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject r = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Every call must answer result 1. The whole reply is the failure message, so a refused
        // call shows what the server said.
        assertEquals(r.toString(), 1, r.getIntValue("result"));
        return r;
    }

    /** An act of the user {uid, uuid}; gives the reply's data. */
    private static JSONObject as(String[] _user, String _act, String... _kv) throws Exception {
        // The six fixed entries (act, uuid, pw) come first and the caller's pairs follow. as(ann,
        // "be_friends", "friend_uuid", x) posts act=be_friends&uuid=<ann
        // uuid>&pw=<hash>&friend_uuid=x.
        String[] all = new String[_kv.length + 6];
        System.arraycopy(new String[] {"act", _act, "uuid", _user[1], "pw", PW}, 0, all, 0, 6);
        System.arraycopy(_kv, 0, all, 6, _kv.length);
        return api(all).getJSONObject("data");
    }

    /** A user ID registered on another phone: {uid, uuid}. */
    private static String[] user(String _name) throws Exception {
        // "c" plus the first eight hex characters of a random UUID gives a 9-character uid that is
        // new on each run, because the server keeps users between tests.
        String uid = "c" + UUID.randomUUID().toString().substring(0, 8);
        return new String[] {uid, api("act", "register_user", "uid", uid, "name", _name, "pw", PW).getJSONObject("data").getString("uuid")};
    }

    /** The user opens the link of the verification mail. */
    private static void verify(String _email) throws Exception {
        // The address goes into the query unencoded. The addresses built here hold only letters,
        // digits, dots and '@'.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.chat.example/verify_email?email=" + _email).openConnection();
        // The link must answer exactly "OK", or the address is not taken as verified.
        assertEquals("OK", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---- the app's screens

    private static MenuItem done_item(Activity _a, int _id) {
        // The activity fills a fresh RoboMenu, so the item is whatever its onCreateOptionsMenu
        // creates. click passes it straight to onOptionsItemSelected, bypassing any toolbar.
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(_a);
        _a.onCreateOptionsMenu(m);
        return m.findItem(_id);
    }

    private static void click(Activity _a, MenuItem _item) {
        _a.onOptionsItemSelected(_item);
        idle();
    }

    private static void ok_dialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks _item in the latest choice dialog. */
    private static void pick(String _item) {
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // Adapter items are compared to the label with equals, so the choice list must hold the
        // strings themselves. The position doubles as the id.
        int i = adapter_texts(items).indexOf(_item);
        assertTrue("no item " + _item, i >= 0);
        items.getOnItemClickListener().onItemClick(items, null, i, i);
        idle();
    }

    private static ArrayList<Object> adapter_texts(ListView _l) {
        ArrayList<Object> r = new ArrayList<>();
        for (int i = 0; i < _l.getAdapter().getCount(); i++) {
            r.add(_l.getAdapter().getItem(i));
        }
        return r;
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip. Nothing copied yet means a null clip and a
        // NullPointerException.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The texts a list row shows, by position (-1 when no row shows _text). */
    private static int row(ListView _l, String _text) {
        // Each row's view is built fresh with a null convertView, and the first row whose gathered
        // texts include _text wins. The match is exact, so "Bob" does not find a row that shows
        // only "Bobby".
        for (int i = 0; i < _l.getAdapter().getCount(); i++) {
            if (texts(_l.getAdapter().getView(i, null, _l)).contains(_text)) {
                return i;
            }
        }
        return -1;
    }

    private static ArrayList<String> texts(View _v) {
        ArrayList<String> r = new ArrayList<>();
        // Only this view's own visibility is checked. A visible, non-empty TextView inside a GONE
        // parent still counts, while a hidden or empty one never does.
        if (_v instanceof TextView && _v.getVisibility() == View.VISIBLE && ((TextView) _v).getText().length() > 0) {
            r.add(((TextView) _v).getText().toString());
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // ViewGroup.
        for (int i = 0; _v instanceof ViewGroup && i < ((ViewGroup) _v).getChildCount(); i++) {
            r.addAll(texts(((ViewGroup) _v).getChildAt(i)));
        }
        return r;
    }

    private static void tap(ListView _l, String _text) {
        int i = row(_l, _text);
        assertTrue("no row " + _text, i >= 0);
        // The click gets a freshly built row view, and the position doubles as the id.
        _l.performItemClick(_l.getAdapter().getView(i, null, _l), i, i);
        idle();
    }

    /** The app's start, the login screen, the user ID login, then the home screen, online. */
    private wm_MainActivity login(String _uid) throws Exception {
        // Opened with no intent, the home screen must start the login screen for the next line to
        // find it.
        ActivityController<wm_MainActivity> start = open(wm_MainActivity.class, null);
        ActivityController<wm_LoginActivity> login = open(wm_LoginActivity.class, started(start.get(), wm_LoginActivity.class));
        login.get().findViewById(R.id.login_id).performClick();
        wm_IMAuthActivity auth = next(login.get(), wm_IMAuthActivity.class);
        // The login screen is paused and stopped while the auth screen covers it;
        // restart().resume() brings it back after the auth screen finishes.
        login.pause().stop();
        ((TextView) auth.findViewById(R.id.user_mera_id)).setText(_uid);
        ((EditText) auth.findViewById(R.id.new_pwd)).setText("secret1");
        click(auth, done_item(auth, R.id.action_done));
        // Finishing the auth screen is the signal that the server accepted the uid and password.
        wm_TestServers.await("logged in", auth::isFinishing);
        login.restart().resume();
        m_main = open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        // m_main is taken out before close_all, so only the first home screen, the login screen
        // and the auth screen are destroyed. It is then put back to stay open.
        m_open.remove(m_main);
        close_all();
        m_open.add(m_main);
        // The screens alone do not show that the IM connection is up, so the account's logged_in
        // state is waited on as well.
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());
        return m_main.get();
    }

    /** Every screen closes; the app's start opens the home screen again, online. */
    private wm_MainActivity restart() throws Exception {
        // Everything, the home screen included, is destroyed. The stored account lets the new home
        // screen skip the login screens.
        close_all();
        m_main = open(wm_MainActivity.class, null);
        wm_TestServers.await("xmpp again", () -> wm_IMAccount.shared_account().logged_in());
        return m_main.get();
    }

    private static wm_ContactsView contacts_tab(wm_MainActivity _main) {
        _main.findViewById(R.id.tab_contacts).performClick();
        idle();
        // The contact list is read only after the tab switch, once the idle has run what the click
        // posted.
        return (wm_ContactsView) _main.findViewById(R.id.contact_list);
    }

    private wm_ContactCardActivity card_of(wm_MainActivity _main, String _name) throws Exception {
        wm_ContactsView list = contacts_tab(_main);
        // Friends arrive from the server asynchronously, so the row is waited for rather than
        // expected at once.
        wm_TestServers.await(_name + " listed", () -> row(list, _name) >= 0);
        tap(list, _name);
        return next(_main, wm_ContactCardActivity.class);
    }

    /** Settings tab, row _row: the screen it opens. */
    private <T extends Activity> T settings_row(wm_MainActivity _main, int _row, Class<T> _cls) throws Exception {
        // Tab 3 is the settings tab. The rows used by these tests are 2 (share link), 3 (QR code),
        // 4 (web version), 6 (chat settings) and 8 (about).
        _main.switch_to_tab(3);
        ((ListView) _main.findViewById(R.id.setting_listview)).performItemClick(null, _row, _row);
        return next(_main, _cls);
    }

    @Test
    public void phone_contacts_and_friends_show_under_their_letters_and_a_phone_contact_is_invited() throws Exception {
        // The provider serves the contacts authority for this test only. The READ_CONTACTS grant
        // lets the app read it once logged in.
        Robolectric.setupContentProvider(wm_PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Tyra and Tyson share the letter T, which the "ty" search below depends on.
        String[] ann = user("Ann"), bob = user("Bob"), tyra = user("Tyra"), tyson = user("Tyson");
        as(ann, "be_friends", "friend_uuid", bob[1]);
        as(ann, "be_friends", "friend_uuid", tyra[1]);
        as(ann, "be_friends", "friend_uuid", tyson[1]);
        wm_MainActivity main = login(ann[0]);
        wm_ContactsView list = contacts_tab(main);
        // Each name must sit at a position above 0, so none of them is the list's first row.
        wm_TestServers.await("listed", () -> row(list, "Bob") > 0 && row(list, "张伟") > 0 && row(list, "Ann Lee") > 0 && row(list, "Tyson") > 0 && row(list, "Tyra") > 0);
        assertEquals(Collections.singletonList("A"), texts(list.getAdapter().getView(row(list, "Ann Lee"), null, list).findViewById(R.id.section)));
        assertEquals(Collections.singletonList("B"), texts(list.getAdapter().getView(row(list, "Bob"), null, list).findViewById(R.id.section)));
        // 张伟 is filed under Z, the first letter of its pinyin.
        assertEquals(Collections.singletonList("Z"), texts(list.getAdapter().getView(row(list, "张伟"), null, list).findViewById(R.id.section)));
        // Waits until the phone book has been sent to the server once.
        wm_TestServers.await("uploaded once", wm_UserInfo.shared_userinfo()::is_put_contacts_done);

        // a search shows the matches only, without the A-Z bar
        main.search_q("bo");
        // Moves the clock 300 ms so delayed search work runs before the list is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.sidrbar).getVisibility());
        assertEquals(-1, row(list, "Ann Lee"));
        assertTrue(row(list, "Bob") > 0);
        // the two T friends found (Tyra, Tyson) show one "T" header between them
        main.search_q("ty");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ArrayList<String> sections = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sections.addAll(texts(list.getAdapter().getView(i, null, list).findViewById(R.id.section)));
        }
        assertEquals(Collections.singletonList("T"), sections);
        // Clearing the query brings back the full list that the tap below needs.
        main.search_q("");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // a phone contact's card invites by SMS, which the server sends
        tap(list, "Ann Lee");
        wm_ContactCardActivity card = next(main, wm_ContactCardActivity.class);
        ((ListView) card.findViewById(R.id.contact_card_listview)).performItemClick(null, 2, 2);
        wm_TestServers.await("invited", () -> card.getString(R.string.invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alias_block_and_unblock_reach_the_server_and_stay_after_a_restart() throws Exception {
        String[] ann = user("Ann"), bob = user("Bob");
        as(ann, "be_friends", "friend_uuid", bob[1]);
        wm_ContactCardActivity card = card_of(login(ann[0]), "Bob");
        ListView rows = (ListView) card.findViewById(R.id.contact_card_listview);
        // Row 1 is the alias row. Its intent is kept so the result can be handed back to the card
        // with it.
        rows.performItemClick(null, 1, 1);
        Intent it = started(card, wm_InputActivity.class);
        wm_InputActivity input = open(wm_InputActivity.class, it).get();
        ((EditText) input.findViewById(R.id.content)).setText("Bobby");
        click(input, done_item(input, R.id.action_done));
        // Builds that are opened by hand do not pass results between each other. receiveResult
        // gives the card the input screen's result code and data, matched by the same intent.
        shadowOf(card).receiveResult(it, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        wm_TestServers.await("alias", () -> "Bobby".equals(wm_Contacts.shared_contacts().get_uuid_alias(bob[1])));
        // the block switch (row 2 after the header), confirmed
        ((Switch) rows.getAdapter().getView(2, null, rows).findViewById(R.id.block)).performClick();
        ok_dialog();
        wm_TestServers.await("blocked", () -> wm_IMFriends.shared_friends().is_blocked(bob[1]));
        JSONObject info = as(ann, "get_user_info");
        // The server must list Bob as the only blocked user and keep the alias "Bobby" as the
        // first alias entry.
        assertEquals("[\"" + bob[1] + "\"]", info.getJSONArray("blocked").toString());
        assertEquals("Bobby", info.getJSONArray("alias").getJSONObject(0).getString("alias"));

        wm_MainActivity main = restart();
        // After the restart the alias still names the friend and is at position 0 in both lists.
        assertEquals(0, row(contacts_tab(main), "Bobby"));
        wm_IMBlocksActivity blocks = blocked_list(main);
        ListView blocked = (ListView) blocks.findViewById(R.id.block_listview);
        assertEquals(0, row(blocked, "Bobby"));
        card = card_of(main, "Bobby");
        rows = (ListView) card.findViewById(R.id.contact_card_listview);
        ((Switch) rows.getAdapter().getView(2, null, rows).findViewById(R.id.block)).performClick();
        // Unblocking goes through with no dialog, and the server's blocked list becomes empty.
        wm_TestServers.await("unblocked", () -> !wm_IMFriends.shared_friends().is_blocked(bob[1]));
        assertTrue(as(ann, "get_user_info").getJSONArray("blocked").isEmpty());

        blocks = blocked_list(restart());
        // With nothing blocked, the empty hint is shown and the list has no rows.
        assertEquals(View.VISIBLE, blocks.findViewById(R.id.hint).getVisibility());
        assertEquals(0, ((ListView) blocks.findViewById(R.id.block_listview)).getAdapter().getCount());
    }

    private wm_IMBlocksActivity blocked_list(wm_MainActivity _main) throws Exception {
        // Row 6 of the settings tab is chat settings; its blocked row opens the block list.
        wm_ChatSettingsActivity s = settings_row(_main, 6, wm_ChatSettingsActivity.class);
        return chat_settings_row(s, s.getString(R.string.blocked), wm_IMBlocksActivity.class);
    }

    /** ChatSettings' row _text opens the screen _cls. */
    private <T extends Activity> T chat_settings_row(wm_ChatSettingsActivity _s, String _text, Class<T> _cls) throws Exception {
        tap((ListView) _s.findViewById(R.id.chat_setting_listview), _text);
        return next(_s, _cls);
    }

    private static ArrayList<String> email_row(wm_ChatSettingsActivity _s, String _email) {
        ListView l = (ListView) _s.findViewById(R.id.chat_setting_listview);
        int i = row(l, _email);
        // Gives the texts of the row that shows the address, or an empty list when no row does. A
        // pending address also shows the verifying text; a bound one shows the address alone.
        return i < 0 ? new ArrayList<String>() : texts(l.getAdapter().getView(i, null, l));
    }

    @Test
    public void emails_and_stranger_pushes_reach_the_server_and_stay_after_a_restart() throws Exception {
        String[] ann = user("Ann"), carl = user("Carl");
        // Both addresses derive from fresh uids, so no earlier run can have bound them.
        String taken = carl[0] + "@mail.test", mine = ann[0] + "@mail.test";
        // Carl binds and verifies his address first, so Ann's try with it must be refused.
        as(carl, "bind_email", "email", taken);
        verify(taken);
        wm_ChatSettingsActivity settings = settings_row(login(ann[0]), 6, wm_ChatSettingsActivity.class);
        ListView rows = (ListView) settings.findViewById(R.id.chat_setting_listview);
        // The stranger-push switch sits in the last row and starts checked.
        Switch push = (Switch) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.stranger_push);
        assertTrue(push.isChecked());
        int dialogs = ShadowDialog.getShownDialogs().size();
        push.performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());      // one tap, one request
        // The switch's off state must reach the account locally and the server's user info.
        wm_TestServers.await("push off", () -> !wm_IMAccount.shared_account().get_stranger_push());
        assertFalse(as(ann, "get_user_info").getBooleanValue("stranger_push"));

        // an address that is no address, then one another user has: refused, with the app's messages
        tap(rows, settings.getString(R.string.add_bind_email));
        Intent it = started(settings, wm_IMAddEmailActivity.class);
        wm_IMAddEmailActivity add = open(wm_IMAddEmailActivity.class, it).get();
        MenuItem done = done_item(add, R.id.action_done);
        EditText input = (EditText) add.findViewById(R.id.input_email);
        TextView fail = (TextView) add.findViewById(R.id.add_email_fail);
        input.setText("ann@mail");
        // "ann@mail" has no dot in its domain, so done stays disabled.
        assertFalse(done.isEnabled());
        input.setText(taken);
        // The address is checked against the server while it is typed. Carl's address shows the
        // formatted email_bounded message naming it.
        wm_TestServers.await("taken", () -> String.format(add.getString(R.string.email_bounded), taken).equals(fail.getText().toString()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);     // the screen as drawn
        // Done is tapped despite the warning; the server refuses, bind_failed shows, and the
        // screen stays open.
        click(add, done);
        wm_TestServers.await("refused", () -> add.getString(R.string.bind_failed).equals(fail.getText().toString()));
        assertFalse(add.isFinishing());

        // her own address: pending until she opens the mail's link; the mail can be sent again
        input.setText(mine);
        // A free, well-formed address hides the warning and enables done.
        wm_TestServers.await("free", () -> fail.getVisibility() == View.GONE && done.isEnabled());
        click(add, done);
        wm_TestServers.await("added", add::isFinishing);
        shadowOf(settings).receiveResult(it, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Until the mail's link is opened, the new row shows the verifying text.
        assertTrue(email_row(settings, mine).contains(settings.getString(R.string.verifying)));
        wm_IMEmailDetailsActivity details = chat_settings_row(settings, mine, wm_IMEmailDetailsActivity.class);
        // The resend button shows only for a pending address, and after the restart it is gone.
        assertEquals(View.VISIBLE, details.findViewById(R.id.resend_email).getVisibility());
        details.findViewById(R.id.resend_email).performClick();
        // Resending leaves the address in the server's "binding" list only once.
        assertEquals("[\"" + mine + "\"]", as(ann, "get_bind_emails").getJSONArray("binding").toString());
        verify(mine);

        // after a restart: bound; the switch still off; then removed
        settings = settings_row(restart(), 6, wm_ChatSettingsActivity.class);
        // settings is reassigned later, so this final copy is what the lambda captures.
        wm_ChatSettingsActivity s1 = settings;
        wm_TestServers.await("bound", () -> email_row(s1, mine).equals(Collections.singletonList(mine)));
        rows = (ListView) settings.findViewById(R.id.chat_setting_listview);
        // The push switch is still off after the restart, read back from the server.
        assertFalse(((Switch) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.stranger_push)).isChecked());
        tap(rows, mine);
        it = started(settings, wm_IMEmailDetailsActivity.class);
        details = open(wm_IMEmailDetailsActivity.class, it).get();
        assertEquals(View.GONE, details.findViewById(R.id.resend_email).getVisibility());
        details.findViewById(R.id.unbind_email).performClick();
        // Removing the address needs the confirmation, after which the details screen finishes.
        ok_dialog();
        wm_TestServers.await("removed", details::isFinishing);
        shadowOf(settings).receiveResult(it, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(email_row(settings, mine).isEmpty());
        assertTrue(as(ann, "get_bind_emails").getJSONArray("bounded").isEmpty());

        wm_ChatSettingsActivity s2 = settings_row(restart(), 6, wm_ChatSettingsActivity.class);
        // The clock moves 500 ms so the new chat settings screen can start its fetch. The wait
        // then needs the account's bind_emails field to be null.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        wm_TestServers.await("fetched", () -> wm_IMAccount.shared_account().bind_emails == null);
        assertTrue(email_row(s2, mine).isEmpty());
    }

    @Test
    public void pending_emails_stay_apart_and_the_add_screen_survives_a_turn() throws Exception {
        String[] ann = user("Ann");
        // first gets verified before login and pending never does, so the two must show in
        // different states.
        String first = ann[0] + "@mail.test", pending = ann[0] + ".p@mail.test";
        as(ann, "bind_email", "email", first);
        verify(first);
        as(ann, "bind_email", "email", pending);
        wm_ChatSettingsActivity settings = settings_row(login(ann[0]), 6, wm_ChatSettingsActivity.class);
        wm_TestServers.await("synced", () -> email_row(settings, pending).contains(settings.getString(R.string.verifying)));
        // The account's bind_emails holds only the verified address; the pending one is not in it.
        assertEquals(Collections.singletonList(first), wm_IMAccount.shared_account().bind_emails);

        // the phone turns while she types
        tap((ListView) settings.findViewById(R.id.chat_setting_listview), settings.getString(R.string.add_bind_email));
        ActivityController<wm_IMAddEmailActivity> add = open(wm_IMAddEmailActivity.class, started(settings, wm_IMAddEmailActivity.class));
        ((EditText) add.get().findViewById(R.id.input_email)).setText("ann@mail");
        // recreate destroys and rebuilds the screen as a rotation would. The half-typed text must
        // survive it.
        add.recreate();
        MenuItem done = done_item(add.get(), R.id.action_done);
        EditText input = (EditText) add.get().findViewById(R.id.input_email);
        assertEquals("ann@mail", input.getText().toString());
        input.append(".test");
        wm_TestServers.await("free", done::isEnabled);
    }

    @Test
    public void card_copies_an_email_deletes_the_friend_and_opens_a_chat() throws Exception {
        String[] ann = user("Ann"), dan = user("Dan");
        String email = dan[0] + "@mail.test";
        as(dan, "bind_email", "email", email);
        verify(email);
        as(ann, "be_friends", "friend_uuid", dan[1]);
        wm_MainActivity main = login(ann[0]);
        wm_ContactCardActivity card = card_of(main, "Dan");
        ListView rows = (ListView) card.findViewById(R.id.contact_card_listview);
        // rows after the header: alias, the e-mail, block, a gap, chat
        assertEquals(2, row(rows, email));
        // Clicking the e-mail row offers a choice list whose copy item puts the address on the
        // clipboard.
        rows.performItemClick(null, 2, 2);
        pick(card.getString(R.string.copy));
        assertEquals(email, clip());

        // edit, then "delete contact" (the last row), confirmed
        click(card, done_item(card, R.id.action_done));
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        ok_dialog();
        wm_TestServers.await("deleted", () -> !wm_IMFriends.shared_friends().is_friend(dan[1]));
        assertFalse(as(ann, "get_user_info").getJSONArray("friends").contains(dan[1]));
        assertEquals(-1, row(contacts_tab(main), "Dan"));

        // chat, the last row of a stranger's card
        wm_TestServers.await("stranger's card", () -> row(rows, card.getString(R.string.delete_contact)) < 0);
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        // The chat intent is looked for on the home screen, not on the card.
        started(main, wm_ChatActivity.class);
        assertTrue(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_session_by_id(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().opened_session_id)
                .members.contains(dan[1]));
    }

    @Test
    public void settings_share_link_and_qr_web_version_about_pages_and_feedback() throws Exception {
        String[] ann = user("Ann");
        wm_MainActivity main = login(ann[0]);
        // The share link is this fixed address plus the uid.
        String link = "https://chat.example/m/" + ann[0];
        wm_ShareActivity share = settings_row(main, 2, wm_ShareActivity.class);
        share.findViewById(R.id.link).performClick();
        pick(share.getString(R.string.copy_url));
        assertEquals(link, clip());
        share.findViewById(R.id.share).performClick();
        // The sheet's own intent wraps the real share intent in EXTRA_INTENT, as
        // Intent.createChooser does, so the text is read from the inner one.
        Intent sheet = started(share, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sheet.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        share = settings_row(main, 3, wm_ShareActivity.class);
        wm_TestServers.forget_file_provider_folders();
        share.findViewById(R.id.qr_code).performClick();
        pick(share.getString(R.string.share_to));
        sheet = started(share, null).getParcelableExtra(Intent.EXTRA_INTENT);
        // The QR code is shared as a PNG image.
        assertEquals("image/png", sheet.getType());

        wm_TextViewActivity web = settings_row(main, 4, wm_TextViewActivity.class);
        assertEquals(web.getString(R.string.mera_web_version), ((TextView) web.findViewById(R.id.textview)).getText().toString());

        wm_AboutActivity about = settings_row(main, 8, wm_AboutActivity.class);
        ListView rows = (ListView) about.findViewById(R.id.about_listview);
        rows.performItemClick(null, 0, 0);
        wm_WebViewActivity page = next(about, wm_WebViewActivity.class);
        // The first about row loads this terms page, and the page's menu copies the same address.
        String terms = "https://chat.example/terms?src=mera_ios";
        assertEquals(terms, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        click(page, done_item(page, R.id.action_settings));
        pick(page.getString(R.string.copy_url));
        assertEquals(terms, clip());

        // feedback: a chat with support opens
        rows.performItemClick(null, 7, 7);
        pick(about.getString(R.string.general_feedback));
        started(main, wm_ChatActivity.class);
        assertTrue(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_session_by_id(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().opened_session_id)
                .members.contains(as(ann, "mera_support").getString("uuid")));
    }

    /** The home screen closes while the QR code is still fetched: the wait ends. */
    @Test
    public void qr_code_answered_after_the_home_screen_closed() throws Exception {
        wm_MainActivity main = login(user("Ann")[0]);
        main.switch_to_tab(3);
        final Dialog wait;
        // Requests wait until the lock is released. The finally block releases it even when a step
        // in the try fails.
        Lock held = wm_TestServers.hold_api_requests();     // answered once the screen is closed
        try {
            ((ListView) main.findViewById(R.id.setting_listview)).performItemClick(null, 3, 3);
            // The waiting dialog is captured before the screens close, so it can still be checked
            // afterwards.
            wait = ShadowDialog.getLatestDialog();
            close_all();
        } finally {
            held.unlock();
        }
        // After the held reply arrives, the dialog must stop showing even though its home screen
        // is gone.
        wm_TestServers.await("wait over", () -> !wait.isShowing());
    }

    /** The video screen plays the intro video, copied out of the app's assets. */
    private static void plays_intro(wm_VideoActivity _v) throws Exception {
        ShadowVideoView video = shadowOf((VideoView) _v.findViewById(R.id.video_view));
        // The intro video is expected as a file in the screen's cache dir, and the check needs
        // both that URI and the START state.
        String url = Uri.fromFile(new File(_v.getCacheDir(), "what_is_mera_group_android.mp4")).toString();
        wm_TestServers.await("playing", () -> url.equals(video.getVideoURIString()) && video.getCurrentVideoState() == ShadowVideoView.START);
    }

    @Test
    public void about_and_the_groups_tab_play_the_groups_video() throws Exception {
        wm_MainActivity main = login(user("Ann")[0]);
        wm_AboutActivity about = settings_row(main, 8, wm_AboutActivity.class);
        // The about screen and the groups tab's video image must both open the video screen with
        // the same intro.
        tap((ListView) about.findViewById(R.id.about_listview), about.getString(R.string.introduce_groups));
        plays_intro(next(about, wm_VideoActivity.class));
        main.findViewById(R.id.tab_groups).performClick();
        main.findViewById(R.id.video_image).performClick();
        plays_intro(next(main, wm_VideoActivity.class));
    }

    @Test
    public void shared_link_finds_a_user_by_id_and_opens_the_chat() throws Exception {
        String[] ann = user("Ann"), eve = user("Eve");
        wm_MainActivity main = login(ann[0]);
        // newIntent delivers the link to the running home screen. "nobody" plus a uid names no
        // registered user, so the unknown-contact toast is expected.
        m_main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/m/nobody" + ann[0])));
        wm_TestServers.await("unknown", () -> main.getString(R.string.unknown_contact).equals(ShadowToast.getTextOfLatestToast()));
        // A real user's uid opens the chat with that user.
        m_main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/m/" + eve[0])));
        started(main, wm_ChatActivity.class);
        assertTrue(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_session_by_id(im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().opened_session_id)
                .members.contains(eve[1]));
    }
}
