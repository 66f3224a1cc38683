/*
 * Detects the soft keyboard from height changes of this layout and from focus on its text fields,
 * and notifies registered listeners on each change. onMeasure tracks the tallest height seen and
 * compares each new height with it. init must be called after the children exist so that every
 * nested EditText reports focus here. Both paths share m_is_keyboard_shown, so a show event fires
 * once until a hide resets it.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * It is used to determine if the soft keyboard is shown.
 * It's more appropriate to do it here than in any of fragment/activity class.
 */
public class wm_RelativeLayout extends RelativeLayout implements View.OnFocusChangeListener {
    /**
     * Height ratio at or below which the keyboard counts as shown.
     */
    private static final float DETECT_ON_SIZE_PERCENT = 0.8f;

    public interface wm_KeyboardListener {
        public void on_keyboard_show();
        public void on_keyboard_hide();
    }

    private boolean   m_is_keyboard_shown = false;
    private List<wm_KeyboardListener> m_listeners = new ArrayList<wm_KeyboardListener>();
    /**
     * Tallest height measured so far. It only grows, and 0 means nothing has been measured yet.
     */
    private float m_layout_max_h = 0.0f;

    public wm_RelativeLayout(Context context) {
        super(context);
    }

    public wm_RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        init(this);
    }

    /**
     * Walks the tree depth first, descending into each ViewGroup and hooking every EditText it
     * finds.
     */
    private void init(ViewGroup vg) {
        int children = vg.getChildCount();
        View v;
        for (int i = 0; i < children; i++) {
            v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                init((ViewGroup)v);
            }
            else if (v instanceof EditText) {
                EditText et = (EditText)v;
                et.setOnFocusChangeListener(this);
                et.setCursorVisible(true);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the keyboard is considered shown when the height shrinks below the given share of the largest height seen
        int new_h = MeasureSpec.getSize(heightMeasureSpec);

        if (new_h > m_layout_max_h) {
            m_layout_max_h = new_h;
        }

        // Example: with a maximum of 1000, a new height of 750 gives 0.75, so show fires. A later
        // 900 gives 0.9, so hide fires. The zero check skips the ratio until a nonzero height is
        // known.
        if (m_layout_max_h != 0) {
            float size_percent = new_h / m_layout_max_h;
            if (!m_is_keyboard_shown && size_percent <= DETECT_ON_SIZE_PERCENT) {
                m_is_keyboard_shown = true;
                for (wm_KeyboardListener lsner : m_listeners) {
                    lsner.on_keyboard_show();
                }
            }
            else if (m_is_keyboard_shown && size_percent > DETECT_ON_SIZE_PERCENT) {
                m_is_keyboard_shown = false;
                for (wm_KeyboardListener lsner : m_listeners) {
                    lsner.on_keyboard_hide();
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void add_keyboard_listener(wm_KeyboardListener listener) {
        // Listeners are called in the order they were added, and adding one twice makes it fire
        // twice.
        m_listeners.add(listener);
    }

    public void remove_keyboard_listener(wm_KeyboardListener listener) {
        m_listeners.remove(listener);
    }

    @Override
    public void onFocusChange(View view, boolean has_focus) {
        // Gaining focus reports the keyboard at once, before any resize. Losing focus never
        // reports a hide, which is left to onMeasure.
        if (has_focus && !m_is_keyboard_shown) {
            m_is_keyboard_shown = true;
            for (wm_KeyboardListener lsner : m_listeners) {
                lsner.on_keyboard_show();
            }
        }
    }
}
