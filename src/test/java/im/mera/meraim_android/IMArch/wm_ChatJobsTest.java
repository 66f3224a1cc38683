/*
 * Robolectric tests that drive whole chat jobs against the replacement servers, which are started
 * once for the class. Each test registers accounts and logs Ann into the app. Most then call
 * start, which opens a session with Bob and connects a second XMPP client acting as Bob's phone or
 * as Ann's other device. A test acts on the app's screens or on that client, then waits with
 * wm_TestServers.await until the store, the views or the client show the outcome. start and
 * open_chat fill m_xmpp and m_chat, and logout tears both down after each test so the next one
 * begins logged out.
 */
package im.mera.meraim_android.IMArch;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Activity.wm_ChatActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Activity.wm_SessionsSelectorActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_Tracking;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.R;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat jobs the other chat tests leave out, from the app's start: Ann (this app) and Bob (his own
 * phone) exchange a picture and a voice message; Ann's other device; the message menu (copy,
 * forward, delete, report); resending a failed message; a chat with oneself; a notification.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class wm_ChatJobsTest {
    /**
     * The servers start once before any test of the class, because every test registers accounts
     * on them and talks to them.
     */
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    /** A phone of one of the accounts: what its XMPP client received last. */
    static class wm_Phone extends wm_ServersTest.wm_Receiver {
        /**
         * Both fields are volatile because the XMPP client sets them on its own thread while the
         * test thread polls them inside await.
         */
        volatile String data_type;
        volatile String data_key;

        /**
         * Only the type and key of the latest data message are kept, and each new one overwrites
         * them, so a test must read a key before the next data message arrives.
         */
        @Override
        public void data_message_received(byte[] data, String type, String key, String text, String msg_id, String from_uuid, String session_id,
                                          String sender_name, String sender_avatar, Date msg_date, boolean sent_on_this_device) {
            data_type = type;
            data_key = key;
        }
    }

    /**
     * These hold what wm_ServersTest.register returns. Index 0 is used as the account's uuid,
     * index 1 as its sha1 password and index 3 as the user ID that is typed or scanned.
     */
    private String[] m_ann;
    private String[] m_bob;
    private String m_session_id;
    private wm_MainActivity m_main;
    private wm_Phone m_phone;
    private wm_IM_XMPP m_xmpp;
    /**
     * Only open_chat sets this field, and logout destroys the screen when it is set.
     */
    private ActivityController<wm_ChatActivity> m_chat;

    /**
     * The teardown runs in order: the chat screen, then the second client, then the app's login,
     * so nothing still runs against a logged-out account. The null checks cover tests that never
     * opened a chat or connected a client.
     */
    @After
    public void logout() {
        if (m_chat != null) {
            m_chat.pause().stop().destroy();
        }
        if (m_xmpp != null) {
            m_xmpp.disconnect();
        }
        new wm_IMMgrTest().logout();
    }

    /** Ann logs in and starts a chat with Bob; Bob's phone (or Ann's other one) is online with its own device id. */
    private void start(boolean _bobs_phone) throws Exception {
        // Bob is always registered, even when the second client is Ann's, because the session is
        // always with Bob.
        m_ann = wm_ServersTest.register("Ann");
        m_bob = wm_ServersTest.register("Bob");
        m_main = wm_IMMgrTest.login(m_ann);
        final AtomicReference<String> sid = new AtomicReference<>();
        // On failure the callback stores "" so the await below still ends; a failed session leaves
        // m_session_id empty.
        wm_IMMgr.shared_mgr().new_session_from_uuid(m_bob[0], false, false, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, String id, boolean new_add, int type,
                                                 String share_url, String sys_msg, ArrayList<String> send_sms) {
                sid.set(succ ? id : "");
            }
        });
        wm_TestServers.await("chat with Bob", () -> sid.get() != null);
        m_session_id = sid.get();
        // The device id is swapped only while the second client connects, so its resource differs
        // from the app's. Restoring it right after keeps the app on its own id.
        String own_device = wm_Tracking.get_guid();
        set_device_id("other-phone");
        m_phone = new wm_Phone();
        // When _bobs_phone is false the client logs in as Ann, so what it sends arrives as her own
        // message from another device.
        m_xmpp = wm_ServersTest.connect(_bobs_phone ? m_bob : m_ann, m_phone);
        set_device_id(own_device);
    }

    /**
     * Writes wm_Tracking's static m_guid by reflection; the null target is accepted because the
     * field is static.
     */
    private static void set_device_id(String _guid) throws Exception {
        Field f = wm_Tracking.class.getDeclaredField("m_guid");
        f.setAccessible(true);
        f.set(null, _guid);
    }

    /** The chat screen on the session, as wm_IMMgr starts it from the home screen. */
    private wm_ChatActivity open_chat() {
        // The chat is opened through wm_IMMgr, as the home screen does it. Idling the main looper
        // lets the posted startActivity run on m_main, and that intent is then replayed into a
        // real ChatActivity.
        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(m_main).getNextStartedActivity();
        assertEquals(wm_ChatActivity.class.getName(), it.getComponent().getClassName());
        // The controller is kept in m_chat so that logout can destroy the screen.
        m_chat = Robolectric.buildActivity(wm_ChatActivity.class, it).setup();
        return m_chat.get();
    }

    private ArrayList<wm_IMMessage> stored() {
        // The store can return null when the session has no messages. Returning an empty list
        // instead lets callers loop and call size() without a null check.
        ArrayList<wm_IMMessage> all = wm_MailStore.shared_store().load_im_messages_of_session(m_session_id, m_ann[0], 0, 20);
        return all != null ? all : new ArrayList<wm_IMMessage>();
    }

    /**
     * Returns the first stored message of the given type, in the store's order, or null when there
     * is none.
     */
    private wm_IMMessage stored(String _type) {
        for (wm_IMMessage m : stored()) {
            if (_type.equals(m.type)) {
                return m;
            }
        }
        return null;
    }

    /** Runs an API call as Bob (the app's own caller, on his behalf); the call sets what it got. */
    private String as_bob(java.util.function.Consumer<AtomicReference<String>> _call) throws Exception {
        // Swaps the shared account's uuid and sha1 password to Bob's, so calls through the app's
        // own caller run as Bob, then puts Ann's back. The call must set a non-null value even on
        // failure (upload_as_bob sets ""), otherwise the await never ends.
        wm_IMAccount account = wm_IMAccount.shared_account();
        String uuid = account.uuid, pw = account.sha1_password;
        account.uuid = m_bob[0];
        account.sha1_password = m_bob[1];
        final AtomicReference<String> got = new AtomicReference<>();
        _call.accept(got);
        wm_TestServers.await("as Bob", () -> got.get() != null);
        account.uuid = uuid;
        account.sha1_password = pw;
        return got.get();
    }

    private String upload_as_bob(final byte[] _data) throws Exception {
        // Returns the key of Bob's upload, or "" when the upload failed.
        return as_bob(got -> wm_APICaller.shared_caller().upload_data(_data, (k, succ) -> got.set(succ ? k : "")));
    }

    /** Picks item _item of the latest menu dialog. */
    private static void pick(String _item) {
        // Only the most recent dialog is searched, so a sub-menu opened by an earlier pick is the
        // one searched next. Items are compared with equals against the label, and the click
        // listener is called directly with the row as both position and id. Idling then runs what
        // the listener posted, and a missing label raises an AssertionError naming it.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.dialog_listview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (_item.equals(items.getAdapter().getItem(i))) {
                items.getOnItemClickListener().onItemClick(items, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + _item);
    }

    private void long_press_text(ListView _list, String _text) {
        // Long-presses the first row whose text equals _text. When a forwarded copy repeats the
        // text, the match is the earlier message.
        for (int i = 0; i < _list.getCount(); i++) {
            wm_IMMessage m = (wm_IMMessage) _list.getItemAtPosition(i);
            if (_text.equals(m.text_content)) {
                m.get_view().findViewById(R.id.chat_content).performLongClick();
                return;
            }
        }
        throw new AssertionError("not shown: " + _text);
    }

    @Test
    public void picture_and_voice_go_both_ways_with_unread_counts() throws Exception {
        start(true);
        // A 40x30 red bitmap is compressed to PNG. Its bytes serve both as the Base64 thumbnail
        // and as the uploaded picture. The voice bytes start with the AMR file header.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] voice = "#!AMR\nsome frames".getBytes();

        // Bob's phone sends a picture and a voice message of 2 seconds
        String thumb = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // Both uploads go through as_bob, so the keys that are sent belong to Bob's uploads.
        String picture_key = upload_as_bob(png.toByteArray());
        String voice_key = upload_as_bob(voice);
        // The picture is sent with empty text, its thumbnail and the png type. The voice is sent
        // with text "2", its length in seconds, which the stored voice keeps as text_content
        // below. The voice goes second, so it is the session's latest message.
        m_xmpp.send_msg_to(m_session_id, "", "data", thumb, picture_key, "png", UUID.randomUUID().toString(), "Bob", null, null, null);
        m_xmpp.send_msg_to(m_session_id, "2", "data", "", voice_key, "amr", UUID.randomUUID().toString(), "Bob", null, null, null);

        final wm_IMSessionsView list = wm_IMMgrTest.chats(m_main);
        // Two received messages give an unread badge of "2". Because the voice came last, the
        // row's preview is the msg_voice string.
        wm_TestServers.await("listed with 2 unread", () -> wm_IMMgrTest.row(list, m_session_id) != null
                && wm_IMMgrTest.text(wm_IMMgrTest.row(list, m_session_id), R.id.session_unread).equals("2"));
        assertEquals(m_main.getString(R.string.msg_voice), wm_IMMgrTest.text(wm_IMMgrTest.row(list, m_session_id), R.id.session_last_msg));
        // This waits until the picture data is present and the voice bytes are in the store,
        // meaning both downloads have finished.
        wm_TestServers.await("media downloaded", () -> stored("image") != null && stored("image").get_image_data() != null
                && stored("voice") != null && wm_MailStore.shared_store().get_msg_data(stored("voice").msg_id, m_ann[0]) != null);
        assertEquals("2", stored("voice").text_content);

        // Ann reads them (the count goes) and answers with both
        open_chat();
        final wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(m_session_id);
        // Opening the chat marks the session read, so its unread_count drops to 0.
        wm_TestServers.await("read", () -> session.unread_count == 0);
        wm_IMMgr.shared_mgr().send_image_message(red, "png", session, false);
        wm_TestServers.await("Bob gets the picture", () -> "png".equals(m_phone.data_type));
        // The picture's key is saved now, because wm_Phone keeps only the latest key and the voice
        // message will replace it.
        picture_key = m_phone.data_key;
        wm_IMMgr.shared_mgr().send_voice_message(voice, 2, session);
        wm_TestServers.await("Bob gets the voice", () -> "amr".equals(m_phone.data_type));
        final AtomicReference<byte[]> got = new AtomicReference<>();
        // Downloads what Bob's phone received, by its key, and compares it with the sent bytes. On
        // failure an empty array ends the await and makes the comparison fail.
        wm_APICaller.shared_caller().download_data(m_phone.data_key, (data, succ) -> got.set(succ ? data : new byte[0]));
        wm_TestServers.await("download_data", () -> got.get() != null);
        assertEquals(new String(voice), new String(got.get()));
        assertNotNull(picture_key);
    }

    @Test
    public void message_from_the_accounts_other_device_shows_as_its_own() throws Exception {
        // Here the second client is Ann's own device rather than Bob's phone.
        start(false);
        wm_ChatActivity chat = open_chat();
        m_xmpp.send_msg_to(m_session_id, "from my tablet", "text", null, null, null, UUID.randomUUID().toString(), "Ann", null, null, null);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> list.getCount() == 1);
        wm_IMMessage shown = (wm_IMMessage) list.getItemAtPosition(0);
        assertEquals("from my tablet", shown.text_content);
        // The message from the account's other device is shown and stored as sent, and it adds
        // nothing to the unread count.
        assertTrue(shown.sent);
        assertTrue(stored("text").sent);
        assertEquals(0, wm_IMMgr.shared_mgr().get_session_by_id(m_session_id).unread_count);
    }

    @Test
    public void long_press_copies_forwards_reports_and_deletes() throws Exception {
        start(true);
        wm_ChatActivity chat = open_chat();
        m_xmpp.send_msg_to(m_session_id, "hi Ann", "text", null, null, null, UUID.randomUUID().toString(), "Bob", null, null, null);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> list.getCount() == 1);

        long_press_text(list, "hi Ann");
        // Copy puts the message's text into the clipboard as the first item of the primary clip.
        pick(chat.getString(R.string.copy));
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi Ann", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // forward: the selector opens, its pick comes back as a wm_ForwardEvent and the text goes out as Ann's
        long_press_text(list, "hi Ann");
        pick(chat.getString(R.string.forward));
        assertEquals(wm_SessionsSelectorActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The test posts the wm_ForwardEvent the selector would post, naming this same session.
        // The forwarded copy then becomes the second row, sent by Ann with send_status 1.
        EventBus.getDefault().post(new wm_ForwardEvent(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id)));
        wm_TestServers.await("forwarded", () -> list.getCount() == 2 && ((wm_IMMessage) list.getItemAtPosition(1)).sent
                && ((wm_IMMessage) list.getItemAtPosition(1)).send_status == 1);

        // long_press_text matches the first row, Bob's original, and not the forwarded copy with
        // the same text. Report opens a second menu of reasons, and pick then searches that one.
        long_press_text(list, "hi Ann");
        pick(chat.getString(R.string.report));
        pick(chat.getString(R.string.report_spam));
        wm_TestServers.await("reported", () -> chat.getString(R.string.report_succ).equals(ShadowToast.getTextOfLatestToast()));

        long_press_text(list, "hi Ann");
        // Deleting Bob's original leaves only the forwarded copy, in the list and in the store,
        // which is why the remaining message is sent.
        pick(chat.getString(R.string.delete));
        wm_TestServers.await("deleted", () -> list.getCount() == 1 && stored().size() == 1);
        assertTrue(stored().get(0).sent);
    }

    @Test
    public void failed_message_is_resent_from_its_mark() throws Exception {
        start(true);
        // A message of Ann's is saved with send_status -1 before the chat opens, so the chat loads
        // it with its failure mark visible.
        wm_IMMessage_Text failed = new wm_IMMessage_Text("did this go?", UUID.randomUUID().toString(), m_session_id, m_ann[0], "Ann",
                new Date(), null, null, wm_IMMgr.shared_mgr());
        failed.send_status = -1;
        failed.save();
        wm_ChatActivity chat = open_chat();
        ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        final wm_IMMessage shown = (wm_IMMessage) list.getItemAtPosition(0);
        View mark = shown.get_view().findViewById(R.id.chat_failure);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Tapping the mark sends the message again. Success shows as Bob's client receiving the
        // text and send_status becoming 1 in both the shown object and the store.
        mark.performClick();
        wm_TestServers.await("Bob receives", () -> "did this go?".equals(m_phone.text));
        wm_TestServers.await("sent", () -> shown.send_status == 1 && stored().get(0).send_status == 1);
    }

    @Test
    public void chat_with_oneself_gives_the_apps_message() throws Exception {
        String[] cy = wm_ServersTest.register("Cy");
        // Cy logs in alone; no session or second client is needed.
        m_main = wm_IMMgrTest.login(cy);
        // Cy scans his own QR code (command "m" with his user ID)
        im.mera.meraim_android.Classes.wm_MeraCmdProcess.process_command("m", cy[3], "qr", m_main, null);
        // Scanning one's own code answers with the chat_self toast.
        wm_TestServers.await("told", () -> m_main.getString(R.string.chat_self).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notification_opens_its_chat() throws Exception {
        start(true);
        // Touching the notification starts the chat screen from the home screen. The session is
        // handed over through the static wm_Intent.im_session, which the last assert reads.
        wm_IMMgr.shared_mgr().proc_notification_touch(m_session_id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wm_ChatActivity.class.getName(), shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(m_session_id, im.mera.meraim_android.UtilsViews.wm_Intent.im_session.session_id);
    }

    /** Bob's phone sends a red picture (its small copy in the message, the full one uploaded). */
    private void bob_sends_picture() throws Exception {
        // This is the same picture as in the first test: a 40x30 red PNG whose Base64 goes into
        // the message as the thumbnail, with the full bytes uploaded as Bob.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String key = upload_as_bob(png.toByteArray());
        m_xmpp.send_msg_to(m_session_id, "", "data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), key, "png",
                UUID.randomUUID().toString(), "Bob", null, null, null);
    }

    @Test
    public void tapped_picture_shows_full_screen_and_saves_to_the_phone() throws Exception {
        start(true);
        wm_ChatActivity chat = open_chat();
        bob_sends_picture();
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        // Waits for both the row and its downloaded picture data, so the long press and the tap
        // act on a loaded picture.
        wm_TestServers.await("downloaded", () -> list.getCount() == 1 && ((wm_IMMessage) list.getItemAtPosition(0)).get_image_data() != null);
        View picture = ((wm_IMMessage) list.getItemAtPosition(0)).get_view().findViewById(R.id.image_content);
        // the finger stays on the picture past the long-press time, then lifts: the menu opens alone
        long t = android.os.SystemClock.uptimeMillis();
        // ACTION_DOWN, then one second of looper time (longer than the long-press timeout), then
        // ACTION_UP at the same point. The result must be the menu dialog with no popup window, so
        // the lift is not also taken as a tap.
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        t = android.os.SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Saving to the phone confirms with the image_saved toast.
        pick(chat.getString(R.string.save_to_phone));
        assertEquals(chat.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());

        // A plain click opens the full-screen view, which shows as a popup window.
        picture.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // each of these reads of the picture's file has closed it
        try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
            for (java.nio.file.Path fd : fds) {
                assertFalse(fd.toFile().getCanonicalPath().contains("im_image_"));
            }
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void picture_that_does_not_decode_is_still_received() throws Exception {
        // Native graphics make PNG decoding real, so the uploaded text bytes fail to decode. With
        // an empty thumbnail, the message must still be stored and have got_full_data set.
        start(true);
        String key = upload_as_bob("not a picture".getBytes());
        m_xmpp.send_msg_to(m_session_id, "", "data", "", key, "png", UUID.randomUUID().toString(), "Bob", null, null, null);
        wm_TestServers.await("received", () -> stored("image") != null && ((wm_IMMessage_Image) stored("image")).got_full_data);
    }

    @Test
    public void tapped_avatar_opens_the_senders_card() throws Exception {
        start(true);
        wm_ChatActivity chat = open_chat();
        // A received text is needed so that a row shows Bob's avatar.
        m_xmpp.send_msg_to(m_session_id, "it's me", "text", null, null, null, UUID.randomUUID().toString(), "Bob", null, null, null);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> list.getCount() == 1);
        ((wm_IMMessage) list.getItemAtPosition(0)).get_view().findViewById(R.id.chat_text_user_avatar).performClick();
        // Tapping the sender's avatar starts the contact card, with Bob's uuid in m_contact_uuid.
        shadowOf(Looper.getMainLooper()).idle();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(im.mera.meraim_android.Activity.wm_ContactCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(m_bob[0], card.getStringExtra("m_contact_uuid"));
    }

    @Test
    public void details_open_from_the_chat_and_report_it() throws Exception {
        start(true);
        wm_ChatActivity chat = open_chat();
        // The action_details menu item starts the session details screen, which is built from the
        // replayed intent.
        shadowOf(chat).clickMenuItem(R.id.action_details);
        Intent it = shadowOf(chat).getNextStartedActivity();
        assertEquals(im.mera.meraim_android.Activity.wm_SessionDetailsActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<im.mera.meraim_android.Activity.wm_SessionDetailsActivity> details =
                Robolectric.buildActivity(im.mera.meraim_android.Activity.wm_SessionDetailsActivity.class, it).setup();
        ListView rows = (ListView) details.get().findViewById(R.id.session_detail_listview);
        // the last row reports the chat
        rows.performItemClick(null, rows.getCount() - 1, rows.getCount() - 1);
        // Clicking the last row, with a null view, opens the report reasons dialog. That dialog is
        // the latest one, so pick finds report_porn in it. The details screen is destroyed by hand
        // because logout only knows m_chat.
        pick(chat.getString(R.string.report_porn));
        wm_TestServers.await("reported", () -> chat.getString(R.string.report_succ).equals(ShadowToast.getTextOfLatestToast()));
        details.pause().stop().destroy();
    }

    @Test
    public void a_group_closed_after_reports_says_so_in_its_chat() throws Exception {
        start(true);
        ArrayList<String> members = new ArrayList<>();
        members.add(m_bob[0]);
        AtomicReference<String> group = new AtomicReference<>();
        // Creates a group titled "Crag" with Bob as its member. m_session_id is replaced with the
        // group's id so stored() reads the group's messages.
        wm_APICaller.shared_caller().new_im_session(null, true, "Crag", members, null, null, null, 1,
                (succ, full, empty, id, m, a, title, creator, new_add, type, w, v, url, sys, sms) -> group.set(id));
        wm_TestServers.await("group", () -> group.get() != null);
        m_session_id = group.get();
        // both members report it: the server closes it
        AtomicReference<Boolean> reported = new AtomicReference<>();
        // Ann reports through her own login. Bob reports through as_bob, whose callback sets ""
        // whatever the result, so only the end of the call is awaited.
        wm_APICaller.shared_caller().report(m_session_id, 1, reported::set);
        wm_TestServers.await("Ann reported", () -> reported.get() != null);
        as_bob(got -> wm_APICaller.shared_caller().report(m_session_id, 1, succ -> got.set("")));
        // The closing arrives as a stored message of type "system_12", and its view reads "#Crag
        // has been closed.".
        wm_TestServers.await("closed", () -> stored("system_12") != null);
        View view = stored("system_12").get_view();
        assertEquals("#Crag has been closed.", ((android.widget.TextView) view.findViewById(R.id.chat_content)).getText().toString());
    }

    @Test
    public void login_with_no_chats_brings_the_support_chat_and_its_welcome() throws Exception {
        final String[] dee = wm_ServersTest.register("Dee");
        // The shared manager is created before the auth screen is built. Dee then logs in through
        // that screen, not through wm_IMMgrTest.login.
        wm_IMMgr.shared_mgr();
        ActivityController<im.mera.meraim_android.Activity.wm_IMAuthActivity> auth =
                Robolectric.buildActivity(im.mera.meraim_android.Activity.wm_IMAuthActivity.class).setup();
        ((android.widget.TextView) auth.get().findViewById(R.id.user_mera_id)).setText(dee[3]);
        ((android.widget.TextView) auth.get().findViewById(R.id.new_pwd)).setText("secret1");
        // action_done submits the user ID and password typed above. The await scans every session
        // from get_all_sessions(false) for one holding exactly one received message whose last_msg
        // starts with "Hello!".
        shadowOf(auth.get()).clickMenuItem(R.id.action_done);
        wm_TestServers.await("support chat", () -> {
            for (wm_IMSession s : wm_IMMgr.shared_mgr().get_all_sessions(false)) {
                ArrayList<wm_IMMessage> m = wm_MailStore.shared_store().load_im_messages_of_session(s.session_id, dee[0], 0, 5);
                if (m != null && m.size() == 1 && !m.get(0).sent && s.last_msg != null && s.last_msg.startsWith("Hello!")) {
                    return true;
                }
            }
            return false;
        });
        auth.pause().stop().destroy();
    }

    @Test
    public void unknown_message_type_shows_a_placeholder() throws Exception {
        start(true);
        wm_ChatActivity chat = open_chat();
        // "hologram" is a type the app does not know, so the row shows the unknown_msg string in
        // place of any content; the key "k-1" is never downloaded here.
        m_xmpp.send_msg_to(m_session_id, "", "data", "", "k-1", "hologram", UUID.randomUUID().toString(), "Bob", null, null, null);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> list.getCount() == 1);
        View view = ((wm_IMMessage) list.getItemAtPosition(0)).get_view();
        assertEquals(chat.getString(R.string.unknown_msg), ((android.widget.TextView) view.findViewById(R.id.chat_content)).getText().toString());
    }

    @Test
    public void new_chat_by_user_id_typed_in_the_selector() throws Exception {
        m_ann = wm_ServersTest.register("Ann");
        m_bob = wm_ServersTest.register("Bob");
        m_main = wm_IMMgrTest.login(m_ann);
        // action_add_chat starts the contacts selector, which is built from the replayed intent.
        shadowOf(m_main).clickMenuItem(R.id.action_add_chat);
        Intent it = shadowOf(m_main).getNextStartedActivity();
        ActivityController<im.mera.meraim_android.Activity.wm_ContactsSelectorActivity> selector =
                Robolectric.buildActivity(im.mera.meraim_android.Activity.wm_ContactsSelectorActivity.class, it).setup();
        android.widget.EditText search = (android.widget.EditText) selector.get().findViewById(R.id.search_text);
        search.setText(m_bob[3]);
        // Searching Bob's user ID with the IME search action opens the chat at once. That shows as
        // opened_session_id naming a session whose other member is Bob.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // the single pick opens the chat with Bob at once
        wm_TestServers.await("chat opened", () -> wm_IMMgr.shared_mgr().opened_session_id != null);
        assertEquals(m_bob[0], wm_IMMgr.shared_mgr().get_session_by_id(wm_IMMgr.shared_mgr().opened_session_id).another_one_uuid_of_non_group());
        selector.pause().stop().destroy();
    }

    @Test
    public void new_chat_with_ones_own_email_is_refused_and_the_pick_dropped() throws Exception {
        m_ann = wm_ServersTest.register("Ann");
        m_main = wm_IMMgrTest.login(m_ann);
        // Ann binds an email built from her user ID, then confirms it through the server's verify
        // endpoint, which must answer HTTP 200.
        String email = m_ann[3] + "@mail.test";
        AtomicReference<Boolean> bound = new AtomicReference<>();
        wm_APICaller.shared_caller().bind_email(email, bound::set);
        wm_TestServers.await("bind_email", () -> bound.get() != null);
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("https://api.chat.example/verify_email?email=" + email).openConnection()).getResponseCode());
        shadowOf(m_main).clickMenuItem(R.id.action_add_chat);
        ActivityController<im.mera.meraim_android.Activity.wm_ContactsSelectorActivity> selector =
                Robolectric.buildActivity(im.mera.meraim_android.Activity.wm_ContactsSelectorActivity.class, shadowOf(m_main).getNextStartedActivity()).setup();
        android.widget.EditText search = (android.widget.EditText) selector.get().findViewById(R.id.search_text);
        search.setText(email);
        // Searching that email finds Ann herself, so the chat_self toast appears and email_layout
        // keeps no picked child.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        wm_TestServers.await("told", () -> m_main.getString(R.string.chat_self).equals(ShadowToast.getTextOfLatestToast()));
        // the pick is dropped, so the focus back from the toast asks nothing again
        assertEquals(0, ((android.view.ViewGroup) selector.get().findViewById(R.id.email_layout)).getChildCount());
        selector.pause().stop().destroy();
    }

    @Test
    public void strangers_chat_becomes_a_friends_chat_on_reply() throws Exception {
        m_ann = wm_ServersTest.register("Ann");
        m_bob = wm_ServersTest.register("Bob");
        // wm_IMMgrTest.session_as creates the session from Bob's side before Ann logs in. She
        // therefore finds it in get_all_sessions(true), and after her reply it must appear in
        // get_all_sessions(false).
        final String sid = wm_IMMgrTest.session_as(m_bob, m_ann[0]);
        m_main = wm_IMMgrTest.login(m_ann);
        wm_TestServers.await("a stranger's chat", () -> wm_IMMgr.shared_mgr().get_session_by_id(sid) != null
                && wm_IMMgr.shared_mgr().get_all_sessions(true).contains(wm_IMMgr.shared_mgr().get_session_by_id(sid)));
        wm_IMMgr.shared_mgr().send_text_message("hi, who are you?", wm_IMMgr.shared_mgr().get_session_by_id(sid), null, null);
        wm_TestServers.await("a friend's chat", () -> wm_IMMgr.shared_mgr().get_all_sessions(false).contains(wm_IMMgr.shared_mgr().get_session_by_id(sid)));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tapped_link_in_a_message_opens_the_web_page() throws Exception {
        start(true);
        // Native graphics give the TextView a real text layout, which is needed to aim a touch at
        // the link's characters.
        wm_ChatActivity chat = open_chat();
        m_xmpp.send_msg_to(m_session_id, "see https://example.org now", "text", null, null, null, UUID.randomUUID().toString(), "Bob", null, null, null);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> list.getCount() == 1);
        android.widget.TextView tv = (android.widget.TextView) ((wm_IMMessage) list.getItemAtPosition(0)).get_view().findViewById(R.id.chat_content);
        // The view is measured at most 600 px wide with free height, then laid out so that
        // getLayout returns a layout.
        tv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        // a point of the first line over the link, as the view's layout places it
        android.text.Layout layout = tv.getLayout();
        float x = 0;
        while (layout.getOffsetForHorizontal(0, x) < 6) {
            x += 0.5f;
        }
        x += tv.getTotalPaddingLeft();
        float y = tv.getTotalPaddingTop() + layout.getLineBottom(0) / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point make a tap. The link then starts the web
        // screen with its URL in will_open_url.
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(im.mera.meraim_android.Activity.wm_WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org", web.getStringExtra("will_open_url"));
    }

    @Test
    public void senders_new_avatar_is_fetched() throws Exception {
        start(true);
        // A 20x20 blue PNG is uploaded as Bob's new avatar through as_bob.
        Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        as_bob(got -> wm_APICaller.shared_caller().put_im_avatar(png.toByteArray(), succ -> got.set(succ ? "ok" : "")));
        // Bob's messages carry his avatar's md5; Ann's app fetches the picture it does not have
        final String md5 = wm_APICaller.md5_data(png.toByteArray());
        // The message carries the md5 of those bytes after the sender name. The await passes once
        // the contacts store reports that md5 for Bob, meaning Ann's app fetched the new picture.
        m_xmpp.send_msg_to(m_session_id, "new me", "text", null, null, null, UUID.randomUUID().toString(), "Bob", md5, null, null);
        wm_TestServers.await("avatar", () -> md5.equals(im.mera.meraim_android.ContactsArch.wm_Contacts.shared_contacts().get_uuid_picture_md5(m_bob[0])));
    }
}
