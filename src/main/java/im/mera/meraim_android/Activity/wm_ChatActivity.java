/*
 * The chat screen of one session (a one-to-one chat or a group). wm_IMMgr opens it with the session
 * in wm_Intent.im_session; the screen registers itself with wm_IMMgr, which then hands it the new
 * messages of the session (add_message), bulk changes (reload_messages) and session changes.
 *
 * The history comes from wm_MailStore: the newest page, or, when there are unread messages, all of
 * them plus a few older ones with the unread separator before the first unread one and a jump view
 * that leads to it. Older pages load when the list is scrolled to the top.
 *
 * The composer sends text (with "@member" mentions and a "#group" reference picked in
 * wm_MemberSelectorActivity), pictures picked in wm_ImagesPickerActivity, and hold-to-talk voice
 * (wm_RecordFragment, recorded by wm_RecordTools), all through wm_IMMgr. What is left in the composer
 * is kept in the session as its draft, with the last input method. The details button opens
 * wm_SessionDetailsActivity.
 */
package im.mera.meraim_android.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.bean.ImageItem;

import im.mera.meraim_android.Activity.Fragment.wm_RecordFragment;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_MemberSelectorEvent;
import im.mera.meraim_android.Classes.wm_RecordTools;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.Views.wm_IMView;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMessage_Unread_Msg_Sep;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_EditText;
import im.mera.meraim_android.UtilsViews.wm_GroupGuidePopupWindow;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_MessagesJumpView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_ChatActivity extends wm_BaseActivity implements View.OnClickListener,
        wm_RecordFragment.wm_RecordFragmentDelegate, wm_RecordTools.wm_RecordTools_Delegate,
        AndroidImagePicker.OnImagePickCompleteListener {

    private static final int PAGE_SIZE = 20;
    /**
     * With more unread messages than this, the separator is out of sight on opening, so the jump
     * view is offered.
     */
    private static final int JUMP_MIN_UNREAD = 10;
    /**
     * The most mentions one message carries.
     */
    private static final int MAX_AT_UUIDS = 32;
    private static final int IMAGES_LIMIT = 9;
    /**
     * Pictures are scaled down on decoding to at most this many pixels a side.
     */
    private static final int IMAGE_MAX_SIDE = 2048;

    /**
     * last_input_method values kept in the session.
     */
    private static final int INPUT_TEXT = 0;
    private static final int INPUT_VOICE = 1;

    private static final String IMMGR_THREAD = "im.mera.meraim_android.immgr.thread";

    /**
     * The chat screen that is registered with wm_IMMgr, so that only that one unregisters.
     */
    private static wm_ChatActivity __registered;

    private wm_IMSession m_session;
    private boolean m_open_keyboard;

    private ArrayList<wm_IMMessage> m_messages = new ArrayList<>();
    /**
     * Stored messages shown, the offset of the next older page (the store pages newest first).
     */
    private int m_loaded_count;
    private boolean m_no_more_older;
    private wm_IMMessage_Unread_Msg_Sep m_unread_sep;

    private ListView m_listview;
    private wm_ChatAdapter m_adapter;
    private wm_MessagesJumpView m_jump_view;
    private wm_EditText m_input;
    private View m_record_container;
    private wm_RecordFragment m_record_fragment;

    private int m_input_method = INPUT_TEXT;
    private ArrayList<String> m_at_uuids = new ArrayList<>();
    private String m_at_session;
    /**
     * Set while the member selector opened by the composer is up: only its pick is taken.
     */
    private boolean m_waiting_selector;
    /**
     * Set while the composer's text is changed by the screen itself, so "@" and "#" in it do not
     * open the selector.
     */
    private boolean m_self_editing;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_chat;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_session = wm_Intent.im_session;
        m_open_keyboard = wm_Intent.open_keyboard;
        wm_Intent.reset();
        if (m_session == null) {
            finish();
            return;
        }

        __registered = this;
        wm_IMMgr.shared_mgr().set_chat_activity(this);

        m_listview = (ListView) findViewById(R.id.chat_message_listview);
        m_jump_view = (wm_MessagesJumpView) findViewById(R.id.chat_jump_view);
        m_input = (wm_EditText) findViewById(R.id.chat_input);
        m_record_container = findViewById(R.id.chat_record_container);

        findViewById(R.id.chat_send_btn).setOnClickListener(this);
        findViewById(R.id.chat_voice_btn).setOnClickListener(this);
        findViewById(R.id.chat_image_btn).setOnClickListener(this);
        m_jump_view.setOnClickListener(this);

        m_adapter = new wm_ChatAdapter();
        m_listview.setAdapter(m_adapter);
        m_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    load_older_page();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the jump view is done with once the separator is on screen
                if (m_unread_sep != null && m_jump_view.getVisibility() == View.VISIBLE) {
                    int sep = m_messages.indexOf(m_unread_sep);
                    if (sep >= firstVisibleItem && sep < firstVisibleItem + visibleItemCount) {
                        m_jump_view.setVisibility(View.GONE);
                    }
                }
            }
        });
        m_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hide_keyboard();
                }
                return false;
            }
        });

        m_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // one character typed: "@" mentions a member of the group, "#" refers to a group
                if (m_self_editing || before != 0 || count != 1) {
                    return;
                }
                char c = s.charAt(start);
                if (c == '@' && m_session.group) {
                    open_member_selector(false);
                } else if (c == '#') {
                    open_member_selector(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_record_fragment = new wm_RecordFragment();
        m_record_fragment.delegate = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.chat_record_container, m_record_fragment).commit();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void load_data() {
        if (m_session == null) {
            return;
        }

        m_self_editing = true;
        m_input.setText(m_session.draft != null ? m_session.draft : "");
        m_input.setSelection(m_input.getText().length());
        m_self_editing = false;
        set_input_method(m_session.last_input_method == INPUT_VOICE ? INPUT_VOICE : INPUT_TEXT);

        // onResume marks the session read once it is shown
        load_first_page();

        if (m_open_keyboard && m_input_method == INPUT_TEXT) {
            show_keyboard(m_input);
        }
    }

    @Override
    protected void set_activity_title() {
        if (m_session == null || getSupportActionBar() == null) {
            return;
        }
        String title = m_session.group ? m_session.title : m_session.showing_title_for_non_group();
        getSupportActionBar().setTitle(title != null ? title : "");
    }

    // ---- what wm_IMMgr calls (on the main thread, while this screen is registered)

    public wm_IMSession get_session() {
        return m_session;
    }

    /**
     * A new message of this session: shown at the end (once), and the list follows it when it is
     * one's own or the end was in sight.
     */
    public void add_message(wm_IMMessage _msg) {
        if (_msg == null || m_session == null || _msg.session_id != null && !_msg.session_id.equals(m_session.session_id)) {
            return;
        }
        if (_msg.msg_id != null && index_of_msg_id(_msg.msg_id) >= 0) {
            return;
        }

        boolean at_end = m_listview.getLastVisiblePosition() >= m_messages.size() - 1;
        m_messages.add(_msg);
        if (_msg.msg_id != null) {
            m_loaded_count++;
        }
        m_adapter.notifyDataSetChanged();
        if (_msg.sent || at_end) {
            scroll_to_end();
        }
    }

    /**
     * Loads the shown stretch of the session again from the store. Messages still there keep their
     * objects (wm_IMMgr may be updating them); gone ones are dropped, new ones come in. The unread
     * separator goes: the messages have been seen.
     */
    public void reload_messages() {
        if (m_session == null) {
            return;
        }

        int count = Math.max(m_loaded_count, PAGE_SIZE);
        ArrayList<wm_IMMessage> page = wm_MailStore.shared_store().load_im_messages_of_session(m_session.session_id,
                wm_IMAccount.shared_account().uuid, 0, count);
        if (page == null) {
            page = new ArrayList<>();
        }

        HashMap<String, wm_IMMessage> old = new HashMap<>();
        for (wm_IMMessage msg : m_messages) {
            if (msg.msg_id != null) {
                old.put(msg.msg_id, msg);
            }
        }

        ArrayList<wm_IMMessage> messages = new ArrayList<>();
        for (wm_IMMessage msg : page) {
            wm_IMMessage kept = (msg.msg_id != null) ? old.remove(msg.msg_id) : null;
            messages.add(kept != null ? kept : msg);
        }
        for (wm_IMMessage msg : m_messages) {
            if (!messages.contains(msg)) {
                msg.free_view();
            }
        }

        m_messages = messages;
        m_unread_sep = null;
        m_jump_view.setVisibility(View.GONE);
        m_loaded_count = page.size();
        m_no_more_older = page.size() < count;
        m_adapter.notifyDataSetChanged();
        scroll_to_end();
    }

    /**
     * Title, picture, members or mute changed: the title and the avatars are drawn again.
     */
    public void session_changed() {
        if (m_session == null) {
            return;
        }
        wm_IMSession session = wm_IMMgr.shared_mgr().get_session_by_id(m_session.session_id);
        if (session != null) {
            // the composer's draft stays with the screen's own copy
            session.draft = m_session.draft;
            session.last_input_method = m_session.last_input_method;
            m_session = session;
        }
        set_activity_title();
        for (wm_IMMessage msg : m_messages) {
            msg.update_view_for_avatar();
        }
        m_adapter.notifyDataSetChanged();
    }

    public void session_removed() {
        finish_activity(this, true);
    }

    // ---- history

    private void load_first_page() {
        String uuid = wm_IMAccount.shared_account().uuid;
        int unread = m_session.unread_count;

        ArrayList<wm_IMMessage> page = null;
        boolean by_date = false;
        if (unread > 0 && m_session.last_read_date != null) {
            // every message after the last read one, plus a few older for context
            page = wm_MailStore.shared_store().load_im_messages_of_session(m_session.session_id, uuid, m_session.last_read_date);
            by_date = (page != null);
        }
        if (page == null) {
            page = wm_MailStore.shared_store().load_im_messages_of_session(m_session.session_id, uuid, 0, Math.max(PAGE_SIZE, unread + 1));
        }
        if (page == null) {
            page = new ArrayList<>();
        }

        m_messages = page;
        m_loaded_count = page.size();
        m_no_more_older = !by_date && page.size() < Math.max(PAGE_SIZE, unread + 1);

        if (unread > 0) {
            insert_unread_sep(unread);
        }

        m_adapter.notifyDataSetChanged();
        scroll_to_end();

        if (m_unread_sep != null && unread > JUMP_MIN_UNREAD) {
            m_jump_view.set_unread_message(getResources().getString(R.string.unread_msgs_count, unread));
            m_jump_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the separator before the oldest of the last _unread messages from others.
     */
    private void insert_unread_sep(int _unread) {
        int counted = 0;
        int at = -1;
        for (int i = m_messages.size() - 1; i >= 0 && counted < _unread; i--) {
            wm_IMMessage msg = m_messages.get(i);
            if (!msg.sent && msg.msg_id != null) {
                counted++;
                at = i;
            }
        }
        if (at >= 0) {
            m_unread_sep = new wm_IMMessage_Unread_Msg_Sep();
            m_messages.add(at, m_unread_sep);
        }
    }

    /**
     * The next older page goes on top while the rows in sight stay where they are.
     */
    private void load_older_page() {
        if (m_no_more_older || m_session == null) {
            return;
        }

        ArrayList<wm_IMMessage> page = wm_MailStore.shared_store().load_im_messages_of_session(m_session.session_id,
                wm_IMAccount.shared_account().uuid, m_loaded_count, PAGE_SIZE);
        if (page == null || page.isEmpty()) {
            m_no_more_older = true;
            return;
        }
        if (page.size() < PAGE_SIZE) {
            m_no_more_older = true;
        }
        m_loaded_count += page.size();

        ArrayList<wm_IMMessage> older = new ArrayList<>();
        for (wm_IMMessage msg : page) {
            if (msg.msg_id == null || index_of_msg_id(msg.msg_id) < 0) {
                older.add(msg);
            }
        }

        int first = m_listview.getFirstVisiblePosition();
        View top_view = m_listview.getChildAt(0);
        int top = (top_view != null) ? top_view.getTop() : 0;

        m_messages.addAll(0, older);
        m_adapter.notifyDataSetChanged();
        m_listview.setSelectionFromTop(first + older.size(), top);
    }

    private int index_of_msg_id(String _msg_id) {
        for (int i = 0; i < m_messages.size(); i++) {
            if (_msg_id.equals(m_messages.get(i).msg_id)) {
                return i;
            }
        }
        return -1;
    }

    private void scroll_to_end() {
        if (m_messages.size() > 0) {
            m_listview.setSelection(m_messages.size() - 1);
        }
    }

    /**
     * The user has seen the session: no unread left, and read up to its newest message.
     */
    private void mark_read() {
        final String session_id = m_session.session_id;
        wm_IMMgr.shared_mgr().zero_unread(session_id);
        m_session.unread_count = 0;

        Date last = null;
        for (wm_IMMessage msg : m_messages) {
            if (msg.date != null && (last == null || msg.date.after(last))) {
                last = msg.date;
            }
        }
        final Date read_date = (last != null) ? last : new Date();
        m_session.last_read_date = read_date;
        wm_GCD.dispatch_async(IMMGR_THREAD, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_last_read_date(session_id, read_date);
            }
        });
    }

    // ---- composer

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_send_btn) {
            send_text();
        } else if (id == R.id.chat_voice_btn) {
            set_input_method(m_input_method == INPUT_VOICE ? INPUT_TEXT : INPUT_VOICE);
            if (m_input_method == INPUT_TEXT) {
                show_keyboard(m_input);
            }
        } else if (id == R.id.chat_image_btn) {
            pick_images();
        } else if (id == R.id.chat_jump_view) {
            m_jump_view.setVisibility(View.GONE);
            if (m_unread_sep != null) {
                m_listview.setSelection(m_messages.indexOf(m_unread_sep));
            }
        }
    }

    private void set_input_method(int _method) {
        m_input_method = _method;
        if (_method == INPUT_VOICE) {
            hide_keyboard();
            m_input.setVisibility(View.GONE);
            m_record_container.setVisibility(View.VISIBLE);
        } else {
            m_record_container.setVisibility(View.GONE);
            m_input.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the composer's text with the mentions and the group reference that are still in it.
     */
    private void send_text() {
        String text = m_input.getText().toString();
        if (text.trim().length() == 0) {
            return;
        }

        ArrayList<String> at_uuids = null;
        for (String uuid : m_at_uuids) {
            String name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
            if (name != null && text.contains("@" + name)) {
                if (at_uuids == null) {
                    at_uuids = new ArrayList<>();
                }
                at_uuids.add(uuid);
            }
        }
        String at_session = null;
        if (m_at_session != null && text.contains("#" + wm_IMMgr.shared_mgr().get_name_from_value(m_at_session))) {
            at_session = m_at_session;
        }

        wm_IMMgr.shared_mgr().send_text_message(text, m_session, at_uuids, at_session);

        m_self_editing = true;
        m_input.setText("");
        m_self_editing = false;
        m_at_uuids.clear();
        m_at_session = null;
        save_draft();
    }

    private void open_member_selector(boolean _for_group) {
        m_waiting_selector = true;
        wm_Intent.im_session = m_session;
        Intent it = new Intent(this, wm_MemberSelectorActivity.class);
        it.putExtra("is_group", _for_group);
        intent_to_activity(this, it, 0, true);
    }

    @Subscribe
    public void onEvent(final wm_MemberSelectorEvent event) {
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                member_selected(event);
            }
        });
    }

    /**
     * Writes the picked member's name (after the "@") or group's title (after the "#") into the
     * composer and remembers the uuid or the "<session id>|<title>" reference for the send.
     */
    private void member_selected(wm_MemberSelectorEvent _event) {
        if (!m_waiting_selector || _event.value == null) {
            return;
        }
        m_waiting_selector = false;

        String insert;
        if (_event.is_group) {
            wm_IMSession session = (wm_IMSession) _event.value;
            insert = session.title;
            m_at_session = session.session_id + "|" + session.title;
        } else {
            String uuid = (String) _event.value;
            insert = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
            if (!m_at_uuids.contains(uuid) && m_at_uuids.size() < MAX_AT_UUIDS) {
                m_at_uuids.add(uuid);
            }
        }
        if (insert == null) {
            return;
        }

        Editable text = m_input.getText();
        int pos = m_input.getSelectionStart();
        if (pos < 0 || pos > text.length()) {
            pos = text.length();
        }
        m_self_editing = true;
        text.insert(pos, insert + " ");
        m_self_editing = false;
        show_keyboard(m_input);
    }

    /**
     * Keeps the composer's text and input method in the session (memory and store).
     */
    private void save_draft() {
        final String draft = m_input.getText().toString();
        final int method = m_input_method;
        String old_draft = (m_session.draft != null) ? m_session.draft : "";
        if (draft.equals(old_draft) && method == m_session.last_input_method) {
            return;
        }

        m_session.draft = draft;
        m_session.last_input_method = method;
        wm_IMSession mgr_session = wm_IMMgr.shared_mgr().get_session_by_id(m_session.session_id);
        if (mgr_session != null && mgr_session != m_session) {
            mgr_session.draft = draft;
            mgr_session.last_input_method = method;
        }

        final String session_id = m_session.session_id;
        final String uuid = wm_IMAccount.shared_account().uuid;
        wm_GCD.dispatch_async(IMMGR_THREAD, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().save_im_session_last_input_method(session_id, uuid, method, draft);
            }
        });
    }

    // ---- pictures

    private void pick_images() {
        AndroidImagePicker picker = AndroidImagePicker.getInstance();
        picker.setSelectMode(1);
        picker.setShouldShowCamera(true);
        picker.clearSelectedImages();
        picker.setSelectLimit(IMAGES_LIMIT);
        picker.removeOnImagePickCompleteListener(this);
        picker.addOnImagePickCompleteListener(this);
        intent_to_activity(this, new Intent(this, wm_ImagesPickerActivity.class), 0, true);
    }

    @Override
    public void onImagePickComplete(List<ImageItem> _items) {
        AndroidImagePicker.getInstance().removeOnImagePickCompleteListener(this);
        if (_items == null || _items.isEmpty()) {
            return;
        }

        final ArrayList<String> paths = new ArrayList<>();
        for (ImageItem item : _items) {
            if (item != null && item.path != null) {
                paths.add(item.path);
            }
        }
        final wm_IMSession session = m_session;

        // decoding is slow: off the main thread, then each picture is sent in the picked order
        wm_GCD.dispatch_async("im.mera.meraim_android.chat.images", new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    final Bitmap image = decode_picture(path);
                    if (image == null) {
                        continue;
                    }
                    final String type = path.toLowerCase().endsWith(".png") ? "png" : "jpg";
                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                        @Override
                        public void run() {
                            wm_IMMgr.shared_mgr().send_image_message(image, type, session, false);
                        }
                    });
                }
            }
        });
    }

    private static Bitmap decode_picture(String _path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(_path, bounds);

        int sample = 1;
        while (bounds.outWidth / sample > IMAGE_MAX_SIDE || bounds.outHeight / sample > IMAGE_MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(_path, options);
    }

    // ---- voice: the record button's delegate, and the recorder's

    @Override
    public void record_start() {
        m_record_fragment.countdowning = false;
        if (!wm_RecordTools.shared_recorder().start_record(this)) {
            m_record_fragment.set_record_tip(getResources().getString(R.string.record_failed), 1);
        }
    }

    @Override
    public void record_stop() {
        finish_record();
    }

    @Override
    public void record_cancel() {
        wm_RecordTools.shared_recorder().cancel_record();
        m_record_fragment.countdowning = false;
        m_record_fragment.reset_record_volume_and_time();
    }

    @Override
    public void record_time_update(int _time, double _volume, int _critical_level) {
        m_record_fragment.countdowning = (_critical_level == 2);
        m_record_fragment.update_record_time(_time, _volume, _critical_level);
    }

    @Override
    public void record_time_out() {
        finish_record();
    }

    /**
     * Ends the recording (released finger or time up) and sends it; a recording under a second is
     * dropped with a tip.
     */
    private void finish_record() {
        if (!wm_RecordTools.shared_recorder().is_recording()) {
            return;
        }
        wm_RecordTools.shared_recorder().stop_record(new wm_RecordTools.wm_Record_CompleteBlock() {
            @Override
            public void Record_CompleteBlock(byte[] _data, int _seconds) {
                m_record_fragment.countdowning = false;
                m_record_fragment.reset_record_volume_and_time();
                if (_data == null || _seconds < 1) {
                    m_record_fragment.set_record_tip(getResources().getString(R.string.record_too_short), 1);
                    return;
                }
                wm_IMMgr.shared_mgr().send_voice_message(_data, _seconds, m_session);
            }
        });
    }

    // ---- menu, guide, life cycle

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wm_chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish_activity(this, true);
            return true;
        }
        if (id == R.id.action_details) {
            open_details();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void open_details() {
        hide_keyboard();
        wm_Intent.im_session = m_session;
        intent_to_activity(this, new Intent(this, wm_SessionDetailsActivity.class), 0, true);
    }

    /**
     * Step 3 of the group guide, shown once in a group chat: where the group's details are.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || m_session == null || !m_session.group || wm_UserInfo.shared_userinfo().guide_new_group_3) {
            return;
        }
        View anchor = findViewById(R.id.action_details);
        if (anchor != null) {
            wm_GroupGuidePopupWindow popup = new wm_GroupGuidePopupWindow(this, wm_GroupGuidePopupWindow.WM_USERGUIDETYPE_GROUP3);
            popup.showAsDropDown(anchor);
            wm_UserInfo.shared_userinfo().guide_new_group_3_done();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_session != null) {
            mark_read();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_session != null) {
            save_draft();
            mark_read();
            if (wm_RecordTools.shared_recorder().is_recording()) {
                record_cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (m_session != null) {
            EventBus.getDefault().unregister(this);
            AndroidImagePicker.getInstance().removeOnImagePickCompleteListener(this);
            for (wm_IMMessage msg : m_messages) {
                msg.free_view();
            }
        }
        if (__registered == this) {
            __registered = null;
            wm_IMMgr.shared_mgr().set_chat_activity(null);
        }
        super.onDestroy();
    }

    /**
     * Each message keeps its own view; a row is a plain holder that takes the message's view in
     * (a list may not have its children removed by others, the message detaches its view itself).
     */
    private class wm_ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_messages.size();
        }

        @Override
        public Object getItem(int position) {
            return m_messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row = (convertView instanceof FrameLayout) ? (FrameLayout) convertView : new FrameLayout(wm_ChatActivity.this);
            row.removeAllViews();

            // a message that has nothing to show (an image without any picture yet) leaves the row empty
            wm_IMView view = m_messages.get(position).get_view();
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                row.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return row;
        }
    }
}
