/*
 * Runs the first step of creating a group. It collects a name, an optional avatar, a welcome
 * message, a group type and, for the third type only, a verification message, then moves on to
 * contact selection. pick_image configures the shared AndroidImagePicker and opens
 * wm_ImagesPickerActivity. A camera shot arrives as an ImagePickerPictureTakeEvent and is routed
 * to wm_ImageCropActivity. The cropped bitmap comes back through onImageCropComplete, and
 * layout_avatar shows it and derives m_avatar_data. done builds an unsaved wm_IMSession, hands it
 * on through wm_Intent.im_session and passes the avatar bytes as an intent extra.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.ImagePickerPictureTakeEvent;
import com.rockerhieu.emojicon.EmojiconEditText;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_GroupGuidePopupWindow;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_SegmentView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_NewGroupActivity extends wm_BaseActivity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, wm_SegmentView.wm_SegmentViewDelegate, AndroidImagePicker.OnImageCropCompleteListener
{
    private ImageView m_group_image;
    private EmojiconEditText m_group_name;
    private EditText m_welcome_msg;
    private View m_verification_view;
    private EditText m_verification_msg;
    private View m_pick_image;
    /**
     * An optional uuid from the "with_uuid" extra; done adds it as the second initial member.
     */
    private String with_uuid;
    /**
     * The latest cropped avatar; layout_avatar replaces it with a rounded copy.
     */
    private Bitmap m_avatar;
    /**
     * The reduced avatar bytes sent to the next screen; they stay null until a crop completes, so
     * a group may go on without an avatar.
     */
    private byte [] m_avatar_data;
    /**
     * Assigned in onCreateOptionsMenu; onTextChanged enables or disables it.
     */
    private MenuItem m_done;
    ////Help
    private ImageView m_help_btn;
    private TextView m_help_text;
    private wm_SegmentView m_segment;
    /**
     * Request code for the storage-and-camera permission prompt, matched in
     * onRequestPermissionsResult.
     */
    public final static int REQUEST_READ_EXTERNAL_STORAGE = 3;


    @Override
    protected int get_layout_id()
    {
        return R.layout.wm_activity_new_group_step1;
    }

    @Override
    protected void set_activity_title()
    {
        if(this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setTitle(this.getResources().getString(R.string.add_group));
        }
    }

    @Override
    protected void init_view(Bundle savedInstanceState)
    {
        m_group_image = (ImageView)this.findViewById(R.id.group_image);
        m_group_name = (EmojiconEditText)this.findViewById(R.id.group_name);
        m_welcome_msg = (EditText)this.findViewById(R.id.welcome_msg);
        m_verification_view = this.findViewById(R.id.verifiction_layout);
        m_verification_msg = (EditText)this.findViewById(R.id.verifiction_msg);
        m_pick_image = this.findViewById(R.id.pick_image);
        assert m_pick_image != null;
        m_pick_image.setOnClickListener(this);
        m_group_name.addTextChangedListener(this);
        // Example hint: the welcome label followed by the "optional" label in parentheses.
        m_welcome_msg.setHint(this.getResources().getString(R.string.group_welcome) + "(" + this.getResources().getString(R.string.optional) + ")");
        m_verification_msg.setHint(this.getResources().getString(R.string.group_verification) + "(" + this.getResources().getString(R.string.optional) + ")");
        // The verification field is hidden until the third segment is chosen; see
        // SegmentSelectedChange.
        m_verification_view.setVisibility(View.GONE);
        m_help_btn = (ImageView)findViewById(R.id.help_icon);
        assert m_help_btn != null;
        m_help_btn.setOnClickListener(this);
        m_help_text = (TextView)findViewById(R.id.help_text);
        m_segment = (wm_SegmentView)findViewById(R.id.segment_layout);
        // The three labels give segment indexes 0, 1 and 2, and the activity receives index
        // changes as the delegate.
        m_segment.init_view(this.getResources().getString(R.string.private_type_group), this.getResources().getString(R.string.public_type_group), this.getResources().getString(R.string.closed_group_type), this);
        // Registers for picture-take events; onDestroy unregisters, so the two must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The guide is marked done as soon as it shows, so later focus gains never show it again.
        if(hasFocus && wm_UserInfo.shared_userinfo().guide_new_group_2 == false)
        {
            wm_GroupGuidePopupWindow popupWindow = new wm_GroupGuidePopupWindow(this, wm_GroupGuidePopupWindow.WM_USERGUIDETYPE_GROUP2);
            // The popup is offset left by half the name field's width and up by half its height.
            // Example: a 400×80 field gives offsets -200 and -40.
            popupWindow.showAsDropDown(m_group_name, -(m_group_name.getWidth() / 2), -(m_group_name.getHeight() / 2));
            wm_UserInfo.shared_userinfo().guide_new_group_2_done();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The picker's caller id is cleared only if this screen still owns it, so another screen's
        // claim is left in place.
        if("newgroup_activity".equals(AndroidImagePicker.getInstance().cur_take_picture_caller_id))
            AndroidImagePicker.getInstance().cur_take_picture_caller_id = null;
        EventBus.getDefault().unregister(this);
        // The crop listener is added in every pick_image call and removed here, so the shared
        // picker stops calling back into a finished activity.
        AndroidImagePicker.getInstance().removeOnImageCropCompleteListener(this);
        super.onDestroy();
    }

    @Override
    protected void load_data()
    {
        with_uuid = getIntent().getStringExtra("with_uuid");
    }

    private void layout_avatar()
    {
        // onImageCropComplete runs on a background queue, so the view update is posted to the main
        // looper.
        Handler main_handler = new Handler(wm_Application.get_context().getMainLooper());
        main_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The view gets the bitmap before rounding, so it shows the plain crop while
                // m_avatar and m_avatar_data hold the rounded version.
                m_group_image.setImageBitmap(m_avatar);
                if(m_avatar != null)
                {
                    m_avatar = wm_ImageUtils.rounded_image(m_avatar, false);
                    m_avatar_data = wm_ImageUtils.reduce_image_with_image(m_avatar, true, 5);
                }
            }
        });
    }

    private void select_photo()
    {
        // Picking needs both storage and camera access; if either is missing, both are requested
        // together.
        if(check_permission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && check_permission(this, Manifest.permission.CAMERA))
            pick_image();
        else
        {
            // Below Jelly Bean no request is made, so a tap without both permissions does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                String [] permission = new String [2];
                permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                permission[1] = Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions(this, permission, REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_READ_EXTERNAL_STORAGE:
                // If granted, picking starts at once; otherwise a dialog explains that photo
                // library access is needed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pick_image();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.photo_library_acc));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                break;
        }
    }

    private void pick_image()
    {
        // Request code for the picker screen.
        final int REQ_IMAGE_CROP = 1435;
        // The shared picker is configured for one image with a camera option and starts with no
        // selection.
        AndroidImagePicker.getInstance().setSelectMode(0);
        AndroidImagePicker.getInstance().setShouldShowCamera(true);
        AndroidImagePicker.getInstance().addOnImageCropCompleteListener(this);
        AndroidImagePicker.getInstance().clearSelectedImages();
        AndroidImagePicker.getInstance().setSelectLimit(1);
        // Tags camera shots as belonging to this screen; onEvent and onDestroy both check this id.
        AndroidImagePicker.getInstance().cur_take_picture_caller_id = "newgroup_activity";
        Intent intent = new Intent();
        intent.setClass(this, wm_ImagesPickerActivity.class);
        intent.putExtra("isCrop", true);
        intent_to_activity(this, intent, REQ_IMAGE_CROP, true);
    }

    private void help_touch()
    {
        // Toggles the help text.
        if(m_help_text.getVisibility() == View.VISIBLE)
            m_help_text.setVisibility(View.GONE);
        else
            m_help_text.setVisibility(View.VISIBLE);
        // Refreshes the help text and verification field for the current segment.
        this.SegmentSelectedChange(m_segment.switch_index());
    }

    private void done()
    {
        // The next screen is told it is building a new group, and gets the avatar bytes, which may
        // be null.
        Intent it = new Intent(this, wm_ContactsSelectorActivity.class);
        it.putExtra("for_group", true);
        it.putExtra("new_group", true);
        it.putExtra("avatar_data", m_avatar_data);
        ////////Pass Parameters
        wm_IMSession session = new wm_IMSession();
        // No id is set, because the group has not been created yet.
        session.session_id = null;
        session.group = true;
        session.title = m_group_name.getText().toString().trim();
        session.welcome_msg = m_welcome_msg.getText().toString().trim();
        session.verification = m_verification_msg.getText().toString().trim();
        // The creator is the current account, which is also the only admin.
        session.creator = wm_IMAccount.shared_account().uuid;
        ArrayList<String> admin = new ArrayList<String>();
        admin.add(wm_IMAccount.shared_account().uuid);
        session.admins = admin;
        // Example: own uuid "u1" and with_uuid "u2" give the members string "u1,u2"; without
        // with_uuid it is just "u1".
        String members = wm_IMAccount.shared_account().uuid;
        if(with_uuid != null)
            members += "," + with_uuid;
        session.members_from_string(members, false);
        /////type
        if(m_segment.switch_index() == 0) //private
            session.type = 1;
        else
        {
            if(m_segment.switch_index() == 1) //public
                session.type = 0;
            else
                session.type = 2;
        }
        // The next screen has to read the session from this shared holder.
        wm_Intent.im_session = session;
        intent_to_activity(this, it, 0, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.wm_input_menu, menu);
        m_done = menu.findItem(R.id.action_done);
        m_done.setTitle(this.getResources().getString(R.string.next));
        // Stays disabled until onTextChanged sees a valid name.
        m_done.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish_activity(this, true);
                break;

            case R.id.action_done:
                done();
                break;


        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.help_icon:
                this.help_touch();
                break;

            case R.id.pick_image:
                this.select_photo();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Reads the field itself, trimmed, rather than the changed text. Example: "   " trims to
        // length 0, so Next is disabled and the icon appears; a 65-character name disables Next
        // and leaves the drawable unchanged.
        String input = m_group_name.getText().toString().trim();
        if(input.length() > 0 && input.length() <= 64)
        {
            m_done.setEnabled(true);
            // A valid name removes the leading icon.
            m_group_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        else
        {
            m_done.setEnabled(false);
            if(input.length() == 0)
            {
                Drawable img = this.getResources().getDrawable( R.mipmap.gn_icon );
                m_group_name.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {

    }

    @Override
    public void SegmentSelectedChange(int _index)
    {
        // Besides segment taps, help_touch also calls this to refresh the help text.
        if(_index == 0) //private
        {
            m_help_text.setText(this.getResources().getString(R.string.pri_group_help));
            m_verification_view.setVisibility(View.GONE);
        }
        else
        {
            if(_index == 1) //public
            {
                m_help_text.setText(this.getResources().getString(R.string.pub_group_help));
                m_verification_view.setVisibility(View.GONE);
            }
            else
            {
                m_help_text.setText(this.getResources().getString(R.string.closed_group_help));
                // Only the third segment collects a verification message.
                m_verification_view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe
    public void onEvent(final ImagePickerPictureTakeEvent event)
    {
        if(event != null)
        {
            // Handling moves to the main queue so the crop screen is started from the UI thread.
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
            {
                @Override
                public void run()
                {
                    // Only shots tagged with this screen's caller id are cropped, so pictures
                    // taken for other screens are ignored.
                    if("newgroup_activity".equals(event.cur_caller_id))
                    {
                        Intent intent = new Intent();
                        intent.setClass(wm_NewGroupActivity.this, wm_ImageCropActivity.class);
                        intent.putExtra("key_pic_path", event.pic_path);
                        intent_to_activity(wm_NewGroupActivity.this, intent, 1431, true);
                    }
                }
            });
        }
    }

    @Override
    public void onImageCropComplete(final Bitmap bmp, float ratio)
    {
        // Runs on a named background queue; layout_avatar then posts the view update back to the
        // main thread.
        wm_GCD.dispatch_async("im.mera.mera_android.chatimagepicker", new Runnable()
        {
            @Override
            public void run()
            {
                m_avatar = bmp;
                layout_avatar();
            }
        });
    }
}
