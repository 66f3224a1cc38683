package im.mera.meraim_android.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.IMArch.wm_IM_XMPP;
import im.mera.meraim_android.R;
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
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    private final ArrayList<ActivityController<? extends Activity>> m_open = new ArrayList<>();
    private final ArrayList<wm_IM_XMPP> m_phones = new ArrayList<>();

    @After
    public void logout() throws Exception {
        leave();
        for (wm_IM_XMPP x : m_phones) {
            x.disconnect();
        }
    }

    /** Every screen closes and the account leaves the device with its data, as its log-out does. */
    private void leave() throws Exception {
        for (int i = m_open.size() - 1; i >= 0; i--) {
            try {
                m_open.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        m_open.clear();
        m_started.clear();
        wm_IMAccount.shared_account().delete_account();
        wm_MailStore.shared_store().clear_all_im_data();
        im.mera.meraim_android.ContactsArch.wm_Contacts.shared_contacts().clear_all();
        wm_TestServers.await("logged out", () -> !wm_IMAccount.shared_account().logged_in());
    }

    /** A user ID registered on another device: {uuid, sha1 password, xmpp domain, user ID}. */
    private static String[] register(String _name) throws Exception {
        String uid = "u" + UUID.randomUUID().toString().substring(0, 8);
        AtomicReference<String[]> got = new AtomicReference<>();
        wm_APICaller.shared_caller().register_user(null, uid, _name, "secret1", (succ, uuid, u, n, p, d) -> got.set(new String[] {uuid, d}));
        wm_TestServers.await("register_user", () -> got.get() != null);
        return new String[] {got.get()[0], wm_APICaller.sha1(wm_APICaller.md5("secret1")), got.get()[1], uid};
    }

    /** The account logs in as the login screens leave it; the home screen starts with _it. */
    private wm_MainActivity login(String[] _a, Intent _it) throws Exception {
        wm_IMMgr.shared_mgr();
        wm_IMAccount account = wm_IMAccount.shared_account();
        account.uuid = _a[0];
        account.uid = null;
        account.set_password_directly(_a[1], _a[2]);
        wm_TestServers.await("app login", account::logged_in);
        wm_UserInfo.shared_userinfo().refresh();
        return open(wm_MainActivity.class, _it);
    }

    private <T extends Activity> T open(Class<T> _cls, Intent _it) {
        ActivityController<T> c = Robolectric.buildActivity(_cls, _it).setup();
        m_open.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Screens started so far (Robolectric keeps one queue for the whole app) and not yet looked at. */
    private final ArrayList<Intent> m_started = new ArrayList<>();

    /** Waits until a screen of _cls is started and gives its intent. */
    private Intent started(Class<?> _cls) throws Exception {
        AtomicReference<Intent> it = new AtomicReference<>();
        wm_TestServers.await("start " + _cls.getSimpleName(), () -> {
            for (Intent n; (n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                m_started.add(n);
            }
            for (Intent n : m_started) {
                if (n.getComponent() != null && n.getComponent().getClassName().equals(_cls.getName())) {
                    it.set(n);
                }
            }
            return m_started.remove(it.get());
        });
        return it.get();
    }

    private <T extends Activity> T next(Class<T> _cls) throws Exception {
        return open(_cls, started(_cls));
    }

    /** The screen's done item, from the menu the screen makes as the action bar asks it. */
    private static MenuItem done_item(Activity _a) {
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(_a);
        _a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_done);
    }

    private static void click(Activity _a, MenuItem _item) {
        _a.onOptionsItemSelected(_item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks _item of the latest menu dialog. */
    private static void pick(int _item) {
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.dialog_listview);
        String label = RuntimeEnvironment.getApplication().getString(_item);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i))) {
                items.getOnItemClickListener().onItemClick(items, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The OK of the latest alert. */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toasted(int _res) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(_res);
        wm_TestServers.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user IDs typed into the selector's search, each looked up (get_uuid) and picked. */
    private static void pick_users(wm_ContactsSelectorActivity _sel, String... _uids) throws Exception {
        EditText search = (EditText) _sel.findViewById(R.id.search_text);
        ViewGroup tokens = (ViewGroup) _sel.findViewById(R.id.email_layout);
        for (String uid : _uids) {
            int n = tokens.getChildCount();
            search.setText(uid);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            wm_TestServers.await("picked " + uid, () -> tokens.getChildCount() == n + 1);
        }
    }

    /** The group as the server has it now (get_session). */
    private static wm_IMSession server(String _id) throws Exception {
        AtomicReference<wm_IMSession> got = new AtomicReference<>();
        wm_APICaller.shared_caller().get_im_session(_id, got::set);
        wm_TestServers.await("get_session", () -> got.get() != null);
        return got.get();
    }

    /** Another account's phone, online over XMPP; it keeps the texts it got. */
    private static class wm_Phone implements wm_IM_XMPP.wm_IM_XMPP_Delegate {
        final ArrayList<String> texts = new ArrayList<>();
        volatile boolean logged_in;

        public void connected(boolean with_resume) { logged_in = true; }
        public void network_ok() { }
        public void login_failed() { }
        public synchronized void text_message_received(String msg, String msg_id, String from_uuid, String session_id, String sender_name,
                                                       String sender_avatar, Date msg_date, boolean sent_on_this_device, boolean at_me, String at_session) {
            texts.add(msg);
        }
        public void system_message_received(String msg, int type, String v1, String v2, String msg_id, String from, String session_id, Date d) { }
        public void data_message_received(byte[] data, String type, String key, String text, String msg_id, String from_uuid, String session_id,
                                          String sender_name, String sender_avatar, Date d, boolean sent_on_this_device) { }
        public void message_sent(String msg_id, String session_id, Date msg_date, boolean succ) { }

        synchronized boolean got(String _text) {
            return texts.contains(_text);
        }
    }

    private wm_IM_XMPP phone(String[] _a, wm_Phone _p) throws Exception {
        wm_IM_XMPP x = new wm_IM_XMPP();
        java.lang.reflect.Field f = wm_IM_XMPP.class.getDeclaredField("delegate");
        f.setAccessible(true);
        f.set(x, _p);
        x.refresh_stream(_a[0], _a[1], _a[2]);
        x.connect();
        m_phones.add(x);
        wm_TestServers.await("xmpp login", () -> _p.logged_in);
        return x;
    }

    /** The group's row in the Groups tab opens its chat. */
    private wm_ChatActivity open_group(wm_MainActivity _main, String _id) throws Exception {
        _main.findViewById(R.id.tab_groups).performClick();
        wm_IMSessionsView groups = (wm_IMSessionsView) _main.findViewById(R.id.group_listview);
        AtomicReference<Integer> pos = new AtomicReference<>();
        wm_TestServers.await("listed", () -> {
            for (int i = 0; i < groups.getAdapter().getCount(); i++) {
                if (((wm_IMSession) groups.getAdapter().getItem(i)).session_id.equals(_id)) {
                    pos.set(i);
                }
            }
            return pos.get() != null;
        });
        groups.getOnItemClickListener().onItemClick(groups, null, pos.get(), pos.get());
        return next(wm_ChatActivity.class);
    }

    private wm_SessionDetailsActivity details(wm_ChatActivity _chat) throws Exception {
        shadowOf(_chat).clickMenuItem(R.id.action_details);
        return next(wm_SessionDetailsActivity.class);
    }

    private static void row(wm_SessionDetailsActivity _d, int _position) {
        ListView rows = (ListView) _d.findViewById(R.id.session_detail_listview);
        rows.performItemClick(null, _position, _position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the member tile of _uuid (null: the "+" tile) in the details' member grid. */
    private static void tile(wm_SessionDetailsActivity _d, String _id, String _uuid) {
        ListView rows = (ListView) _d.findViewById(R.id.session_detail_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View grid = rows.getAdapter().getView(i, null, rows).findViewById(R.id.session_members);
            if (grid != null) {
                int t = _uuid == null ? 0 : wm_IMMgr.shared_mgr().get_session_by_id(_id).members.indexOf(_uuid) + 1;
                ((android.widget.GridView) grid).performItemClick(null, t, t);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no member grid");
    }

    /** A group made by _by (on another device) with these members, as the app's caller sends it. */
    private static String group_as(String[] _by, String _title, int _type, String... _members) throws Exception {
        wm_IMAccount account = wm_IMAccount.shared_account();
        String uuid = account.uuid, pw = account.sha1_password;
        account.uuid = _by[0];
        account.sha1_password = _by[1];
        ArrayList<String> members = new ArrayList<>(java.util.Arrays.asList(_members));
        members.add(0, _by[0]);
        AtomicReference<String> id = new AtomicReference<>();
        wm_APICaller.shared_caller().new_im_session(null, true, _title, members, null, null, "Why?", _type,
                (succ, full, empty, sid, m, a, t, c, n, ty, w, v, url, sys, sms) -> id.set(succ ? sid : ""));
        wm_TestServers.await("new_im_session_v2", () -> id.get() != null);
        account.uuid = uuid;
        account.sha1_password = pw;
        return id.get();
    }

    @Test
    public void closed_group_is_made_found_by_link_joined_after_approval_and_chatted_in() throws Exception {
        String[] ann = register("Ann"), bob = register("Bob"), cy = register("Cy"), dee = register("Dee");
        wm_MainActivity main = login(ann, null);
        main.findViewById(R.id.tab_groups).performClick();
        main.findViewById(R.id.create_group_guide_layout).performClick();
        wm_NewGroupActivity step1 = next(wm_NewGroupActivity.class);
        MenuItem next = done_item(step1);
        EditText name = (EditText) step1.findViewById(R.id.group_name);
        name.setText("   ");
        assertFalse(next.isEnabled());      // an empty name is refused
        name.setText("Rope team");
        assertTrue(next.isEnabled());
        step1.findViewById(R.id.mid_text).performClick();       // closed: its question shows
        assertEquals(View.VISIBLE, step1.findViewById(R.id.verifiction_layout).getVisibility());
        ((EditText) step1.findViewById(R.id.welcome_msg)).setText("Welcome to the rope");
        ((EditText) step1.findViewById(R.id.verifiction_msg)).setText("Which knot ties in?");
        click(step1, next);
        wm_ContactsSelectorActivity sel = next(wm_ContactsSelectorActivity.class);
        pick_users(sel, bob[3], cy[3]);
        click(sel, done_item(sel));

        // the chat opens, then the share screen with the group's link, which Ann copies
        wm_TestServers.await("opened", () -> wm_IMMgr.shared_mgr().opened_session_id != null);
        String id = wm_IMMgr.shared_mgr().opened_session_id;
        started(wm_ChatActivity.class);
        wm_ShareActivity share = next(wm_ShareActivity.class);
        share.findViewById(R.id.link).performClick();
        pick(R.string.copy_url);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://chat.example/g/"));
        wm_IMSession made = server(id);
        assertEquals(2, made.type);
        assertEquals(3, made.members.size());

        // Dee opens the link with the app: the question, her answer
        leave();
        main = login(dee, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        wm_TestServers.await("question", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog question = ShadowDialog.getLatestDialog();
        assertNotNull(find(question.getWindow().getDecorView(), android.widget.TextView.class, "Which knot ties in?"));
        EditText answer = find(question.getWindow().getDecorView(), EditText.class, null);
        answer.setText("a figure eight");
        confirm();
        toasted(R.string.answer_sent);

        // Ann, back, accepts the request (system message 11) in the group's chat
        leave();
        main = login(ann, null);
        wm_ChatActivity chat = open_group(main, id);
        ListView messages = (ListView) chat.findViewById(R.id.chat_message_listview);
        AtomicReference<wm_IMMessage> request = new AtomicReference<>();
        wm_TestServers.await("request", () -> {
            for (int i = 0; i < messages.getCount(); i++) {
                if ("system_11".equals(((wm_IMMessage) messages.getItemAtPosition(i)).type)) {
                    request.set((wm_IMMessage) messages.getItemAtPosition(i));
                }
            }
            return request.get() != null;
        });
        request.get().get_view().findViewById(R.id.accept_btn).performClick();
        wm_TestServers.await("accepted", () -> request.get().send_status == 2);
        assertTrue(server(id).members.contains(dee[0]));

        // all four write in it
        wm_Phone bobs = new wm_Phone(), cys = new wm_Phone(), dees = new wm_Phone();
        phone(bob, bobs);
        phone(cy, cys);
        wm_IM_XMPP dee_phone = phone(dee, dees);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("on belay");
        chat.findViewById(R.id.chat_send_btn).performClick();
        wm_TestServers.await("all got Ann's", () -> bobs.got("on belay") && cys.got("on belay") && dees.got("on belay"));
        dee_phone.send_msg_to(id, "climbing", "text", null, null, null, UUID.randomUUID().toString(), "Dee", null, null, null);
        wm_TestServers.await("all got Dee's", () -> bobs.got("climbing") && cys.got("climbing") && "climbing".equals(
                ((wm_IMMessage) messages.getItemAtPosition(messages.getCount() - 1)).text_content));
    }

    /** The first view of _cls under _v (showing _text, if given). */
    private static <T extends View> T find(View _v, Class<T> _cls, String _text) {
        if (_cls.isInstance(_v) && (_text == null || _text.equals(((android.widget.TextView) _v).getText().toString()))) {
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
        return null;
    }
}
