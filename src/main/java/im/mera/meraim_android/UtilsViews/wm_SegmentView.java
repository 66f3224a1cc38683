/*
 * A three-segment switch. Tapping the left, middle or right label selects index 0, 2 or 1, slides
 * a background image horizontally under the chosen label, recolours the labels and reports the new
 * index to an optional delegate. Clicks go through onClick, which acts only on a real change.
 * change_bg_layout then picks the animation from the old and new index, and start_animation
 * records the new index as old_index once the slide starts. The view starts at index 1 with the
 * background at offset 0.
 */
package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.mera.meraim_android.R;

public class wm_SegmentView extends RelativeLayout implements View.OnClickListener {
    Context context;
    /**
     * Selected segment, numbered 0 for left, 1 for right and 2 for middle; it begins at 1, so the
     * right label is the initial choice.
     */
    int index = 1;
    /**
     * Index the background image currently rests at; it is set equal to index after each slide and
     * is the start point of the next animation.
     */
    int old_index = 1;
    wm_SegmentViewDelegate delegate;

    public wm_SegmentView(Context context) {
        super(context);
        this.context = context;
    }

    public wm_SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public wm_SegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Inflates the segment layout into this view; only the AttributeSet constructor calls it, and
     * init_view needs the children it creates.
     */
    private void init() {

        inflate(context, R.layout.wm_layout_segment, this);
    }

    TextView left_text;

    TextView right_text;

    TextView mid_text;

    ImageView bg_image;

    /**
     * Must run after the layout is inflated, since it looks up the three labels and the background
     * by id; a null label string keeps the layout's text, and a null delegate just turns off
     * notifications.
     */
    public void init_view(String _left, String _right, String _mid, wm_SegmentViewDelegate _delegate) {
        this.left_text = findViewById(R.id.left_text);
        this.right_text = findViewById(R.id.right_text);
        this.mid_text = findViewById(R.id.mid_text);
        this.bg_image = findViewById(R.id.bg);
        this.left_text.setOnClickListener(this);
        this.right_text.setOnClickListener(this);
        this.mid_text.setOnClickListener(this);
        if (_left != null) {
            this.left_text.setText(_left);
        }
        if (_right != null) {
            this.right_text.setText(_right);
        }
        if (_mid != null) {
            this.mid_text.setText(_mid);
        }
        this.delegate = _delegate;
    }

    public int switch_index() {
        return index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_text:
                if (index != 0) {
                    index = 0;
                    change_bg_layout();
                }
                break;
            case R.id.mid_text:
                if (index != 2) {
                    index = 2;
                    change_bg_layout();
                }
                break;
            case R.id.right_text:
                if (index != 1) {
                    index = 1;
                    change_bg_layout();
                }
                break;
        }
    }

    /**
     * Each of the six ordered index pairs maps to fixed parent-relative x offsets: index 1 rests
     * at 0, index 2 at -0.3325 and index 0 at -0.665, so a move from 1 to 0 slides from 0 to
     * -0.665 of the parent's width.
     */
    private void change_bg_layout() {
        if (old_index != index) {
            if (old_index == 1 && index == 0) {
                start_animation(0.0f, -0.665f);
            }
            if (old_index == 1 && index == 2) {
                start_animation(0.0f, -0.3325f);
            }
            if (old_index == 2 && index == 1) {
                start_animation(-0.3325f, 0.0f);
            }
            if (old_index == 2 && index == 0) {
                start_animation(-0.3325f, -0.665f);
            }
            if (old_index == 0 && index == 1) {
                start_animation(-0.665f, 0.0f);
            }
            if (old_index == 0 && index == 2) {
                start_animation(-0.665f, -0.3325f);
            }
            update_text(index);
            // The delegate hears only of real changes, and only after the label colours are
            // updated.
            if (delegate != null) {
                delegate.SegmentSelectedChange(index);
            }
        }
    }

    private void start_animation(float _start, float _end) {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, _start, TranslateAnimation.RELATIVE_TO_PARENT, _end,// 两个参数分别是x轴的起点和终点
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);// 两个参数分别是y轴的起点和终点
        animation.setDuration(200);// 设置动画的间隔时间
        animation.setRepeatCount(0);// 设置循环
        animation.setRepeatMode(TranslateAnimation.RESTART);
        // TranslateAnimation moves only the drawing, not the view's layout, so fill-after keeps
        // the image at its end offset instead of snapping back; the next slide then starts from
        // that same offset.
        animation.setFillAfter(true);
        bg_image.setAnimation(animation);
        bg_image.startAnimation(animation);
        // Must be updated here, because the next call to change_bg_layout reads it to choose its
        // start offset.
        old_index = index;
    }

    /**
     * The selected label turns white and the other two take #50acf3; any index outside 0 to 2
     * leaves the colours as they are.
     */
    private void update_text(int _index) {
        switch (_index) {
            case 0:
                left_text.setTextColor(Color.WHITE);
                right_text.setTextColor(Color.parseColor("#50acf3"));
                mid_text.setTextColor(Color.parseColor("#50acf3"));
                break;
            case 1:
                left_text.setTextColor(Color.parseColor("#50acf3"));
                right_text.setTextColor(Color.WHITE);
                mid_text.setTextColor(Color.parseColor("#50acf3"));
                break;
            case 2:
                left_text.setTextColor(Color.parseColor("#50acf3"));
                right_text.setTextColor(Color.parseColor("#50acf3"));
                mid_text.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Callback for selection changes, given the new index in the same numbering of 0 left, 1 right
     * and 2 middle.
     */
    public interface wm_SegmentViewDelegate {
        void SegmentSelectedChange(int index);
    }
}
