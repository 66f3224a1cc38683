/*
 * An ImageView that always measures as a square whose side is a third of the screen width minus 4
 * dp, with that size fixed once when the view is built.
 */
package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class wm_SquareImageView extends ImageView {
    Context m_context;
    int m_width;

    public wm_SquareImageView(Context context) {
        this(context, null);
    }

    public wm_SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public wm_SquareImageView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;
        m_width = (get_width_in_px(m_context) - dip2px(m_context, 4)) / 3;
    }


    /**
     * Ignores both measure specs; for example, a screen 1080 px wide at density 3 gives (1080 -
     * 12) / 3 = 356 px per side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(m_width, m_width);
    }

    private int get_width_in_px(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static int dip2px(Context context, float dpValue) {
        int px;

        if (context == null) {
            px = 0;
        } else {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the cast rounds to the nearest pixel for positive values; a null
            // context yields 0.
            px = (int) (dpValue * scale + 0.5f);
        }

        return px;
    }
}
