/*
 * Drives the account screens end to end under Robolectric, against servers started once for the
 * class. Each test opens screens through open(), follows the intents they start with started(),
 * and hands results between screens by hand where Android would deliver them. Helpers chain into
 * whole flows: login_screen feeds id_login, and id_login feeds open_profile. registered_uid and
 * friend_and_chat prepare accounts on the servers directly through the API caller. Replies that
 * come later are polled with wm_TestServers.await. All tests share the process-wide account
 * singleton, so logout closes every tracked screen and deletes the account after each test.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_FacebookOAuth;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_alpha;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a user meets them from the app's start, against the replacement servers:
 * guest, ID login, forgotten password, register, third-party sign-in, change password, profile,
 * log out, staying connected and push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_AccountsTest {
    /**
     * Starts the servers once for the whole class. Each test makes its own random IDs, so accounts
     * left by earlier tests on the same servers do not clash.
     */
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    /**
     * Every controller that open() made and gone() has not yet removed; logout takes down what is
     * left after each test.
     */
    private final ArrayList<ActivityController<? extends Activity>> m_open = new ArrayList<>();

    /** Every screen closes and the account leaves the device, so the next test starts without either. */
    @After
    public void logout() {
        // Controllers left here are in whatever state their test left them, some already paused
        // and stopped. A step Robolectric will not take from that state may throw, and the catch
        // lets the rest still close.
        for (ActivityController<? extends Activity> c : m_open) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Done last so that the next test's launcher finds no stored account and opens the login
        // screen, which login_screen waits for.
        wm_IMAccount.shared_account().delete_account();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> _cls, Intent _it) {
        // setup() takes the screen through create, start and resume, as a launch would. _it may be
        // null for screens that need no extras.
        ActivityController<T> c = Robolectric.buildActivity(_cls, _it).setup();
        m_open.add(c);
        // Runs what the screen posted to the main looper while starting, so its views and lists
        // are filled before the test reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return c;
    }

    /** A screen that finished goes as Android takes it down. */
    private void gone(ActivityController<? extends Activity> _c) {
        // Removing the controller from m_open keeps logout from taking it down a second time.
        _c.pause().stop().destroy();
        m_open.remove(_c);
    }

    /** Waits until _from starts a screen of _cls and gives its intent. */
    private static Intent started(Activity _from, Class<?> _cls) throws Exception {
        // The lambda can only capture effectively final values, so the intent it finds goes out
        // through an AtomicReference.
        AtomicReference<Intent> it = new AtomicReference<>();
        wm_TestServers.await("start " + _cls.getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so intents for other screens
            // are dropped while polling. A test that expects several started screens has to ask
            // for them in the order they start.
            Intent n = shadowOf(_from).getNextStartedActivity();
            if (n != null && n.getComponent().getClassName().equals(_cls.getName())) {
                it.set(n);
            }
            return it.get() != null;
        });
        return it.get();
    }

    /** The app's start: the launcher shows the login screen while no account is stored. */
    private ActivityController<wm_LoginActivity> login_screen() throws Exception {
        ActivityController<wm_MainActivity> main = open(wm_MainActivity.class, null);
        ActivityController<wm_LoginActivity> login = open(wm_LoginActivity.class, started(main.get(), wm_LoginActivity.class));
        // The launcher is closed once it has started the login screen, leaving only the login
        // screen tracked.
        gone(main);
        return login;
    }

    /** The screen's done item, from the menu the screen makes as the action bar asks it. */
    private static MenuItem done_item(Activity _a) {
        // No real action bar is drawn under Robolectric, so the menu is built directly. Tests keep
        // the item and read it again after typing, so they see whatever state the screen sets on
        // this menu's item.
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(_a);
        _a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_done);
    }

    /** Taps the item, as Android only can while it shows and is enabled. */
    private static void click(Activity _a, MenuItem _item) {
        // A hidden or disabled item fails the test instead of being selected, since a user could
        // not have tapped it. The idle afterwards runs the work the tap posts.
        assertTrue("tappable", _item.isVisible() && _item.isEnabled());
        _a.onOptionsItemSelected(_item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A user ID registered earlier (on another device), with its password. */
    private static String registered_uid(String _name, String _pw) throws Exception {
        // A random 8-character suffix keeps each ID new on the shared servers. With its prefix the
        // ID has 9 characters, above the 5 the register screen asks for.
        String uid = "u" + UUID.randomUUID().toString().substring(0, 8);
        // Stays null until the callback fires, which is how await tells a reply from no reply; the
        // reply's success flag is then asserted.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        wm_APICaller.shared_caller().register_user(null, uid, _name, _pw, (succ, uuid, u, n, p, d) -> ok.set(succ));
        wm_TestServers.await("register_user", () -> ok.get() != null);
        assertTrue(ok.get());
        return uid;
    }

    /** Login screen → ID login → home screen, logged in over XMPP. */
    private ActivityController<wm_MainActivity> id_login(String _uid, String _pw) throws Exception {
        ActivityController<wm_LoginActivity> login = login_screen();
        login.get().findViewById(R.id.login_id).performClick();
        ActivityController<wm_IMAuthActivity> auth = open(wm_IMAuthActivity.class, started(login.get(), wm_IMAuthActivity.class));
        // While the auth screen covers it, the login screen is paused and stopped, and it is
        // restarted and resumed afterwards, as Android does for the screen beneath another.
        login.pause().stop();
        ((TextView) auth.get().findViewById(R.id.user_mera_id)).setText(_uid);
        ((EditText) auth.get().findViewById(R.id.new_pwd)).setText(_pw);
        click(auth.get(), done_item(auth.get()));
        // The auth screen finishing marks a successful login; a failed one stays open with its
        // failure text, as the wrong-password test checks.
        wm_TestServers.await("login screen closes", auth.get()::isFinishing);
        login.restart().resume();
        gone(auth);
        // The home screen is started by the login screen once it is back in front, so its intent
        // is looked for on the login screen, not on the auth screen.
        ActivityController<wm_MainActivity> main = open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        gone(login);
        // The home screen opening does not mean the XMPP session is up. Later steps that need the
        // connection rely on this wait.
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());
        return main;
    }

    /** The account's new password has been taken by the server and saved (set_password's reply came). */
    private static void settled() throws Exception {
        wm_TestServers.await("password saved", () -> {
            // Reads the saved account entry from the key chain and compares its stored password
            // with the account's sha1_password. A missing entry just keeps the poll going.
            java.util.Map<String, String> kc = im.mera.meraim_android.Classes.wm_KeyChain.load("com.getwemail.ios.im_account");
            return kc != null && wm_IMAccount.shared_account().sha1_password.equals(kc.get("com.getwemail.ios.im_password"));
        });
    }

    /** Settings tab, row 0: the account's profile. */
    private wm_ProfileActivity open_profile(wm_MainActivity _main) throws Exception {
        _main.switch_to_tab(3);
        ((ListView) _main.findViewById(R.id.setting_listview)).performItemClick(null, 0, 0);
        // The profile screen is opened from the very intent the home screen started, so it gets
        // whatever extras the settings row put in.
        return open(wm_ProfileActivity.class, started(_main, wm_ProfileActivity.class)).get();
    }

    private static void ok_dialog() {
        // The latest dialog may be a framework or a support AlertDialog. Dialog itself has no
        // getButton, so each type is clicked through its own.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void guest_gets_in() throws Exception {
        // The name is typed before the guest button is tapped, and the assertions below check that
        // the guest account takes it.
        wm_LoginActivity login = login_screen().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("Gail");
        login.findViewById(R.id.login_guest).performClick();
        wm_MainActivity main = open(wm_MainActivity.class, started(login, wm_MainActivity.class)).get();
        assertNotNull(main.findViewById(R.id.main_viewpager));
        wm_IMAccount account = wm_IMAccount.shared_account();
        assertTrue(account.get_guest());
        assertEquals("Gail", account.get_name());
        // The connection and the support chat both arrive after the home screen opens, so each is
        // polled.
        wm_TestServers.await("xmpp", account::logged_in);
        wm_TestServers.await("support chat", () -> support_chat_shown(account.uuid));
    }

    /** The support chat, with its welcome text, among the account's chats. */
    private static boolean support_chat_shown(String _uuid) {
        for (im.mera.meraim_android.IMArch.wm_IMSession s : im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_all_sessions(false)) {
            ArrayList<im.mera.meraim_android.IMArch.wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(s.session_id, _uuid, 0, 5);
            // A session counts only with exactly one loaded message whose id is the welcome id
            // built from that session's id, e.g. support_welcome_s7 for session s7. A session with
            // no message loaded, or with more than one, does not count.
            if (m != null && m.size() == 1 && m.get(0).msg_id.equals("support_welcome_" + s.session_id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void id_login_with_wrong_right_and_empty_password() throws Exception {
        String uid = registered_uid("Ida", "secret1");
        ActivityController<wm_LoginActivity> login = login_screen();
        login.get().findViewById(R.id.login_id).performClick();
        wm_IMAuthActivity auth = open(wm_IMAuthActivity.class, started(login.get(), wm_IMAuthActivity.class)).get();
        // The item is fetched once; its visibility is read again after each text change, so the
        // checks follow the screen's own updates.
        MenuItem done = done_item(auth);
        ((TextView) auth.findViewById(R.id.user_mera_id)).setText(uid);
        // With only the ID filled in, Done stays hidden; typing a password makes it appear.
        assertFalse(done.isVisible());
        EditText pw = (EditText) auth.findViewById(R.id.new_pwd);
        pw.setText("wrong12");
        assertTrue(done.isVisible());
        click(auth, done);
        TextView result = (TextView) auth.findViewById(R.id.change_pw_fail);
        // The failure text matching login_failed shows that the server refused, and the uuid
        // staying null shows nothing was stored.
        wm_TestServers.await("failed", () -> auth.getString(R.string.login_failed).equals(result.getText().toString()));
        assertNull(wm_IMAccount.shared_account().uuid);

        pw.setText("secret1");
        click(auth, done);
        wm_TestServers.await("closes", auth::isFinishing);
        // Pausing and resuming brings the login screen back to the front after the auth screen
        // finishes, which is when it starts the home screen.
        login.pause().resume();
        open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        // The stored account now carries the registered ID, and it goes on to connect.
        assertEquals(uid, wm_IMAccount.shared_account().uid);
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());
    }

    @Test
    public void forgot_password_takes_a_known_email_only() throws Exception {
        // an account whose e-mail is bound
        String uid = registered_uid("Fred", "secret1");
        // Being logged in makes bind_email act for this account.
        id_login(uid, "secret1");
        String email = uid + "@mail.test";
        AtomicReference<Boolean> bound = new AtomicReference<>();
        wm_APICaller.shared_caller().bind_email(email, bound::set);
        wm_TestServers.await("bind_email", () -> bound.get() != null);
        // The bound e-mail is confirmed through the servers' verify_email endpoint over HTTPS;
        // only a 200 reply lets the test go on.
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                new java.net.URL("https://api.chat.example/verify_email?email=" + email).openConnection();
        assertEquals(200, c.getResponseCode());

        wm_ForgotPasswordActivity forgot = open(wm_ForgotPasswordActivity.class, null).get();
        EditText input = (EditText) forgot.findViewById(R.id.input_view);
        input.setText("not an email");
        // Text that is not an e-mail address keeps the reset button disabled, so no request can be
        // sent for it.
        assertFalse(forgot.findViewById(R.id.reset_btn).isEnabled());
        input.setText("nobody@mail.test");
        forgot.findViewById(R.id.reset_btn).performClick();
        // A well-formed address that no account uses gets its own dialog text, distinct from the
        // success text checked next.
        wm_TestServers.await("no such user", () -> dialog_says("No account uses this email address."));
        input.setText(email);
        forgot.findViewById(R.id.reset_btn).performClick();
        // Only the bound address gets the text of reset_pwemail_ok.
        wm_TestServers.await("sent", () -> dialog_says(forgot.getString(R.string.reset_pwemail_ok)));
    }

    @Test
    public void forgot_password_without_the_network_says_so() throws Exception {
        wm_ForgotPasswordActivity forgot = open(wm_ForgotPasswordActivity.class, null).get();
        ((EditText) forgot.findViewById(R.id.input_view)).setText("nobody@mail.test");
        // network_down returns the socket factory that was in use before. The finally puts it
        // back, so later tests still reach the servers even if this await fails.
        javax.net.ssl.SSLSocketFactory up = wm_TestServers.network_down();
        try {
            forgot.findViewById(R.id.reset_btn).performClick();
            wm_TestServers.await("network error", () -> dialog_says(forgot.getString(R.string.reset_pwemail_err2)));
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(up);
        }
    }

    private static boolean dialog_says(String _text) {
        // With no dialog, or one without the standard message view, the poll returns false instead
        // of throwing, and await keeps trying.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return d != null && d.isShowing() && msg != null && _text.equals(msg.getText().toString());
    }

    /** Types a new ID and password into the register screen and sends it once the ID is free. */
    private static String register_on(wm_RegisterActivity _reg, String _pw) throws Exception {
        String uid = "r" + UUID.randomUUID().toString().substring(0, 8);
        MenuItem done = done_item(_reg);
        ((EditText) _reg.findViewById(R.id.mera_id_edt)).setText(uid);
        ((EditText) _reg.findViewById(R.id.password_edt)).setText(_pw);
        // Advances the main looper's clock by 600 ms so that work the screen posts with a delay
        // after typing runs before Done is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Done turning enabled is taken to mean the servers found the ID free. It is polled
        // because that check answers later.
        wm_TestServers.await("uid free", done::isEnabled);
        click(_reg, done);
        wm_TestServers.await("registered", _reg::isFinishing);
        // The same 1004 is handed, with the result intent, to the calling screen in the tests
        // below.
        assertEquals(1004, shadowOf(_reg).getResultCode());
        return uid;
    }

    @Test
    public void register_from_the_login_screen() throws Exception {
        ActivityController<wm_LoginActivity> login = login_screen();
        login.get().findViewById(R.id.login_register).performClick();
        // With no name typed, the register button only shows a toast and starts nothing.
        assertEquals(login.get().getString(R.string.login_name_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        ((EditText) login.get().findViewById(R.id.login_name)).setText("Rhea");
        login.get().findViewById(R.id.login_register).performClick();
        Intent it = started(login.get(), wm_RegisterActivity.class);
        wm_RegisterActivity reg = open(wm_RegisterActivity.class, it).get();
        // an ID of 4 is too short, by the length the screen takes (5)
        ((EditText) reg.findViewById(R.id.mera_id_edt)).setText("abcd");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(((TextView) reg.findViewById(R.id.mera_id_hint)).getText().toString().contains("at least 5 characters"));
        String uid = register_on(reg, "secret1");
        // Robolectric does not pass a finished screen's result back, so the register result is
        // handed to the login screen by hand, along with the intent it was started with.
        shadowOf(login.get()).receiveResult(it, 1004, shadowOf(reg).getResultIntent());
        // the login screen looks for the new account's uuid every 200 ms
        wm_TestServers.await("uuid", () -> {
            // Each pass moves the clock 200 ms so the login screen's repeated check can run. peek
            // leaves the intent in place for started() below to take.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            return shadowOf(login.get()).peekNextStartedActivity() != null;
        });
        open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        // The new ID belongs to the account, and registering made it a full account rather than a
        // guest.
        assertEquals(uid, wm_IMAccount.shared_account().uid);
        assertFalse(wm_IMAccount.shared_account().get_guest());
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());
        // the name typed on the login screen, as the server has it
        wm_TestServers.await("name", () -> "Rhea".equals(wm_IMAccount.shared_account().get_name()));
    }

    @Test
    public void register_refused_by_the_server_stays_on_the_screen() throws Exception {
        ActivityController<wm_LoginActivity> login = login_screen();
        ((EditText) login.get().findViewById(R.id.login_name)).setText("Rita");
        login.get().findViewById(R.id.login_register).performClick();
        wm_RegisterActivity reg = open(wm_RegisterActivity.class, started(login.get(), wm_RegisterActivity.class)).get();
        String uid = "r" + UUID.randomUUID().toString().substring(0, 8);
        MenuItem done = done_item(reg);
        ((EditText) reg.findViewById(R.id.mera_id_edt)).setText(uid);
        ((EditText) reg.findViewById(R.id.password_edt)).setText("secret1");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Done being enabled here means the ID was free when the screen checked it.
        wm_TestServers.await("uid free", done::isEnabled);
        // another phone takes the ID before her Done
        AtomicReference<Boolean> taken = new AtomicReference<>();
        // Registering the same ID straight through the API, as another phone would, leaves the
        // screen's earlier check out of date.
        wm_APICaller.shared_caller().register_user(null, uid, "Other", "secret2", (succ, uuid, u, n, p, d) -> taken.set(succ));
        wm_TestServers.await("taken", () -> taken.get() != null);
        click(reg, done);
        // The latest dialog closing is taken as the answer having arrived. The screen staying open
        // and no uid being stored show the refusal.
        wm_TestServers.await("answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reg.isFinishing());
        assertNull(wm_IMAccount.shared_account().uid);
    }

    @Test
    public void guest_registers_from_settings() throws Exception {
        wm_LoginActivity login = login_screen().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("Gus");
        login.findViewById(R.id.login_guest).performClick();
        wm_MainActivity main = open(wm_MainActivity.class, started(login, wm_MainActivity.class)).get();
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());

        // settings, row 2 (share profile): a guest is asked to register
        main.switch_to_tab(3);
        ListView rows = (ListView) main.findViewById(R.id.setting_listview);
        // For a guest, row 2 brings up a dialog; ok_dialog accepts it, and the home screen then
        // starts registration.
        rows.performItemClick(null, 2, 2);
        ok_dialog();
        Intent it = started(main, wm_RegisterActivity.class);
        wm_RegisterActivity reg = open(wm_RegisterActivity.class, it).get();
        String uid = register_on(reg, "secret2");
        // The result goes to the home screen, since it started the register screen, with the same
        // 1004 code.
        shadowOf(main).receiveResult(it, 1004, shadowOf(reg).getResultIntent());
        assertFalse(wm_IMAccount.shared_account().get_guest());
        wm_TestServers.await("settings shows the uid", () -> {
            // The row view is built fresh from the adapter on each poll, so it reflects the
            // account's current ID.
            TextView uid_text = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.mera_account);
            return uid_text.getText().toString().contains(uid);
        });
        // Registration gives the account a password, and settled waits until it is saved before
        // the connection is checked again.
        settled();
        wm_TestServers.await("xmpp again", () -> wm_IMAccount.shared_account().logged_in());
    }

    @Test
    public void oauth_provider_result_signs_in() throws Exception {
        // the account was made on another phone, where it took a name, found a friend and chatted with him
        String token = "g-" + UUID.randomUUID();
        wm_IMAccount account = wm_IMAccount.shared_account();
        // As the app would, the callback puts the returned uuid and password on the shared
        // account, so the calls below are made as this account.
        wm_APICaller.shared_caller().thirdparty_user("google", token, (succ, uuid, uid, t, id, n, pw, p, d) -> {
            account.sha1_password = pw;
            account.uuid = uuid;
        });
        wm_TestServers.await("thirdparty_user", () -> account.uuid != null);
        String my_uuid = account.uuid;
        AtomicReference<Boolean> named = new AtomicReference<>();
        wm_APICaller.shared_caller().put_im_name("Gwen", named::set);
        wm_TestServers.await("put_im_name", () -> named.get() != null);
        // Gives the account a friend and a chat on the servers before this device forgets it, so
        // signing in later has to bring them back from there.
        String[] ben = friend_and_chat("Ben");
        // Only the device's copy goes; the account stays on the servers for the sign-in below.
        account.delete_account();

        ActivityController<wm_LoginActivity> login = login_screen();
        login.get().findViewById(R.id.login_google).performClick();
        // The OAuth screen is not run. Its intent is checked for the provider, and its result is
        // given to the login screen directly.
        Intent it = started(login.get(), wm_OAuthLoginActivity.class);
        assertEquals("google", it.getStringExtra("oauth_type"));
        // the provider's page answered: the OAuth screen hands back its result
        Intent result = new Intent();
        result.putExtra("type", "google");
        result.putExtra("access_token", token);
        // 20001 is the request code under which the login screen receives this result. The extras
        // carry the provider type and the same token used to make the account.
        shadowOf(login.get()).receiveResult(it, 20001, result);
        open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        // The same uuid as before shows that the token signed in to the existing account instead
        // of making a new one.
        assertEquals(my_uuid, account.uuid);
        wm_TestServers.await("xmpp", account::logged_in);
        wm_TestServers.await("friend", () -> im.mera.meraim_android.ContactsArch.wm_IMFriends.shared_friends().is_friend(ben[0]));
        // The earlier chat, found by its id, shows that the account's chats came back from the
        // servers.
        wm_TestServers.await("chat", () -> im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_session_by_id(ben[1]) != null);
        // one chat only: the support chat comes with the account's chats
        wm_TestServers.await("support chat", () -> support_chat_shown(my_uuid));
    }

    /** As the shared account: a new user _name becomes its friend and they chat; gives {friend's uuid, chat}. */
    private static String[] friend_and_chat(String _name) throws Exception {
        String uid = registered_uid(_name, "secret1");
        AtomicReference<String> friend = new AtomicReference<>(), session = new AtomicReference<>();
        // auth_user is used here only to learn the new user's uuid, its first callback value; the
        // shared account then befriends that uuid.
        wm_APICaller.shared_caller().auth_user(uid, null, "secret1", (u, p, d, succ, net) -> friend.set(u));
        wm_TestServers.await("friend", () -> friend.get() != null);
        AtomicReference<Boolean> done = new AtomicReference<>();
        wm_APICaller.shared_caller().be_friends(friend.get(), done::set);
        wm_TestServers.await("be_friends", () -> done.get() != null);
        ArrayList<String> members = new ArrayList<>();
        members.add(friend.get());
        // The chat is created with the friend as its only member, and its id comes back as the
        // fourth callback value.
        wm_APICaller.shared_caller().new_im_session(null, false, "", members, null, null, null, 0,
                (succ, full, empty, id, m, a, title, creator, new_add, type, w, v, url, sys, sms) -> session.set(id));
        wm_TestServers.await("chat", () -> session.get() != null);
        return new String[] {friend.get(), session.get()};
    }

    @Test
    public void facebook_completion_signs_in() throws Exception {
        ActivityController<wm_LoginActivity> login = login_screen();
        // Tapping the button stores a completion block inside the Facebook helper. Reflection
        // reaches that private field so the test can call the block as the SDK would once its page
        // answers.
        login.get().findViewById(R.id.login_facebook).performClick();
        // the SDK's login page answered: its completion block gets the token and the name
        java.lang.reflect.Field f = wm_FacebookOAuth.class.getDeclaredField("m_complete_block");
        f.setAccessible(true);
        ((wm_FacebookOAuth.wm_FacebookOAuthLogin_CompleteBlock) f.get(wm_FacebookOAuth.shared_facebook()))
                .Login_CompleteBlock(true, false, false, "fb-" + UUID.randomUUID(), "1", "Faye", null);
        open(wm_MainActivity.class, started(login.get(), wm_MainActivity.class));
        // The name passed to the completion block becomes the account's name.
        assertEquals("Faye", wm_IMAccount.shared_account().get_name());
        wm_TestServers.await("xmpp", () -> wm_IMAccount.shared_account().logged_in());
        wm_TestServers.await("support chat", () -> support_chat_shown(wm_IMAccount.shared_account().uuid));
    }

    @Test
    public void change_password_then_the_new_one_logs_in() throws Exception {
        String uid = registered_uid("Cleo", "secret1");
        wm_ProfileActivity profile = open_profile(id_login(uid, "secret1").get());
        profile.findViewById(R.id.profile_change_pwd).performClick();
        wm_ChangePwdActivity change = open(wm_ChangePwdActivity.class, started(profile, wm_ChangePwdActivity.class)).get();
        MenuItem done = done_item(change);
        // The new password field masks its input: the plain text class with the password
        // variation.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) change.findViewById(R.id.new_pwd)).getInputType());
        ((EditText) change.findViewById(R.id.new_pwd)).setText("newpass1");
        // Done is enabled once a new password is typed.
        assertTrue(done.isEnabled());
        click(change, done);
        wm_TestServers.await("changed", change::isFinishing);
        settled();
        wm_TestServers.await("xmpp with the new one", () -> wm_IMAccount.shared_account().logged_in());

        // A direct auth_user call with the new password shows that the servers changed it, not
        // only the device.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        wm_APICaller.shared_caller().auth_user(uid, null, "newpass1", (uuid, p, d, succ, net) -> ok.set(succ));
        wm_TestServers.await("auth_user", () -> ok.get() != null);
        assertTrue(ok.get());
    }

    @Test
    public void edit_profile_name_status_and_avatar() throws Exception {
        String uid = registered_uid("Eddy", "secret1");
        wm_IMAccount account = wm_IMAccount.shared_account();
        wm_ProfileActivity profile = open_profile(id_login(uid, "secret1").get());
        MenuItem edit = done_item(profile);
        click(profile, edit);       // the first tap starts editing
        EditText name = (EditText) profile.findViewById(R.id.name);
        // Editing makes the name field focusable in touch mode, and the second tap turns that off
        // again, as checked after saving.
        assertTrue(name.isFocusableInTouchMode());
        name.setText("Edwina");
        // the avatar: picker, then the picked picture cropped
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage permission granted beforehand, the tap starts the picker screen, which is
        // only checked for, not run.
        profile.findViewById(R.id.picker).performClick();
        started(profile, wm_ImagesPickerActivity.class);
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The crop result is reported to the picker library's shared instance, as its crop screen
        // would report it, with a 60 by 60 blue bitmap.
        AndroidImagePicker.getInstance().notifyImageCropComplete(picture, 1f);
        im.mera.meraim_android.UtilsViews.wm_InfoEditLayout header = (im.mera.meraim_android.UtilsViews.wm_InfoEditLayout) profile.findViewById(R.id.profile_header);
        // Saving waits for the header to hold the cropped image data.
        wm_TestServers.await("cropped", () -> header.get_pick_image_data() != null);
        click(profile, edit);       // the second tap saves
        assertFalse(name.isFocusableInTouchMode());
        // A non-null avatar_md5, together with the new name, shows that the save reached the
        // account.
        wm_TestServers.await("saved", () -> "Edwina".equals(account.get_name()) && account.avatar_md5 != null);
        // Kept to compare with what the servers give back after a fresh login.
        String avatar_md5 = account.avatar_md5;

        // the status, through the input screen
        profile.findViewById(R.id.profile_status).performClick();
        Intent it = started(profile, wm_InputActivity.class);
        ActivityController<wm_InputActivity> input = open(wm_InputActivity.class, it);
        MenuItem status_done = done_item(input.get());
        ((EditText) input.get().findViewById(R.id.content)).setText("Out climbing");
        click(input.get(), status_done);
        // The input screen's result code and intent are passed to the profile screen by hand, as
        // with the other screen results here.
        shadowOf(profile).receiveResult(it, shadowOf(input.get()).getResultCode(), shadowOf(input.get()).getResultIntent());
        wm_TestServers.await("status", () -> "Out climbing".equals(account.get_status_msg()));

        // this device forgets the account; logged in again, the server's profile shows
        for (ActivityController<? extends Activity> c : new ArrayList<>(m_open)) {
            // gone removes each controller from m_open, so the loop runs over a copy of the list.
            gone(c);
        }
        // With the local account gone, the values checked next can only come from the servers.
        account.delete_account();
        profile = open_profile(id_login(uid, "secret1").get());
        wm_TestServers.await("profile from the server", () -> "Edwina".equals(account.get_name())
                && "Out climbing".equals(account.get_status_msg()) && avatar_md5.equals(account.avatar_md5));
        // load_data is called so the views show the profile loaded from the servers, not what they
        // showed when the screen opened.
        profile.load_data();
        assertEquals("Out climbing", ((TextView) profile.findViewById(R.id.profile_status)).getText().toString());
        assertEquals("Edwina", name_shown(profile));
    }

    private static String name_shown(wm_ProfileActivity _p) {
        return ((EditText) _p.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void log_out_clears_the_device_and_shows_the_login_screen() throws Exception {
        String uid = registered_uid("Lola", "secret1");
        wm_ProfileActivity profile = open_profile(id_login(uid, "secret1").get());
        String uuid = wm_IMAccount.shared_account().uuid;
        // The logout button asks for confirmation, which ok_dialog accepts.
        profile.findViewById(R.id.profile_logout).performClick();
        ok_dialog();
        started(profile, wm_LoginActivity.class);
        // Each check below looks at a different store: the account object, the key chain entry,
        // the store's current account uuid, and the name saved under the old uuid.
        assertNull(wm_IMAccount.shared_account().uuid);
        assertNull(im.mera.meraim_android.Classes.wm_KeyChain.load("com.getwemail.ios.im_account"));
        assertTrue(wm_APICaller.is_empty(wm_MailStore.shared_store().load_info("", "im_account_uuid")));
        assertNull(wm_MailStore.shared_store().load_info(uuid, "im_account_name"));
        wm_TestServers.await("xmpp closed", () -> !wm_IMAccount.shared_account().logged_in());
    }

    @Test
    public void back_to_the_front_reconnects_and_the_network_return_syncs() throws Exception {
        String uid = registered_uid("Stan", "secret1");
        ActivityController<wm_MainActivity> main = id_login(uid, "secret1");
        wm_IMAccount account = wm_IMAccount.shared_account();
        // Pausing and stopping the home screen, as when the app goes to the background, closes the
        // connection; restart and resume reopen it.
        main.pause().stop();
        wm_TestServers.await("background: xmpp closed", () -> !account.logged_in());
        main.restart().resume();
        wm_TestServers.await("front: xmpp again", account::logged_in);

        // the app's singletons outlive this test's application: the network listener moves to it
        im.mera.meraim_android.Classes.wm_Reachability.init();
        // the network goes; meanwhile Tom opens a chat with Stan; the network comes back
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo up = cm.getActiveNetworkInfo();
        // Clearing the active network and sending the connectivity broadcast is how the app learns
        // the network went away; the home screen then shows its error banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        android.view.View banner = main.get().findViewById(R.id.error_layout);
        wm_TestServers.await("banner", () -> banner.getVisibility() == android.view.View.VISIBLE);

        String tom = registered_uid("Tom", "secret1");
        AtomicReference<String> tom_uuid = new AtomicReference<>();
        wm_APICaller.shared_caller().auth_user(tom, null, "secret1", (u, p, d, succ, net) -> tom_uuid.set(u));
        wm_TestServers.await("tom", () -> tom_uuid.get() != null);
        String stan_uuid = account.uuid, stan_pw = account.sha1_password;
        // The shared account briefly takes the other user's uuid and password, so new_im_session
        // creates the chat as that user, with this account as the member. The saved values are put
        // back right after.
        account.uuid = tom_uuid.get();
        account.sha1_password = "secret1";
        AtomicReference<String> session = new AtomicReference<>();
        ArrayList<String> members = new ArrayList<>();
        members.add(stan_uuid);
        wm_APICaller.shared_caller().new_im_session(null, false, "", members, null, null, null, 0,
                (succ, full, empty, id, m, a, title, creator, new_add, type, w, v, url, sys, sms) -> session.set(id));
        wm_TestServers.await("tom's chat", () -> session.get() != null);
        account.uuid = stan_uuid;
        account.sha1_password = stan_pw;

        // Restoring the saved network info and broadcasting again brings the network back while
        // the app is running.
        shadowOf(cm).setActiveNetworkInfo(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Finding the chat made during the outage in the session manager shows that a sync ran;
        // the banner hiding is checked after that.
        wm_TestServers.await("synced", () -> im.mera.meraim_android.IMArch.wm_IMMgr.shared_mgr().get_session_by_id(session.get()) != null);
        wm_TestServers.await("banner closed", () -> banner.getVisibility() == android.view.View.GONE);
    }

    @Test
    public void push_token_is_stored_and_sent() throws Exception {
        String uid = registered_uid("Pia", "secret1");
        id_login(uid, "secret1");
        // Logging in started the push registration service. The test checks which service it is
        // and runs it itself, because Robolectric only records started services.
        Intent svc = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(im.mera.meraim_android.Classes.wm_GcmRegistrationIntentService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(im.mera.meraim_android.Classes.wm_GcmRegistrationIntentService.class, svc).create().startCommand(0, 1);
        // The stored token must equal the one InstanceID gives for the app's sender id, so the
        // service saved what it got from there.
        wm_TestServers.await("token", () -> !wm_APICaller.is_empty(wm_MailStore.shared_store().load_info("", "device_token")));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(com.google.android.gms.iid.InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null),
                wm_MailStore.shared_store().load_info("", "device_token"));
    }

    @Test
    public void about_shows_the_build_version_on_long_press() {
        wm_AboutActivity about = open(wm_AboutActivity.class, null).get();
        ListView list = (ListView) about.findViewById(R.id.about_listview);
        // A long press on row 3's selection view must show the build version in a toast.
        list.getAdapter().getView(3, null, list).findViewById(R.id.about_selection).performLongClick();
        assertEquals(wm_alpha.build_version(), ShadowToast.getTextOfLatestToast());
    }
}
