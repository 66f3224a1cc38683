/*
 * Shows a share screen for the user's own profile or for a group, with either a QR code or a share
 * link next to the avatar and name. load_data reads the intent extras, loads the avatar and QR
 * bitmaps from the stores, picks which avatar view to use, and then fills the screen through
 * init_with_mera_print (QR) or init_with_mera_profile (link). The QR path also renders an
 * off-screen preview into m_generated_qr_bitmap. Taps open option dialogs whose choices share
 * through the system chooser, copy, preview, save to the gallery or forward to a chat. Forwarding
 * registers on EventBus, and the chosen session comes back as a wm_ForwardEvent that sends either
 * the link text or the rendered image, depending on m_sharing_url.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rockerhieu.emojicon.EmojiconTextView;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_FileStore;
import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_AvatarPopupWindow;
import im.mera.meraim_android.UtilsViews.wm_CapturePhotoUtils;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_ShareActivity extends wm_BaseActivity implements View.OnClickListener {
    /**
     * True when sharing a group; it selects the session avatar view, the group texts and the
     * group-chat suffix in the rendered preview.
     */
    public boolean m_for_group;
    /**
     * m_share_link, when set, puts the screen in link mode and is the URL that is shared, copied,
     * previewed or sent to a chat.
     */
    public String m_name, m_share_link;
    /**
     * m_qr is loaded in load_data and is null when the intent asked for no QR. m_avatar stays null
     * when no picture is found, and the views then fall back to the default user icon.
     */
    public Bitmap m_qr, m_avatar;
    private wm_TextView m_hint_text, m_name_text, m_share_text, m_share_mera_hint_text, m_link_text,
            m_share_my_mera_hint_text;
    /**
     * m_is_self picks the account's own avatar and QR over the group-session ones; m_is_qr decides
     * whether a QR is loaded at all.
     */
    private boolean m_is_self, m_for_private_group, m_is_qr;
    /**
     * m_img_avatar is never looked up by id; load_data points it at either m_avatar_session or
     * m_avatar_per before either init method writes to it.
     */
    private ImageView m_share_img, m_avatar_session, m_avatar_per, m_img_avatar;
    /**
     * Key for the QR lookup and, when the share is not for the user's own profile, for the stored
     * session picture.
     */
    private String m_uuid;
    /**
     * The dialog most recently opened by show_dialog; item clicks do nothing while it is null.
     */
    private Dialog m_dialog;
    /**
     * Tags passed to show_dialog to tell the link menu from the QR menu; only the fact that they
     * differ is relied on.
     */
    static int SHARE_URL = 1000, SHARE_QR = 2000;
    /**
     * Set when send to chat is picked, so the later forward event sends the link text (true) or
     * the rendered QR image (false).
     */
    private boolean m_sharing_url;
    /**
     * Request code matched in onRequestPermissionsResult so the QR save can resume after the
     * storage permission prompt.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 11111;
    /**
     * Bitmap of the off-screen preview layout, built by create_save_image only on the QR path and
     * null in link mode; every image share, save, preview and chat send reads it.
     */
    private Bitmap m_generated_qr_bitmap;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_hint_text = findViewById(R.id.hint);
        m_avatar_per = findViewById(R.id.avatar);
        m_avatar_session = findViewById(R.id.avatar_session);
        m_name_text = findViewById(R.id.name);
        m_share_text = findViewById(R.id.share);
        m_share_img = findViewById(R.id.qr_code);
        m_share_text.setOnClickListener(this);
        m_share_img.setOnClickListener(this);
        m_share_mera_hint_text = findViewById(R.id.share_mera_hint);
        m_link_text = findViewById(R.id.link);
        m_share_my_mera_hint_text = findViewById(R.id.share_my_mera_hint);
    }

    @Override
    protected void load_data() {
        Intent it = getIntent();
        // getExtras is used without a null check, so the launching intent must carry extras.
        Bundle bundle = it.getExtras();
        m_for_group = bundle.getBoolean("for_group", false);
        m_name = bundle.getString("name");
        m_is_self = bundle.getBoolean("is_self", false);
        m_for_private_group = bundle.getBoolean("for_private_group", false);
        m_share_link = bundle.getString("share_link");
        m_uuid = bundle.getString("uuid");
        m_is_qr = bundle.getBoolean("is_qr");
        // For the user's own profile the avatar comes from the account and the QR is looked up by
        // uuid. Otherwise the avatar is decoded from the file store under "session_pic_" plus the
        // uuid, and the QR comes from the group session.
        if (m_is_self) {
            m_avatar = wm_IMAccount.shared_account().get_avatar(false);
            if (m_is_qr) {
                m_qr = wm_MailStore.shared_store().get_qr_of_uuid(m_uuid);
            } else {
                m_qr = null;
            }
        } else {
            String key = "session_pic_" + m_uuid;
            byte[] pic_data = wm_FileStore.shared_store().get_doc_data(key);
            // When no picture is stored, m_avatar stays null and the default icon is shown later.
            if (pic_data != null) {
                m_avatar = wm_ImageUtils.image_from_data(pic_data);
            }
            if (m_is_qr) {
                m_qr = wm_MailStore.shared_store().get_qr_of_group_session(m_uuid);
            } else {
                m_qr = null;
            }
        }
        // The hint and avatar view depend on whether a link exists and on the target kind. A group
        // uses the session avatar view and hides the personal one, while private groups and
        // profiles do the reverse; only the group and profile hints differ between the two
        // branches.
        if (!wm_APICaller.is_empty(m_share_link) ) {
            if (m_for_group) {
                m_hint_text.setText(getResources().getString(R.string.new_group1));
                m_avatar_per.setVisibility(View.GONE);
                m_img_avatar = m_avatar_session;
            } else if (m_for_private_group) {
                m_hint_text.setText(getResources().getString(R.string.share_private));
                m_avatar_session.setVisibility(View.GONE);
                m_img_avatar = m_avatar_per;
            } else {
                m_hint_text.setText(getResources().getString(R.string.share_profile_tip));
                m_avatar_session.setVisibility(View.GONE);
                m_img_avatar = m_avatar_per;
            }
        } else {
            if (m_for_group) {
                m_hint_text.setText(getResources().getString(R.string.qr_group_guide));
                m_avatar_per.setVisibility(View.GONE);
                m_img_avatar = m_avatar_session;
            } else if (m_for_private_group) {
                m_hint_text.setText(getResources().getString(R.string.share_private));
                m_avatar_session.setVisibility(View.GONE);
                m_img_avatar = m_avatar_per;
            } else {
                m_hint_text.setText(getResources().getString(R.string.qr_pers_guide));
                m_avatar_session.setVisibility(View.GONE);
                m_img_avatar = m_avatar_per;
            }
        }
        // A QR takes precedence over a link: when both are set, only the QR layout is built and
        // the link text is never filled in. When neither is set, no init method runs.
        if (m_qr != null) {
            init_with_mera_print(getResources().getString(R.string.qr_tip), m_avatar, m_name, m_qr);
        } else if (m_share_link != null){
            if (m_for_private_group) {
                init_with_mera_profile(getResources()
                                .getString(R.string.new_private), m_name, m_avatar,
                        m_share_link);
            } else {
                init_with_mera_profile(getResources()
                                .getString(R.string.new_group2), m_name, m_avatar,
                        m_share_link);
            }
        }
    }

    /**
     * Builds link mode. The image view shows a fixed world picture sized to its content, placed
     * 20dp below the name and centred, and the link text becomes visible and clickable to open the
     * URL menu.
     */
    private void init_with_mera_profile(String _hint, String _name, Bitmap _avatar,
                                        String _link) {
        if (_avatar != null) {
            m_img_avatar.setImageBitmap(_avatar);
        } else {
            m_img_avatar.setImageResource(R.mipmap.user);
        }
        m_name_text.setText(_name);
        m_share_img.setImageResource(R.mipmap.world_picture);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.name);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int m_t = dip2px(this, 20);
        lp.setMargins(0, m_t, 0, m_t);
        m_share_img.setLayoutParams(lp);
        m_share_img.setVisibility(View.VISIBLE);
        m_share_mera_hint_text.setVisibility(View.VISIBLE);
        m_share_mera_hint_text.setText(_hint);
        m_link_text.setText(_link);
        m_link_text.setVisibility(View.VISIBLE);
        m_link_text.setOnClickListener(this);
        m_share_text.setVisibility(View.VISIBLE);
    }

    /**
     * Builds QR mode. The QR sits in a 150dp square below the name with 10dp margins above and
     * below. The link views are left untouched, so tapping the image opens the QR menu.
     */
    private void init_with_mera_print(String _qr_tip, Bitmap _avatar, String _name, Bitmap
            _qrcode) {
        m_share_my_mera_hint_text.setVisibility(View.VISIBLE);
        m_share_my_mera_hint_text.setText(_qr_tip);
        if (_avatar != null) {
            m_img_avatar.setImageBitmap(_avatar);
        } else {
            m_img_avatar.setImageResource(R.mipmap.user);
        }
        int w_h = dip2px(this, 150);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w_h, w_h);
        lp.addRule(RelativeLayout.BELOW, R.id.name);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int m_t = dip2px(this, 10);
        lp.setMargins(0, m_t, 0, m_t);
        m_share_img.setLayoutParams(lp);
        m_share_img.setVisibility(View.VISIBLE);
        m_share_img.setImageBitmap(_qrcode);
        m_name_text.setText(_name);
        m_share_text.setVisibility(View.VISIBLE);
        // Rendered once, here, after m_qr and m_avatar are final, so every later share, save and
        // send reuses the same bitmap.
        create_save_image();
    }

    // Renders the preview layout off-screen into the bitmap used for sharing and saving.
    private void create_save_image() {
        // Inflated with no parent, so it is sized by its own content in layout_to_bitmap rather
        // than by the activity window.
        View views = getLayoutInflater().inflate(R.layout.wm_layout_preview,null);
        ImageView image_avatar = views.findViewById(R.id.image_avator);
        ImageView image_group_avatar = views.findViewById(R.id.image_avator_group);
        ImageView image_qr = views.findViewById(R.id.qr_image);
        ImageView image_logo = views.findViewById(R.id.logo_iamge);
        EmojiconTextView name_text = views.findViewById(R.id.name);
        wm_TextView info_text = views.findViewById(R.id.info_text);
        // For groups the name gets a second line with the group chat label; for example, a group
        // called Team renders as Team with the label below it. A null name hides the name view.
        if (m_name != null) {
            String tip;
            if (m_for_group) {
                tip = m_name + "\n" + getResources().getString(R.string.group_chat);
            } else {
                tip = m_name;
            }
            name_text.setText(tip);
            name_text.setVisibility(View.VISIBLE);
        } else {
            name_text.setVisibility(View.GONE);
        }
        image_logo.setImageResource(R.mipmap.ic_launcher);
        String tip;
        if (m_for_group) {
            tip = getResources().getString(R.string.qr_guide_pic);
        } else {
            tip = getResources().getString(R.string.pers_qr_guide_pic);
        }
        info_text.setText(tip);
        image_qr.setImageBitmap(m_qr);
        // Only one of the two avatar views is shown, group or personal, and each falls back to the
        // default user icon when no avatar was loaded.
        if (m_for_group) {
            image_group_avatar.setVisibility(View.VISIBLE);
            image_avatar.setVisibility(View.GONE);
            if (m_avatar == null) {
                image_group_avatar.setImageResource(R.mipmap.user);
            } else {
                image_group_avatar.setImageBitmap(m_avatar);
            }
        } else {
            image_group_avatar.setVisibility(View.GONE);
            image_avatar.setVisibility(View.VISIBLE);
            if (m_avatar == null) {
                image_avatar.setImageResource(R.mipmap.user);
            } else {
                image_avatar.setImageBitmap(m_avatar);
            }
        }
        m_generated_qr_bitmap = layout_to_bitmap(views);
    }

    /**
     * Builds the message for link sharing. The group template is formatted with the group name and
     * the personal one is used as is; the link follows after a colon and newline, so tip "Join"
     * with link L gives "Join:\nL". The system share, the share button and the chat send all use
     * it.
     */
    private String get_share_text() {
        String tip;
        if (m_for_group) {
            tip = getResources().getString(R.string.share_group_link);
            tip = String.format(tip, m_name);
        } else {
            tip = getResources().getString(R.string.share_pers_link);
        }
        return tip + ":\n" + m_share_link;
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_share;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            String nav_title;
            if (m_for_group) {
                nav_title = getResources().getString(R.string.share_group);
            } else if (m_qr != null) {
                nav_title = getResources().getString(R.string.pers_qr_code);
            } else {
                nav_title = getResources().getString(R.string.share_profile);
            }
            getSupportActionBar().setTitle(nav_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_code:
                if (m_qr != null) {
                    ArrayList<String> qr_array = new ArrayList<>();
                    qr_array.add(getResources().getString(R.string.share_to));
                    qr_array.add(getResources().getString(R.string.send_to_chat));
                    qr_array.add(getResources().getString(R.string.save_to_phone));
                    qr_array.add(getResources().getString(R.string.preview));
                    show_dialog(qr_array, SHARE_QR);
                }
                break;
            case R.id.link:
                ArrayList<String> arrays = new ArrayList<>();
                arrays.add(getResources().getString(R.string.share_to));
                arrays.add(getResources().getString(R.string.send_to_chat));
                arrays.add(getResources().getString(R.string.copy_url));
                arrays.add(getResources().getString(R.string.preview));
                show_dialog(arrays, SHARE_URL);
                break;
            case R.id.share:
                if (m_share_link != null) {
                    share_text_by_system(get_share_text());
                } else if (m_qr != null) {
                    String text;
                    if (m_for_group) {
                        text = getResources().getString(R.string.share_pers_qr);
                    } else {
                        text = getResources().getString(R.string.share_pers_qr);
                    }
                    share_image_by_system(m_generated_qr_bitmap, text);
                }
                break;
        }
    }

    /**
     * Shows a list dialog of the given labels. On a click, the label at the chosen position is
     * compared with string resources to pick the action, so the labels must match those resources
     * exactly. type selects which set of actions is checked, and the dialog is dismissed after any
     * choice.
     */
    public void show_dialog(final ArrayList<String> _array, final int type) {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (m_dialog != null) {
                    if (type == SHARE_URL) {
                        String result = _array.get(position);
                        if (result.equals(getResources().getString(R.string.share_to))) {
                            share_text_by_system(get_share_text());
                        }
                        if (result.equals(getResources().getString(R.string.send_to_chat))) {
                            // Registering before the selector starts ensures that the forward
                            // event for the chosen session reaches onEvent; the flag makes
                            // selected_session send the link text.
                            register_event_bus();
                            m_sharing_url = true;
                            Intent it = new Intent(wm_ShareActivity.this, wm_SessionsSelectorActivity.class);
                            it.putExtra("activity_title", getResources().getString(R.string
                                    .send_to_chat));
                            intent_to_activity(wm_ShareActivity.this, it, 0, true);
                        }
                        if (result.equals(getResources().getString(R.string.copy_url))) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService
                                    (CLIPBOARD_SERVICE);
                            ClipData textCd = ClipData.newPlainText("url", m_share_link);
                            cmb.setPrimaryClip(textCd);
                        }
                        if (result.equals(getResources().getString(R.string.preview))) {
                            Intent it = new Intent(wm_ShareActivity.this, wm_WebViewActivity.class);
                            it.putExtra("will_open_url", m_share_link);
                            intent_to_activity(wm_ShareActivity.this, it, 0, true);
                        }
                    } else if (type == SHARE_QR) {
                        String result = _array.get(position);
                        if (result.equals(getResources().getString(R.string.share_to))) {
                            if (m_generated_qr_bitmap != null) {
                                String text;
                                if (m_for_group) {
                                    text = getResources().getString(R.string.share_pers_qr);
                                } else {
                                    text = getResources().getString(R.string.share_pers_qr);
                                }
                                share_image_by_system(m_generated_qr_bitmap, text);
                            }
                        }
                        if (result.equals(getResources().getString(R.string.send_to_chat))) {
                            // Same flow as the link menu, but the flag is cleared so the rendered
                            // QR image is sent instead of text.
                            register_event_bus();
                            m_sharing_url = false;
                            Intent it = new Intent(wm_ShareActivity.this, wm_SessionsSelectorActivity.class);
                            it.putExtra("activity_title", getResources().getString(R.string
                                    .send_to_chat));
                            intent_to_activity(wm_ShareActivity.this, it, 0, true);
                        }
                        if (result.equals(getResources().getString(R.string.save_to_phone))) {
                            // Saving needs the storage permission. Without it the permission is
                            // requested, and the save resumes in onRequestPermissionsResult if it
                            // is granted.
                            if (check_permission(wm_ShareActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (m_generated_qr_bitmap != null) {
                                    wm_CapturePhotoUtils.insertImage(getContentResolver(),
                                            m_generated_qr_bitmap, null, null);
                                }
                            } else {
                                String[] permission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(wm_ShareActivity.this,
                                        permission, REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        }
                        if (result.equals(getResources().getString(R.string.preview))) {
                            image_touched();
                        }
                    }
                    m_dialog.dismiss();
                }
            }
        };
        m_dialog = get_select_dialog(this, null, _array, itemClickListener);
        m_dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    if (m_generated_qr_bitmap != null) {
                        wm_CapturePhotoUtils.insertImage(getContentResolver(),
                                m_generated_qr_bitmap, null, null);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.photo_library_acc));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Previews the rendered QR image in a popup anchored to the hint view at offset 0,0.
     */
    private void image_touched() {
        wm_AvatarPopupWindow popupWindow = new wm_AvatarPopupWindow(this);
        popupWindow.set_image(m_generated_qr_bitmap, true);
        popupWindow.showAtLocation(m_hint_text, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * EventBus rejects a second registration of the same subscriber, and send to chat can be
     * picked more than once, so registration is checked first.
     */
    private void register_event_bus() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(final wm_ForwardEvent event) {
        if (event.im_session == null) {
            return;
        }
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                selected_session(event.im_session);
            }
        });
    }

    /**
     * Sends the chosen session either the link text or the rendered bitmap as a PNG; when sharing
     * the QR and no image was rendered, nothing is sent.
     */
    private void selected_session(wm_IMSession _session) {
        if (_session != null) {
            if (m_sharing_url) {
                wm_IMMgr.shared_mgr().send_text_message(get_share_text(), _session, null, null);
            } else if (m_generated_qr_bitmap != null) {
                wm_IMMgr.shared_mgr().send_image_message(m_generated_qr_bitmap, "png", _session, true);
            }
        }
    }

    /**
     * Hands plain text to the system chooser with an empty subject and an empty chooser title.
     */
    private void share_text_by_system(String _text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, _text);
        startActivity(Intent.createChooser(sharingIntent, ""));
    }

    /**
     * Compresses m_generated_qr_bitmap to a full-quality PNG in a cache file named by the current
     * time in milliseconds, then shares it as a content URI through the chooser. Write failures are
     * only logged, and in that case nothing is shared.
     */
    private void share_image_by_system(Bitmap _generated_qr_bitmap, String _text) {
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".png");
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            m_generated_qr_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The receiving app reads the file through the app's FileProvider, with read permission granted.
            file.setReadable(true, false);
            Uri bmpUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("image/png");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, _text);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            startActivity(Intent.createChooser(sharingIntent, ""));
        } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Measures the view with unspecified specs so it takes its natural size, lays it out at the
     * origin and captures its drawing cache. The returned bitmap is the view's drawing cache
     * itself.
     */
    private static Bitmap layout_to_bitmap(View _view) {
        _view.setDrawingCacheEnabled(true);
        _view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        _view.layout(0, 0, _view.getMeasuredWidth(), _view.getMeasuredHeight());
        _view.buildDrawingCache();
        return _view.getDrawingCache();
    }
}
