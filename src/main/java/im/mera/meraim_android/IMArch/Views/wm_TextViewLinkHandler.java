package im.mera.meraim_android.IMArch.Views;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method of the message texts: a tap on a link hands its URL to onLinkClick instead of
 * opening it. A span of the app's own (a plain ClickableSpan laid over the link, such as a "#group"
 * reference) handles the tap itself.
 */
public abstract class wm_TextViewLinkHandler extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(widget, buffer, event);
        }

        ClickableSpan[] links = links_at(widget, buffer, event);
        if (links.length == 0) {
            Selection.removeSelection(buffer);
            return super.onTouchEvent(widget, buffer, event);
        }

        // the link is taken on release; the press only claims the gesture
        if (action == MotionEvent.ACTION_UP) {
            ClickableSpan own = null;
            URLSpan url = null;
            for (ClickableSpan span : links) {
                if (span instanceof URLSpan) {
                    if (url == null) {
                        url = (URLSpan) span;
                    }
                } else if (own == null) {
                    own = span;
                }
            }

            if (own != null) {
                own.onClick(widget);
            } else if (url != null) {
                onLinkClick(url.getURL());
            }
        }
        return true;
    }

    /**
     * The clickable spans under the touch point; a touch beside the end of a line hits nothing.
     */
    private ClickableSpan[] links_at(TextView _widget, Spannable _buffer, MotionEvent _event) {
        Layout layout = _widget.getLayout();
        if (layout == null) {
            return new ClickableSpan[0];
        }

        int x = (int) _event.getX() - _widget.getTotalPaddingLeft() + _widget.getScrollX();
        int y = (int) _event.getY() - _widget.getTotalPaddingTop() + _widget.getScrollY();

        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return new ClickableSpan[0];
        }

        int offset = layout.getOffsetForHorizontal(line, x);
        return _buffer.getSpans(offset, offset, ClickableSpan.class);
    }
}
