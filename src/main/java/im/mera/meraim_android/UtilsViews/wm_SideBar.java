package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index beside the contacts list: it draws the section letters it is given, one below the
 * other in the middle of its height, and while a finger is on it reports each letter the finger
 * reaches, once per letter, so the list can jump to that section.
 */
public class wm_SideBar extends View {

    private static final int COLOR_LETTER = Color.parseColor("#666666");
    private static final int COLOR_CHOSEN = Color.parseColor("#0aa0ff");

    private String[] m_letters = new String[0];
    /**
     * Index of the letter under the finger, -1 when none.
     */
    private int m_choose = -1;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener m_listener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public wm_SideBar(Context context) {
        super(context);
    }

    public wm_SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener _listener) {
        m_listener = _listener;
    }

    /**
     * Shows the given section letters; null (no sections) leaves the bar empty.
     */
    public void reset_sidebar(String[] _letters) {
        m_letters = _letters == null ? new String[0] : _letters;
        m_choose = -1;
        invalidate();
    }

    /**
     * Each letter gets a row of at most 18 dp, less when the bar is too short for all of them.
     */
    private float row_height() {
        float max_row = 18 * getResources().getDisplayMetrics().density;
        return m_letters.length == 0 ? 0 : Math.min(max_row, (float) getHeight() / m_letters.length);
    }

    private float top_of_letters() {
        return (getHeight() - row_height() * m_letters.length) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = row_height();
        float top = top_of_letters();
        m_paint.setTextSize(row * 0.7f);
        m_paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < m_letters.length; i++) {
            m_paint.setColor(i == m_choose ? COLOR_CHOSEN : COLOR_LETTER);
            m_paint.setFakeBoldText(i == m_choose);
            float baseline = top + row * i + (row - m_paint.ascent() - m_paint.descent()) / 2f;
            canvas.drawText(m_letters[i], getWidth() / 2f, baseline, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            m_choose = -1;
            invalidate();
            return true;
        }
        float row = row_height();
        if (row > 0) {
            int index = (int) Math.floor((event.getY() - top_of_letters()) / row);
            if (index >= 0 && index < m_letters.length && index != m_choose) {
                m_choose = index;
                if (m_listener != null) {
                    m_listener.onTouchingLetterChanged(m_letters[index]);
                }
                invalidate();
            }
        }
        return true;
    }
}
