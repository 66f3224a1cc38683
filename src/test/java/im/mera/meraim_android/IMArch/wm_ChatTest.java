/*
 * Robolectric tests of the chat screen against the replacement servers. open_chat sets Ann's
 * credentials on the shared account, creates her session with Bob and connects a second XMPP
 * client as Bob under another device id. It then builds the chat screen from the intent wm_IMMgr
 * starts on the home screen. Tests type into, tap or touch the screen's views, or send from Bob's
 * client, then wait until the store, the message list or Bob's receiver shows the result. The
 * wm_Microphone shadow makes recordings leave a file, each test destroys the controllers it
 * builds, and logout disconnects Bob and deletes the account.
 */
package im.mera.meraim_android.IMArch;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowDialog;
import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.bean.ImageItem;
import java.io.File;
import java.util.Date;
import im.mera.meraim_android.Activity.wm_ImagesPickerActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Activity.wm_MemberSelectorActivity;
import im.mera.meraim_android.Activity.wm_SessionSelectorStep2Activity;
import im.mera.meraim_android.Activity.wm_SessionsSelectorActivity;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_MemberSelectorEvent;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import im.mera.meraim_android.Activity.wm_ChatActivity;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_RecordTools;
import im.mera.meraim_android.Classes.wm_Tracking;
import im.mera.meraim_android.R;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen with the replacement servers: Ann (this app) opens a chat with Bob (another
 * device, the app's own XMPP client) and sends, keeps a draft, receives, and records a voice message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {wm_ChatTest.wm_Microphone.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class wm_ChatTest {

    /**
     * The phone's microphone: Robolectric's recorder writes no file, so this one leaves a few AMR
     * frames in the output file when the recording stops.
     */
    @Implements(MediaRecorder.class)
    public static class wm_Microphone extends ShadowMediaRecorder {
        /**
         * Robolectric's recorder writes no output. After the normal stop, this writes the AMR
         * header and 96 zero bytes to the path the app set, leaving a non-empty file to be sent.
         */
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes());
                out.write(new byte[96]);
            } catch (Exception e) {
                // stop declares no checked exception, so IO failures are rethrown unchecked and
                // fail the test.
                throw new RuntimeException(e);
            }
        }
    }

    // The servers start once for the class, before any test registers accounts.
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    private String[] m_ann;
    private String[] m_bob;
    // The receiver behind Bob's client; tests poll its text field for what Bob got.
    private wm_ServersTest.wm_Receiver m_bob_side;
    private wm_IM_XMPP m_bob_xmpp;
    private String m_session_id;
    private wm_MainActivity m_main;

    /**
     * Ann and Bob register, Ann (this app) goes online and starts a chat with Bob, which wm_IMMgr
     * opens; Bob is online on his own device.
     */
    private ActivityController<wm_ChatActivity> open_chat() throws Exception {
        m_ann = wm_ServersTest.register("Ann");
        m_bob = wm_ServersTest.register("Bob");

        // Ann's credentials go straight onto the shared account instead of through a login screen.
        // set_password_directly gets indexes 1 and 2 of register's result, and the await polls
        // until the account reports logged_in.
        wm_IMAccount.shared_account().uuid = m_ann[0];
        wm_IMAccount.shared_account().set_name("Ann");
        wm_IMAccount.shared_account().set_password_directly(m_ann[1], m_ann[2]);
        wm_TestServers.await("Ann online", () -> wm_IMAccount.shared_account().logged_in());
        // The home screen must exist before the chat is opened, because started_chat reads the
        // chat intent from it.
        m_main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();

        final AtomicReference<String> session_id = new AtomicReference<>();
        // On failure the callback stores "" so the await ends and the assert below fails on the
        // empty id.
        wm_IMMgr.shared_mgr().new_session_from_uuid(m_bob[0], false, false, new wm_IMMgr.wm_NewSession_CompleteBlock() {
            @Override
            public void NewSession_CompleteBlock(boolean succ, boolean full, boolean empty, String sid, boolean new_add, int type,
                                                 String share_url, String sys_msg, ArrayList<String> send_sms) {
                session_id.set(succ ? sid : "");
            }
        });
        wm_TestServers.await("new chat", () -> session_id.get() != null);
        m_session_id = session_id.get();
        assertTrue(m_session_id.length() > 0);

        // Bob is on another phone: his XMPP resource (the device id) is not this one's
        String own_device = wm_Tracking.get_guid();
        // Only Bob's connection uses the swapped id; the app's own id is restored right after it
        // connects.
        set_device_id("bobs-phone");
        m_bob_side = new wm_ServersTest.wm_Receiver();
        m_bob_xmpp = wm_ServersTest.connect(m_bob, m_bob_side);
        set_device_id(own_device);

        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        // The controller is not kept in a field, so each test must destroy it itself.
        return Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
    }

    /** Bob's phone goes offline and the app's account leaves the device, for the next test. */
    @After
    public void logout() {
        // Bob's client is null when open_chat failed before connecting.
        if (m_bob_xmpp != null) {
            m_bob_xmpp.disconnect();
        }
        wm_IMAccount.shared_account().delete_account();
    }

    /** The chat screen wm_IMMgr started from the home screen. */
    private Intent started_chat() {
        // Idling runs the work wm_IMMgr posted, so the startActivity on m_main has happened before
        // its intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(m_main).getNextStartedActivity();
        assertEquals(wm_ChatActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    private static void set_device_id(String _guid) throws Exception {
        // Writes wm_Tracking's static m_guid by reflection, with a null target because the field
        // is static.
        Field f = wm_Tracking.class.getDeclaredField("m_guid");
        f.setAccessible(true);
        f.set(null, _guid);
    }

    // A depth-first search for a TextView whose whole text equals _text. For a ListView only its
    // current child rows are searched, so a message counts as shown only once its row is laid out.
    private static boolean shows(View _view, String _text) {
        if (_view instanceof TextView && _text.equals(((TextView) _view).getText().toString())) {
            return true;
        }
        if (_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
                if (shows(((ViewGroup) _view).getChildAt(i), _text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Matches type and exact text_content among the messages the store loads for the session. A
    // null load counts as no match.
    private static boolean stored(String _session_id, String _uuid, String _type, String _content) {
        ArrayList<wm_IMMessage> all = wm_MailStore.shared_store().load_im_messages_of_session(_session_id, _uuid, 0, 20);
        if (all != null) {
            for (wm_IMMessage msg : all) {
                if (_type.equals(msg.type) && _content.equals(msg.text_content)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sent_text_is_stored_shown_and_delivered() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        final wm_ChatActivity chat = controller.get();

        ((TextView) chat.findViewById(R.id.chat_input)).setText("hello Bob");
        // Send takes the composer's text. It must then be shown, delivered to Bob's client and
        // stored as text, and the input must be cleared.
        chat.findViewById(R.id.chat_send_btn).performClick();

        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("shown", () -> shows(list, "hello Bob"));
        wm_TestServers.await("Bob receives", () -> "hello Bob".equals(m_bob_side.text));
        assertTrue(stored(m_session_id, m_ann[0], "text", "hello Bob"));
        assertEquals("", ((TextView) chat.findViewById(R.id.chat_input)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void composer_keeps_a_draft() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        ((TextView) controller.get().findViewById(R.id.chat_input)).setText("see you at");
        // Closing the screen is what stores the draft. The await reads the sessions straight from
        // the store and compares that session's draft.
        controller.pause().stop().destroy();

        wm_TestServers.await("draft stored", () -> {
            for (Object o : wm_MailStore.shared_store().load_im_sessions(false, m_ann[0], false, false, true, false)) {
                wm_IMSession s = (wm_IMSession) o;
                if (m_session_id.equals(s.session_id)) {
                    return "see you at".equals(s.draft);
                }
            }
            return false;
        });

        // opened again, the composer holds the draft
        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        // Reopening through wm_IMMgr must refill the composer with the stored draft.
        ActivityController<wm_ChatActivity> again = Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
        assertEquals("see you at", ((TextView) again.get().findViewById(R.id.chat_input)).getText().toString());
        again.pause().stop().destroy();
    }

    @Test
    public void received_message_appears_in_the_open_chat() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        final ListView list = (ListView) controller.get().findViewById(R.id.chat_message_listview);

        // The nanoTime suffix gives each sent message a distinct id.
        m_bob_xmpp.send_msg_to(m_session_id, "hi Ann", "text", null, null, null, "m-" + System.nanoTime(), "Bob", null, null, null);
        wm_TestServers.await("shown", () -> shows(list, "hi Ann"));
        assertTrue(stored(m_session_id, m_ann[0], "text", "hi Ann"));
        controller.pause().stop().destroy();
    }

    @Test
    public void held_record_button_sends_a_voice_message() throws Exception {
        // The permission is granted before the screen opens, so the app does not refuse to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<wm_ChatActivity> controller = open_chat();
        wm_ChatActivity chat = controller.get();

        // The voice button swaps in the record button, which can be found only after idling.
        chat.findViewById(R.id.chat_voice_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View record = chat.findViewById(R.id.record_bt);
        assertNotNull(record);
        int[] at = new int[2];
        record.getLocationInWindow(at);
        // Touches go to the center of the button in window coordinates.
        float x = at[0] + record.getWidth() / 2f;
        float y = at[1] + record.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(wm_RecordTools.shared_recorder().is_recording());
        // The button is held for 3 s of looper time. On release the voice is stored with text "3"
        // and its row shows 3''.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));

        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("voice stored", () -> stored(m_session_id, m_ann[0], "voice", "3"));
        wm_TestServers.await("voice shown", () -> shows(list, "3''"));
        controller.pause().stop().destroy();
    }
    @Test
    public void recording_under_a_second_or_cancelled_is_not_sent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<wm_ChatActivity> controller = open_chat();
        wm_ChatActivity chat = controller.get();

        chat.findViewById(R.id.chat_voice_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View record = chat.findViewById(R.id.record_bt);
        int[] at = new int[2];
        record.getLocationInWindow(at);
        float x = at[0] + record.getWidth() / 2f;
        float y = at[1] + record.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held for only 300 ms, under a second: the countdown view must show record_too_short and
        // nothing is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(chat.findViewById(R.id.countdown), chat.getString(R.string.record_too_short)));

        // the system takes the held button's touch over (ACTION_CANCEL): the recording stops, unsent
        t = SystemClock.uptimeMillis();
        // The second recording is held for 2 s and then ended by ACTION_CANCEL instead of a lift.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!wm_RecordTools.shared_recorder().is_recording());
        // A null load from the store proves that neither recording stored any message.
        assertEquals(null, wm_MailStore.shared_store().load_im_messages_of_session(m_session_id, m_ann[0], 0, 20));
        controller.pause().stop().destroy();
    }

    @Test
    public void picked_pictures_are_sent() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        wm_ChatActivity chat = controller.get();

        // a picture in the phone's gallery, picked in the picker the image button opens
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        // A 40x30 PNG written to the cache dir plays the gallery file.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image button starts the picker. Rather than driving that screen, the test reports
        // the pick through AndroidImagePicker's notifyOnImagePickComplete.
        chat.findViewById(R.id.chat_image_btn).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(wm_ImagesPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(new ImageItem(picture.getAbsolutePath(), "beach.png", 0));
        AndroidImagePicker.getInstance().notifyOnImagePickComplete(picked);

        // Exactly one stored message, of type image, must result from the one picked file.
        wm_TestServers.await("image stored", () -> {
            ArrayList<wm_IMMessage> all = wm_MailStore.shared_store().load_im_messages_of_session(m_session_id, m_ann[0], 0, 20);
            return all != null && all.size() == 1 && "image".equals(all.get(0).type);
        });
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        wm_TestServers.await("image shown", () -> list.getCount() == 1 && ((wm_IMMessage) list.getItemAtPosition(0)).get_view() != null);
        controller.pause().stop().destroy();
    }

    @Test
    public void unread_messages_get_the_separator_and_the_jump_view() throws Exception {
        ActivityController<wm_ChatActivity> first = open_chat();
        // The first open creates the session. Closing it before the messages are saved makes the
        // next open load them from the store.
        first.pause().stop().destroy();

        // 25 messages from Bob arrived while the chat was closed; the last 12 are unread
        long base = (System.currentTimeMillis() / 1000 - 100) * 1000;
        // base is a whole second 100 s in the past. Message i is dated base + i s and gets an id
        // unique to the session.
        for (int i = 0; i < 25; i++) {
            new wm_IMMessage_Text("msg " + i, "u" + i + "-" + m_session_id, m_session_id, m_bob[0], "Bob",
                    new Date(base + i * 1000L), null, null, wm_IMMgr.shared_mgr()).save();
        }
        wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(m_session_id);
        session.unread_count = 12;
        // With last_read_date at the time of msg 12, messages 13 to 24 are the 12 unread ones,
        // matching unread_count.
        session.last_read_date = new Date(base + 12 * 1000L);

        wm_IMMgr.shared_mgr().open_chat_session(session, false, null);
        ActivityController<wm_ChatActivity> controller = Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
        wm_ChatActivity chat = controller.get();

        // the unread ones and ten before them, the separator before "msg 13"
        ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
        // 12 unread messages, 10 before them (msg 3 to 12) and one separator make 23 rows. Rows 0
        // to 9 are msg 3 to 12, row 10 is the separator and row 11 is msg 13.
        assertEquals(23, list.getCount());
        assertEquals("unread_msg_sep", ((wm_IMMessage) list.getItemAtPosition(10)).type);
        assertTrue(shows(((wm_IMMessage) list.getItemAtPosition(10)).get_view(), chat.getString(R.string.unread_msgs_sep)));
        assertEquals("msg 13", ((wm_IMMessage) list.getItemAtPosition(11)).text_content);
        View jump = chat.findViewById(R.id.chat_jump_view);
        assertEquals(View.VISIBLE, jump.getVisibility());
        assertTrue(shows(jump, "12 new messages"));
        // Tapping the jump view hides it and sets the session's unread_count to 0.
        jump.performClick();
        assertEquals(View.GONE, jump.getVisibility());
        assertEquals(0, session.unread_count);
        controller.pause().stop().destroy();
    }

    @Test
    public void older_messages_load_when_scrolled_to_the_top() throws Exception {
        ActivityController<wm_ChatActivity> first = open_chat();
        first.pause().stop().destroy();
        long base = (System.currentTimeMillis() / 1000 - 100) * 1000;
        for (int i = 0; i < 25; i++) {
            new wm_IMMessage_Text("old " + i, "o" + i + "-" + m_session_id, m_session_id, m_bob[0], "Bob",
                    new Date(base + i * 1000L), null, null, wm_IMMgr.shared_mgr()).save();
        }

        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        ActivityController<wm_ChatActivity> controller = Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.chat_message_listview);
        // The first load shows the latest 20 messages, old 5 to old 24, with old 5 at the top.
        assertEquals(20, list.getCount());
        assertEquals("old 5", ((wm_IMMessage) list.getItemAtPosition(0)).text_content);

        // the user drags the list down at its top
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag runs from y 100 to 400 in 20 px steps, with event times growing with y, and
        // lifts at t + 2000. Pulling down at the top loads the five older messages, so old 0
        // leads.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(25, list.getCount());
        assertEquals("old 0", ((wm_IMMessage) list.getItemAtPosition(0)).text_content);
        controller.pause().stop().destroy();
    }

    @Test
    public void tapped_voice_message_plays_and_is_heard() throws Exception {
        ActivityController<wm_ChatActivity> first = open_chat();
        first.pause().stop().destroy();

        // Bob's voice message of 2 seconds, its sound already here
        wm_IMMessage_Voice voice = new wm_IMMessage_Voice(2, "key-v", "v-" + m_session_id, m_session_id, m_bob[0], "Bob",
                new Date(), true, false, wm_IMMgr.shared_mgr());
        // The sound saved is only the AMR header. ShadowMediaPlayer is given a 2000 ms duration
        // for that file's path, so playback can be prepared and lasts 2 s of looper time.
        wm_MailStore.shared_store().save_im_message_voice(voice, m_ann[0], "#!AMR\n".getBytes());
        File sound = wm_MailStore.shared_store().get_msg_data_file(voice.msg_id, m_ann[0]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        ActivityController<wm_ChatActivity> controller = Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.chat_message_listview);
        wm_IMMessage shown = (wm_IMMessage) list.getItemAtPosition(0);
        assertEquals("voice", shown.type);

        ViewGroup bubble = (ViewGroup) shown.get_view().findViewById(R.id.talk_content_layout);
        // Tapping the bubble's first child starts playback and sets the message's send_status to
        // 1.
        bubble.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wm_RecordTools.shared_recorder().is_playing());
        assertEquals(1, shown.send_status);

        // 3 s is longer than the 2 s duration, so playback has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!wm_RecordTools.shared_recorder().is_playing());
        controller.pause().stop().destroy();
    }

    @Test
    public void hash_refers_to_a_group_in_the_sent_text() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        wm_ChatActivity chat = controller.get();

        TextView input = (TextView) chat.findViewById(R.id.chat_input);
        input.setText("join ");
        ((android.widget.EditText) input).setSelection(5);
        ((android.widget.EditText) input).getText().insert(5, "#");
        // Inserting "#" at position 5, the end of "join ", starts the member selector with
        // is_group set.
        Intent selector = shadowOf(chat).getNextStartedActivity();
        assertEquals(wm_MemberSelectorActivity.class.getName(), selector.getComponent().getClassName());
        assertTrue(selector.getBooleanExtra("is_group", false));

        wm_IMSession group = new wm_IMSession();
        group.session_id = "g-hikers";
        group.title = "Hikers";
        group.group = true;
        // The test posts the event the selector would post. The composer then reads "join #Hikers
        // " with a trailing space, and the sent message's at_session holds the id and title joined
        // by "|".
        EventBus.getDefault().post(new wm_MemberSelectorEvent(group, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("join #Hikers ", input.getText().toString());

        chat.findViewById(R.id.chat_send_btn).performClick();
        wm_TestServers.await("stored with the reference", () -> {
            ArrayList<wm_IMMessage> all = wm_MailStore.shared_store().load_im_messages_of_session(m_session_id, m_ann[0], 0, 20);
            return all != null && all.size() == 1 && "g-hikers|Hikers".equals(((wm_IMMessage_Text) all.get(0)).at_session);
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void group_reference_not_in_the_text_shows_it_plain() throws Exception {
        ActivityController<wm_ChatActivity> first = open_chat();
        first.pause().stop().destroy();
        // Ann's own message from her other phone: the group it refers to was renamed since
        new wm_IMMessage_Text("join #Hikers", "h-" + m_session_id, m_session_id, m_ann[0], "Ann",
                new Date(), null, "g-hikers|Hill walkers", wm_IMMgr.shared_mgr()).save();

        // The stored at_session names "Hill walkers" while the text says "#Hikers"; the row must
        // still show the text as written.
        wm_IMMgr.shared_mgr().open_chat_session(wm_IMMgr.shared_mgr().get_session_by_id(m_session_id), false, null);
        ActivityController<wm_ChatActivity> controller = Robolectric.buildActivity(wm_ChatActivity.class, started_chat()).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.chat_message_listview);
        wm_TestServers.await("own shown", () -> shows(list, "join #Hikers"));
        // and Bob's, sent before the same renaming
        m_bob_xmpp.send_msg_to(m_session_id, "see #Hikers", "text", null, null, null, "m-" + System.nanoTime(), "Bob", null, null, "g-hikers|Hill walkers");
        // Bob's message carries the same at_session as the last argument of send_msg_to and must
        // also show its text as written.
        wm_TestServers.await("Bob's shown", () -> shows(list, "see #Hikers"));
        controller.pause().stop().destroy();
    }

    @Test
    public void group_selector_shows_an_untitled_group_and_searches_after_a_turn() throws Exception {
        ActivityController<wm_ChatActivity> controller = open_chat();
        final AtomicReference<String> group = new AtomicReference<>();
        ArrayList<String> members = new ArrayList<>();
        members.add(m_bob[0]);
        // Creates a group with Bob as its member and an empty title; the callback keeps its id.
        wm_IMMgr.shared_mgr().new_session_from_many(members, "", null, null, null, 0, (succ, f, e, sid, n, t, u, sys, sms) -> group.set(sid));
        wm_TestServers.await("group without a title", () -> group.get() != null);
        TextView input = (TextView) controller.get().findViewById(R.id.chat_input);
        // Typing "#" starts the member selector, which is built from that intent.
        input.setText("#");
        ActivityController<wm_MemberSelectorActivity> selector =
                Robolectric.buildActivity(wm_MemberSelectorActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        ListView rows = (ListView) selector.get().findViewById(R.id.member_selector_list);
        assertEquals(1, rows.getAdapter().getCount());
        // The one row is the untitled group, whose image title reads "G".
        assertEquals("G", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.session_image_title)).getText().toString());

        // The menu is then built by hand on a MenuBuilder after the recreate, and the query "g" is
        // set in its SearchView. The test passes if none of this throws.
        selector.recreate();        // the phone turns
        android.view.Menu m = new android.support.v7.view.menu.MenuBuilder(selector.get());
        selector.get().onCreateOptionsMenu(m);
        ((android.support.v7.widget.SearchView) m.findItem(R.id.action_search).getActionView()).setQuery("g", false);
        selector.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** The screen that opened the selector: it sends its item to the posted session. */
    public static class wm_Forwarded {
        wm_IMSession session;

        @Subscribe
        public void onEvent(wm_ForwardEvent event) {
            session = event.im_session;
        }
    }

    @Test
    public void session_picked_in_the_selector_is_posted() throws Exception {
        // Ann has written to Bob, so he is no stranger: their chat is among the recent ones
        ActivityController<wm_ChatActivity> chat = open_chat();
        ((TextView) chat.get().findViewById(R.id.chat_input)).setText("hello Bob");
        // Sending first makes the chat with Bob recent, so it appears among the selector's rows.
        chat.get().findViewById(R.id.chat_send_btn).performClick();
        wm_TestServers.await("Bob receives", () -> "hello Bob".equals(m_bob_side.text));
        chat.pause().stop().destroy();

        wm_Forwarded subscriber = new wm_Forwarded();
        EventBus.getDefault().register(subscriber);

        Intent it = new Intent(RuntimeEnvironment.getApplication(), wm_SessionsSelectorActivity.class);
        it.putExtra("activity_title", "Forward");

        // "groups" leads to step 2; its pick (result 40001) ends step 1 too
        ActivityController<wm_SessionsSelectorActivity> to_groups = Robolectric.buildActivity(wm_SessionsSelectorActivity.class, it).setup();
        ((ListView) to_groups.get().findViewById(R.id.sessions_selector_listview)).performItemClick(null, 1, 1);
        // Row 1 starts step 2 with for_groups set. Returning result 40001 from step 2 must make
        // step 1 finish.
        Intent step2 = shadowOf(to_groups.get()).getNextStartedActivity();
        assertEquals(wm_SessionSelectorStep2Activity.class.getName(), step2.getComponent().getClassName());
        assertTrue(step2.getBooleanExtra("for_groups", false));
        shadowOf(to_groups.get()).receiveResult(step2, 40001, null);
        assertTrue(to_groups.get().isFinishing());

        ActivityController<wm_SessionsSelectorActivity> controller = Robolectric.buildActivity(wm_SessionsSelectorActivity.class, it).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.sessions_selector_listview);
        // rows: all chats, all groups, then the recent sessions
        assertEquals(m_session_id, ((wm_IMSession) list.getAdapter().getItem(2)).session_id);
        // Picking row 2 opens a confirmation dialog. Its positive button posts the session as a
        // wm_ForwardEvent and finishes the selector.
        list.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The subscriber is unregistered before the asserts, so it no longer receives events after
        // its session has been checked.
        EventBus.getDefault().unregister(subscriber);
        assertEquals(m_session_id, subscriber.session.session_id);
        assertTrue(controller.get().isFinishing());
    }
}
