/*
 * An emoji-capable text field that tells a listener each time the user presses backspace,
 * including soft keyboards that delete by text instead of key events. onCreateInputConnection
 * wraps the default connection so both paths end in sendKeyEvent, which reports the DEL key-down
 * and then passes the event on.
 */
package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.rockerhieu.emojicon.EmojiconEditText;

public class wm_EditText extends EmojiconEditText {

    public interface wm_EditTextListener {
        public void onBackwardEntering(wm_EditText p_edittext);
    }

    /**
     * Optional; when it is null, backspace still deletes as usual and no callback is made.
     */
    public wm_EditTextListener listener;

    public wm_EditText(Context context) {
        super(context);
    }

    public wm_EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new wm_InputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class wm_InputConnection extends InputConnectionWrapper {

        public wm_InputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down triggers the listener, so a press-and-release pair reports once.
            // The event is always forwarded afterwards, so the deletion still happens.
            if(event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if(listener != null) {
                    listener.onBackwardEntering(wm_EditText.this);
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // a single-character backward delete is turned into DEL key events
            if (beforeLength == 1 && afterLength == 0) {
                // With &&, the key-up is sent only if the key-down was accepted. Other lengths,
                // such as two characters or a forward delete, go straight to the wrapped
                // connection without notifying the listener.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
