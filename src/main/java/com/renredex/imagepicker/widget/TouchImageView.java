/*
 * An ImageView that shows its picture fitted and centred, and lets the user zoom it with two
 * fingers (up to four times the fitted size) and pan it with one. Taps and long presses still
 * reach the view's click listeners; while the picture is zoomed in, a parent (such as a pager)
 * does not take the drags.
 */
package com.renredex.imagepicker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix m_matrix;
    private ScaleGestureDetector m_scale_detector;
    private float m_min_scale = 1f;
    private final PointF m_last = new PointF();
    private boolean m_dragging;
    private boolean m_scaling;
    private int m_touch_slop;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        m_matrix = new Matrix();
        m_touch_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
        m_scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                m_scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = get_scale();
                float target = Math.max(m_min_scale, Math.min(current * detector.getScaleFactor(), m_min_scale * MAX_ZOOM));
                float factor = target / current;
                m_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fix_translation();
                return true;
            }
        });
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the super constructor may set a drawable before this class's fields exist
        if (m_matrix != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Scales the picture to fit the view and centres it; that scale is the smallest zoom.
     */
    private void fit() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        m_matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
            m_min_scale = scale;
            m_matrix.postScale(scale, scale);
            m_matrix.postTranslate((vw - d.getIntrinsicWidth() * scale) / 2f, (vh - d.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(m_matrix);
    }

    private float get_scale() {
        float[] values = new float[9];
        m_matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the picture centred along a side where it is smaller than the view, and its edges at
     * or beyond the view's edges along a side where it is larger.
     */
    private void fix_translation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m_matrix.mapRect(rect);
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        m_matrix.postTranslate(dx, dy);
        setImageMatrix(m_matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_scale_detector.onTouchEvent(event);
        boolean zoomed = get_scale() > m_min_scale * 1.01f;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoomed || m_scaling);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_last.set(event.getX(), event.getY());
                m_dragging = false;
                m_scaling = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // the remaining finger goes on from where it is
                int index = event.getActionIndex() == 0 ? 1 : 0;
                m_last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!m_scaling && event.getPointerCount() == 1) {
                    float dx = event.getX() - m_last.x;
                    float dy = event.getY() - m_last.y;
                    if (!m_dragging && Math.hypot(dx, dy) > m_touch_slop) {
                        m_dragging = true;
                    }
                    if (m_dragging) {
                        m_matrix.postTranslate(dx, dy);
                        fix_translation();
                        m_last.set(event.getX(), event.getY());
                    }
                }
                break;
            default:
                break;
        }
        if (m_dragging || m_scaling) {
            // a drag or a pinch is no tap: the click handling gets a cancel instead
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        super.onTouchEvent(event);
        return true;
    }
}
