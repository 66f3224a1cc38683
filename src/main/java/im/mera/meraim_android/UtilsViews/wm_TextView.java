/*
 * An emoji-capable text view whose emoji size defaults to 22 dp, converted to pixels with the
 * screen density in every constructor.
 */
package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconTextView;

public class wm_TextView extends EmojiconTextView {

    Context context;

    public wm_TextView(Context context) {
        super(context);
        this.context = context;
        // 将dp转为px
        setEmojiconSize(dip2px(22f));
    }

    public wm_TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 将dp转为px
        setEmojiconSize(dip2px(22f));
    }

    public wm_TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // 将dp转为px
        setEmojiconSize(dip2px(22f));
    }

    /**
     * Takes the size in dp, not pixels; for example, 18 at density 2 becomes 36 px.
     */
    public void set_emojicon_size(int size_in_dp) {
        setEmojiconSize(dip2px(size_in_dp));
    }

    private int dip2px(float dpValue) {
        // The +0.5 before the int cast rounds to the nearest pixel, so 22 dp at density 1.5 gives
        // 33.5 and then 33.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
