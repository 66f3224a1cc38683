/*
 * Runs the app's real API client and XMPP client against test servers that are started once for
 * the class. register creates a fresh user through the API and confirms it can authenticate.
 * connect opens an XMPP stream with those credentials and blocks until the delegate reports a
 * login. Between the two tests, the shared account singleton is wiped so that identifiers from one
 * test do not leak into the next.
 */
package im.mera.meraim_android.IMArch;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's API and XMPP clients against the replacement servers: an account registers and logs
 * in, and two accounts in one session exchange a text message.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_ServersTest {
    @BeforeClass
    public static void servers() {
        // This runs once before either test, because registration, login and messaging all need
        // the servers up.
        wm_TestServers.start();
    }

    /** The account that a test set leaves the device, for the next test. */
    @After
    public void logout() {
        // Both tests write into the shared account singleton, directly or through API calls, so it
        // is cleared after each test.
        wm_IMAccount.shared_account().delete_account();
    }

    /** Registers a new user ID and returns {uuid, sha1 password, xmpp domain, user ID}. */
    static String[] register(String _name) throws Exception {
        // A random eight-character suffix gives each call a new user ID, so repeated runs and the
        // two registrations in one test never collide.
        final String uid = "u" + UUID.randomUUID().toString().substring(0, 8);
        final AtomicReference<String[]> got = new AtomicReference<>();
        wm_APICaller.shared_caller().register_user(null, uid, _name, "secret1", new wm_APICaller.wm_APICaller_RegisterUser_CompleteBlock() {
            @Override
            public void RegisterUser_CompleteBlock(boolean succ, String uuid, String got_uid, String name, String page_path, String xmpp_domain) {
                // A failed registration stores "" rather than leaving the reference null, so the
                // wait below ends either way and the assertion reports the failure.
                got.set(new String[] {succ ? uuid : "", xmpp_domain});
            }
        });
        wm_TestServers.await("register_user", () -> got.get() != null);
        assertTrue(got.get()[0].length() > 0);

        final AtomicReference<String> auth_uuid = new AtomicReference<>();
        // The password is hashed as SHA-1 of its MD5, and it must be the same "secret1" that was
        // registered.
        String sha1_pw = wm_APICaller.sha1(wm_APICaller.md5("secret1"));
        wm_APICaller.shared_caller().auth_user(uid, null, sha1_pw, new wm_APICaller.wm_APICaller_AuthUser_CompleteBlock() {
            @Override
            public void AuthUser_CompleteBlock(String uuid, String page_path, String xmpp_domain, boolean succ, boolean network_err) {
                auth_uuid.set(succ ? uuid : "");
            }
        });
        wm_TestServers.await("auth_user", () -> auth_uuid.get() != null);
        // Authentication must return the same uuid that registration issued.
        assertEquals(got.get()[0], auth_uuid.get());
        // The first three entries are what connect passes to refresh_stream, in this order: uuid,
        // hashed password, XMPP domain.
        return new String[] {auth_uuid.get(), sha1_pw, got.get()[1], uid};
    }

    /**
     * This delegate records only the login and the latest text message. Each new text message
     * overwrites the previous one, and every other callback is ignored.
     */
    static class wm_Receiver implements wm_IM_XMPP.wm_IM_XMPP_Delegate {
        /**
         * The fields are volatile so that a write from whichever thread runs the callbacks is seen
         * by the test's polling conditions.
         */
        volatile boolean logged_in;
        volatile String text;
        volatile String from;

        /**
         * Both a fresh login and a resumed stream count as logged in.
         */
        public void connected(boolean with_resume) { logged_in = true; }
        public void network_ok() { }
        public void login_failed() { }
        public void text_message_received(String msg, String msg_id, String from_uuid, String session_id, String sender_name, String sender_avatar,
                                          Date msg_date, boolean sent_on_this_device, boolean at_me, String at_session) {
            text = msg;
            from = from_uuid;
        }
        public void system_message_received(String msg, int sysmsg_type, String value1, String value2, String msg_id, String from, String session_id, Date msg_date) { }
        public void data_message_received(byte[] data, String data_type, String data_key, String text, String msg_id, String from_uuid, String session_id,
                                          String sender_name, String sender_avatar, Date msg_date, boolean sent_on_this_device) { }
        public void message_sent(String msg_id, String session_id, Date msg_date, boolean succ) { }
    }

    static wm_IM_XMPP connect(String[] _account, wm_Receiver _receiver) throws Exception {
        wm_IM_XMPP xmpp = new wm_IM_XMPP();
        // The delegate is attached before connect() so the connected callback cannot be missed.
        xmpp.delegate = _receiver;
        xmpp.refresh_stream(_account[0], _account[1], _account[2]);
        xmpp.connect();
        // This blocks until connected() has fired, so callers get a stream that is already logged
        // in.
        wm_TestServers.await("xmpp login", () -> _receiver.logged_in);
        return xmpp;
    }

    @Test
    public void account_registers_and_logs_in_over_xmpp() throws Exception {
        String[] ann = register("Ann");
        wm_Receiver receiver = new wm_Receiver();
        wm_IM_XMPP xmpp = connect(ann, receiver);
        // The client's own login state must agree with what the delegate was told.
        assertTrue(xmpp.logged_in());
        xmpp.disconnect();
    }

    @Test
    public void two_accounts_in_one_session_exchange_text() throws Exception {
        String[] ann = register("Ann");
        String[] bob = register("Bob");

        // Ann opens a one-to-one session with Bob.
        wm_IMAccount.shared_account().uuid = ann[0];
        // new_im_session is passed no credentials of its own; Ann's uuid and hashed password are
        // placed in the shared account before the call.
        wm_IMAccount.shared_account().sha1_password = ann[1];
        final AtomicReference<String> session_id = new AtomicReference<>();
        ArrayList<String> members = new ArrayList<>();
        members.add(bob[0]);
        wm_APICaller.shared_caller().new_im_session(null, false, "", members, null, null, null, 0, new wm_APICaller.wm_APICaller_NewIMSession_CompleteBlock() {
            @Override
            public void NewIMSession_CompleteBlock(boolean succ, boolean full, boolean empty, String got_session_id, ArrayList<String> got_members, ArrayList<String> admins,
                                                   String title, String creator, boolean new_add, int type, String welcome_msg, String verification, String share_url,
                                                   String sys_msg, ArrayList<String> send_sms) {
                // As in register, failure stores "" so the wait ends and the length check below
                // catches it.
                session_id.set(succ ? got_session_id : "");
            }
        });
        wm_TestServers.await("new_im_session_v2", () -> session_id.get() != null);
        assertNotNull(session_id.get());
        assertTrue(session_id.get().length() > 0);

        wm_Receiver ann_side = new wm_Receiver();
        wm_Receiver bob_side = new wm_Receiver();
        wm_IM_XMPP ann_xmpp = connect(ann, ann_side);
        // Both sides are connected before anything is sent, so Bob is already online when Ann's
        // message goes out.
        wm_IM_XMPP bob_xmpp = connect(bob, bob_side);

        // Each message ID gets a fresh UUID so the two sends never share an ID.
        ann_xmpp.send_msg_to(session_id.get(), "hello Bob", "text", null, null, null, "m1-" + UUID.randomUUID(), "Ann", null, null, null);
        wm_TestServers.await("Bob receives", () -> "hello Bob".equals(bob_side.text));
        // The sender reported to Bob must be Ann's uuid from registration.
        assertEquals(ann[0], bob_side.from);

        bob_xmpp.send_msg_to(session_id.get(), "hi Ann", "text", null, null, null, "m2-" + UUID.randomUUID(), "Bob", null, null, null);
        // The reply is checked on Ann's receiver, which proves delivery works in both directions
        // within the same session.
        wm_TestServers.await("Ann receives", () -> "hi Ann".equals(ann_side.text));
        ann_xmpp.disconnect();
        bob_xmpp.disconnect();
    }
}
