/*
 * Stand-in for the emojicon library's text view, which no package registry serves here: a plain
 * AppCompat text view that keeps the emoji size it is given. Emoji are drawn as the platform font
 * draws them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class EmojiconTextView extends AppCompatTextView {
    private int m_emojicon_size;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmojiconSize(int pixels) {
        m_emojicon_size = pixels;
    }
}
