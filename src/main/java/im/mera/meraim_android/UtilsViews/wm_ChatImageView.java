/*
 * Draws the image view's picture clipped to a bubble shape. build_bubble_path rebuilds one reused
 * path from the current size and screen density on each draw. onDraw clips to that path around the
 * ImageView's own drawing, and for_self decides which side carries the arrow.
 */
package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an image message, cut to the shape of a chat bubble: rounded corners and the
 * small arrow on the sender's side (right for one's own messages, left for the others').
 */
public class wm_ChatImageView extends ImageView {

    /**
     * True for one's own messages: the arrow points right.
     */
    public boolean for_self;

    private final Path m_path = new Path();
    private final RectF m_rect = new RectF();

    public wm_ChatImageView(Context context) {
        super(context);
    }

    public wm_ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_ChatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout there is no size to shape a bubble from, so the picture is drawn
        // unclipped.
        if (w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }

        build_bubble_path(w, h);
        // Saving and then restoring to that count keeps the clip from reaching anything drawn on
        // this canvas after the picture.
        int saved = canvas.save();
        canvas.clipPath(m_path);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    private void build_bubble_path(int _w, int _h) {
        // All sizes are in dp. At density 2 the radius and the arrow width are 12 px each, and the
        // arrow spans y 24 to 44 with its tip at y 34. For one's own message 200 px wide, the
        // rounded body ends at x 188 and the tip touches x 200.
        float density = getResources().getDisplayMetrics().density;
        float radius = 6 * density;
        float arrow_w = 6 * density;
        float arrow_top = 12 * density;
        float arrow_h = 10 * density;

        m_path.reset();
        if (for_self) {
            m_rect.set(0, 0, _w - arrow_w, _h);
            m_path.addRoundRect(m_rect, radius, radius, Path.Direction.CW);
            m_path.moveTo(_w - arrow_w, arrow_top);
            m_path.lineTo(_w, arrow_top + arrow_h / 2);
            m_path.lineTo(_w - arrow_w, arrow_top + arrow_h);
        } else {
            m_rect.set(arrow_w, 0, _w, _h);
            m_path.addRoundRect(m_rect, radius, radius, Path.Direction.CW);
            m_path.moveTo(arrow_w, arrow_top);
            m_path.lineTo(0, arrow_top + arrow_h / 2);
            m_path.lineTo(arrow_w, arrow_top + arrow_h);
        }
        m_path.close();
    }
}
