package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures itself to the full height of all its rows instead of
 * scrolling, so it can sit inside a list row; when not expanded it keeps the height its layout
 * params give it.
 */
public class wm_ExpandableHeightGridView extends GridView {

    private boolean m_expanded = false;

    public wm_ExpandableHeightGridView(Context context) {
        super(context);
    }

    public wm_ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean _expanded) {
        m_expanded = _expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_expanded) {
            // The largest height a measure spec can carry lets every row be laid out; the grid's
            // own height then follows that measure.
            int expand_spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expand_spec);
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
