package im.mera.meraim_android.UtilsViews;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renredex.imagepicker.AndroidImagePicker;
import com.renredex.imagepicker.ImagePickerPictureTakeEvent;
import com.rockerhieu.emojicon.EmojiconEditText;

import im.mera.meraim_android.Activity.wm_ImageCropActivity;
import im.mera.meraim_android.Activity.wm_ImagesPickerActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_InfoEditLayout extends LinearLayout implements View.OnClickListener,
		AndroidImagePicker.OnImageCropCompleteListener
{
	private final static int REQ_IMAGE_CROP = 1435;
	public final static int REQUEST_READ_EXTERNAL_STORAGE = 3;

	private Activity m_activity;
	private View m_avatar_view;
	private ImageView m_image_avatar;
	private ImageView m_pick_image;
	private EmojiconEditText m_edit_name;
	private TextView m_mera_id;
	private TextView m_status_msg;

	float m_avatar_x;
	float m_move_x;
	float m_picker_x;
	float m_name_y;

	private boolean m_is_group;
	private int m_group_type;
	private byte [] m_avatar_data;
	private Bitmap m_avatar_img;

	public wm_InfoEditLayout(Context context) {
		super(context, null);
	}

	public wm_InfoEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public wm_InfoEditLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init_with_activity(Activity _activity, ActionBar _actionbar, boolean _is_group, int _group_type) {
		m_activity = _activity;
		m_is_group = _is_group;
		m_group_type = _group_type;
		inflate_view();

		if (m_is_group) {
			m_mera_id.setBackgroundResource(R.drawable.wm_group_tag_bg);
			if (m_group_type == 1)
			{
				m_mera_id.setText(getResources().getString(R.string.private_type_group));
			}
			else if (m_group_type == 2)
			{
				m_mera_id.setText(getResources().getString(R.string.closed_group_type));
			}
			else
			{
				m_mera_id.setText(getResources().getString(R.string.public_type_group));
			}
			m_mera_id.setVisibility(VISIBLE);
		}
		else {
			m_mera_id.setBackgroundDrawable(null);
		}
	}

	private void inflate_view() {
		// inflate view
		LayoutInflater.from(this.getContext()).inflate(R.layout.wm_layout_user_info_header, this, true);

		if (m_is_group) {
			final ImageView avatar_per = (ImageView) findViewById(R.id.avatar);
			m_image_avatar = (ImageView) findViewById(R.id.group_avatar);
			avatar_per.setVisibility(View.GONE);
		}
		else {
			m_image_avatar = (ImageView) findViewById(R.id.avatar);
			final ImageView avatar_group = (ImageView) findViewById(R.id.group_avatar);
			avatar_group.setVisibility(View.GONE);
		}
		m_avatar_view = findViewById(R.id.avatar_layout);
		m_image_avatar.setOnClickListener(this);

		m_edit_name = (EmojiconEditText)findViewById(R.id.name);
		m_edit_name.setEmojiconSize(dip2px(m_edit_name.getContext(), 22));
		m_mera_id = (TextView)findViewById(R.id.mera_id);
		m_status_msg = (TextView)findViewById(R.id.status_msg);

		m_pick_image = (ImageView) findViewById(R.id.picker);

		m_avatar_x = m_avatar_view.getTranslationX();
		m_move_x = dip2px(getContext(), 18);
		m_picker_x = m_pick_image.getTranslationX();
		m_name_y = m_edit_name.getTranslationY();
	}

	public void start_edit_animator(boolean editing)
	{
		final wm_AnimatorBuilder animatorBuilder = wm_AnimatorBuilder.newInstance(getContext());
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(200);
		if (editing)
		{
			final Animator mt_avatar = animatorBuilder.buildTranslationX(m_avatar_view, m_avatar_x - m_move_x, m_avatar_x);
			final Animator mt_picker = animatorBuilder.buildTranslationX(m_pick_image, m_picker_x + m_move_x, m_picker_x);
			final Animator hd_picker = animatorBuilder.buildHideAnimator(m_pick_image);
			final Animator mt_name = animatorBuilder.buildTranslationY(m_edit_name, m_name_y  + m_move_x, m_name_y);

			final Animator sw_meraid = animatorBuilder.buildShowAnimator(m_mera_id);
			final Animator sw_status_msg = animatorBuilder.buildShowAnimator(m_status_msg);

			animatorSet.playTogether(mt_avatar, mt_picker, hd_picker, mt_name, sw_meraid, sw_status_msg);
			animatorSet.start();

			m_edit_name.setFocusable(false);
			m_edit_name.setFocusableInTouchMode(false);
			if (m_edit_name.getText().toString().trim().length() <=0)
				m_edit_name.setText(m_edit_name.getHint());
			m_edit_name.setSelection(m_edit_name.getText().toString().length());
			m_edit_name.setTextColor(getResources().getColor(R.color.colorWhite));

			hideSoftInput(m_edit_name);

			m_pick_image.setClickable(false);
		}
		else
		{
			final Animator mt_avatar = animatorBuilder.buildTranslationX(m_avatar_view, m_avatar_x, m_avatar_x - m_move_x);
			final Animator mt_picker = animatorBuilder.buildTranslationX(m_pick_image, m_picker_x, m_picker_x + m_move_x);
			final Animator sw_picker = animatorBuilder.buildShowAnimator(m_pick_image);
			final Animator mt_name = animatorBuilder.buildTranslationY(m_edit_name, m_name_y, m_name_y + m_move_x);

			final Animator hd_meraid = animatorBuilder.buildHideAnimator(m_mera_id);
			final Animator hd_status_msg = animatorBuilder.buildHideAnimator(m_status_msg);

			animatorSet.playTogether(mt_avatar, mt_picker, sw_picker, mt_name, hd_meraid, hd_status_msg);
			animatorSet.start();

			m_edit_name.setHint(m_edit_name.getText());
			m_edit_name.setText("");

			m_edit_name.setFocusableInTouchMode(true);
			m_edit_name.setFocusable(true);
			m_edit_name.requestFocus();

			m_edit_name.setTextColor(getResources().getColor(R.color.c1));

			m_pick_image.setClickable(true);
			m_pick_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(checkPermission(m_activity, Manifest.permission.READ_EXTERNAL_STORAGE))
					{
						select_photo();
					}
					else
					{
						final String[] permission = { Manifest.permission.READ_EXTERNAL_STORAGE };
						ActivityCompat.requestPermissions(m_activity, permission, REQUEST_READ_EXTERNAL_STORAGE);
					}
				}
			});
		}
	}

	public void select_photo() {
		AndroidImagePicker.getInstance().setSelectMode(0);
		AndroidImagePicker.getInstance().setShouldShowCamera(true);
		AndroidImagePicker.getInstance().addOnImageCropCompleteListener(this);
		AndroidImagePicker.getInstance().clearSelectedImages();
		AndroidImagePicker.getInstance().setSelectLimit(1);
		AndroidImagePicker.getInstance().cur_take_picture_caller_id = "infoedit_layout";
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
		EventBus.getDefault().register(this);

		final Intent intent = new Intent();
		intent.setClass(m_activity, wm_ImagesPickerActivity.class);
		intent.putExtra("isCrop", true);
		intent_to_activity(m_activity, intent,  REQ_IMAGE_CROP, true);
	}

	public void release_image_listener() {
		AndroidImagePicker.getInstance().removeOnImageCropCompleteListener(this);
		if ("infoedit_layout".equals(AndroidImagePicker.getInstance().cur_take_picture_caller_id))
			AndroidImagePicker.getInstance().cur_take_picture_caller_id = null;
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEvent(final ImagePickerPictureTakeEvent event) {
		if (event != null) {
			wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
				public void run() {
					if ("infoedit_layout".equals(event.cur_caller_id)) {
						// crop picked picture
						final Intent intent = new Intent();
						intent.setClass(m_activity, wm_ImageCropActivity.class);
						intent.putExtra("key_pic_path", event.pic_path);
						intent_to_activity(m_activity, intent, 1431, true);
					}
				}
			});
		}
	}

	@Override
	public void onImageCropComplete(final Bitmap bmp, float ratio) {

		wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
			@Override
			public void run() {
				// display process progressing
				final ProgressDialog mDialog = new ProgressDialog(getContext());
				mDialog.setCancelable(false);
				mDialog.show();

				wm_GCD.dispatch_async("im.mera.mera_android.chatimagepicker", new Runnable() {
					@Override
					public void run() {

						// add image
						boolean is_png = false;
						if (m_is_group) {
							m_avatar_img = wm_ImageUtils.rounded_image(bmp, false);
							is_png = true;
						}
						else {
							m_avatar_img = bmp;
						}
						m_avatar_data = wm_ImageUtils.reduce_image_with_image(m_avatar_img, is_png, 3);
						m_avatar_img = wm_ImageUtils.image_from_data(m_avatar_data);

						wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
							@Override
							public void run() {
								mDialog.dismiss();

								m_image_avatar.setImageBitmap(m_avatar_img);
							}
						});
					}
				});
			}
		});
	}

	public void set_avatar_image(Bitmap _avatar) {
		if (_avatar == null) {
			if (m_is_group) {
				return;
			}
			_avatar = BitmapFactory.decodeResource(m_activity.getResources(), R.mipmap.user);
		}
		m_image_avatar.setImageBitmap(_avatar);
		m_avatar_img = _avatar;
	}

	public void set_name(String _name) {
		if (TextUtils.isEmpty(_name)) {
			m_edit_name.setText("");
			m_edit_name.setVisibility(GONE);
		}
		else {
			m_edit_name.setText(_name);
			m_edit_name.setVisibility(VISIBLE);
		}
	}

	public void set_mera_id(String _mera_id) {
		if (m_is_group) {
			m_mera_id.setBackgroundResource(R.drawable.wm_group_tag_bg);
			if (m_group_type == 1)
			{
				m_mera_id.setText(getResources().getString(R.string.private_type_group));
			}
			else if (m_group_type == 2)
			{
				m_mera_id.setText(getResources().getString(R.string.closed_group_type));
			}
			else
			{
				m_mera_id.setText(getResources().getString(R.string.public_type_group));
			}
			m_mera_id.setVisibility(VISIBLE);
		}
		else {
			m_mera_id.setBackgroundDrawable(null);
			if (!wm_APICaller.is_empty(_mera_id)) {
				m_mera_id.setText("" + _mera_id);
				m_mera_id.setVisibility(VISIBLE);
			}
			else {
				m_mera_id.setText("");
				m_mera_id.setVisibility(GONE);
			}
		}
	}

	public void set_status_msg(String _msg) {
		if (wm_APICaller.is_empty(_msg)) {
			m_status_msg.setText("");
			m_status_msg.setVisibility(GONE);
		}
		else {
			m_status_msg.setText(_msg);
			m_status_msg.setVisibility(VISIBLE);
		}
	}

	public ImageView get_avatar_image() {
		return m_image_avatar;
	}

	public EditText get_name_text() {
		return m_edit_name;
	}

	public Bitmap get_pick_image() {
		return m_avatar_img;
	}

	public byte [] get_pick_image_data() {
		return m_avatar_data;
	}

	public void clear_pick_image_data() {
		if (m_avatar_img != null) {
			m_avatar_img.recycle();
			m_avatar_img  = null;
		}
		m_avatar_data = null;
	}

	@Override
	public void onClick(View v) {
		avatar_touched();
	}

	public void avatar_touched() {
		hideKeyboard(m_activity);

		if (m_avatar_img != null) {
			final wm_AvatarPopupWindow popupWindow = new wm_AvatarPopupWindow(m_activity);
			popupWindow.set_image(m_avatar_img, false);
			popupWindow.showAtLocation((View) getParent().getParent(), Gravity.NO_GRAVITY, 0, 0);
		}
	}

	private int dip2px(Context context, float dpValue) {
		if (context == null)
			return 0;
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void hideKeyboard(Activity activity) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) view = new View(activity);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private boolean checkPermission(Activity activity, String permission) {
		int result = ContextCompat.checkSelfPermission(activity, permission);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private void hideSoftInput(View paramEditText)
	{
		final InputMethodManager inputManager = (InputMethodManager) wm_Application.get_context().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(paramEditText.getWindowToken(), 0);
	}

	private void intent_to_activity(Activity _activity, Intent _intent,
									int _request_code, boolean is_animation)
	{
		if (_activity != null) {
			if (_request_code > 0)
				_activity.startActivityForResult(_intent, _request_code);
			else
				_activity.startActivity(_intent);

			if (is_animation)
				_activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
		}
	}

}
