package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import im.mera.meraim_android.R;

public class wm_SearchEditText extends AppCompatEditText
		implements View.OnTouchListener, View.OnFocusChangeListener,
		TextWatcher{

	private Drawable clear_icon;
	private OnFocusChangeListener onFocusChangeListener;
	private OnTouchListener onTouchListener;

	public wm_SearchEditText(Context context) {
		super(context);
		init_view(context);
	}

	public wm_SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_view(context);
	}

	public wm_SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_view(context);
	}

	public void init_view(Context context) {
		final Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.icon_clear);
		clear_icon = DrawableCompat.wrap(drawable);
		clear_icon.setBounds(0, 0, clear_icon.getIntrinsicHeight(), clear_icon.getIntrinsicHeight());
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
		this.onFocusChangeListener = onFocusChangeListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		if (clear_icon.isVisible() && x > (getWidth() - getPaddingRight()) - clear_icon.getIntrinsicWidth() && event.getAction() == MotionEvent.ACTION_UP) {
			setError(null);
			setText("");
		}
		return onTouchListener != null && onTouchListener.onTouch(v, event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			set_clear_visible(getText().length() > 0);
		} else {
			set_clear_visible(false);
		}
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChange(v, hasFocus);
		}
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		if (isFocused()) {
			set_clear_visible(s.length() > 0);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable editable) {
	}

	private void set_clear_visible(boolean visible) {
		clear_icon.setVisible(visible, false);
		Drawable[] compoundDrawables = getCompoundDrawables();
		setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], visible ? clear_icon : null, compoundDrawables[3]);
	}


}
