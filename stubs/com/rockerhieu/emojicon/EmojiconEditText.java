/*
 * Stand-in for the emojicon library's edit text, which no package registry serves here: a plain
 * AppCompat edit text that keeps the emoji size it is given. Emoji are drawn as the platform font
 * draws them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EmojiconEditText extends AppCompatEditText {
    private int m_emojicon_size;

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmojiconSize(int pixels) {
        m_emojicon_size = pixels;
    }
}
