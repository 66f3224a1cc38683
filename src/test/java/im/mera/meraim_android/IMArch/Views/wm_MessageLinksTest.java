/*
 * Robolectric tests that lay out a TextView holding spanned text, install a wm_TextViewLinkHandler
 * subclass whose onLinkClick records the URL, and tap at chosen characters. text_with builds and
 * lays out the view, x_in finds a point over a character range, and tap sends the touch events.
 * Each test then checks what the handler or a span recorded.
 */
package im.mera.meraim_android.IMArch.Views;

import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Taps on the links of a message text: a link goes to the message (and on to its delegate), a
 * span of the app's own over it takes the tap itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class wm_MessageLinksTest {

    /**
     * URL reported through onLinkClick; null means no link was reported. JUnit creates a new
     * instance for each test, so it starts null.
     */
    private String m_clicked_url;
    /**
     * Set only by the test's own ClickableSpan.
     */
    private boolean m_own_span_clicked;

    private TextView text_with(SpannableString _text) {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        tv.setText(_text);
        tv.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                m_clicked_url = url;
            }
        });
        // Measuring and laying out gives the view a Layout; without it getLayout() returns null
        // and both x_in and tap fail.
        tv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        return tv;
    }

    /**
     * A point of the first line whose character lies in [_start, _end), as the view's layout
     * places it.
     */
    private static float x_in(TextView _tv, int _start, int _end) {
        for (float x = 0; x <= _tv.getLayout().getLineRight(0); x += 0.5f) {
            int offset = _tv.getLayout().getOffsetForHorizontal(0, x);
            if (offset >= _start && offset < _end) {
                return x;
            }
        }
        throw new AssertionError("no point in " + _start + ".." + _end);
    }

    private static void tap(TextView _tv, float _x) {
        // Taps the vertical middle of the first line.
        float y = _tv.getLayout().getLineBottom(0) / 2f;
        // Both events share one timestamp and point, forming a tap.
        long t = SystemClock.uptimeMillis();
        _tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, _x, y, 0));
        _tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, _x, y, 0));
    }

    @Test
    public void tapped_link_goes_to_the_message_not_the_browser() {
        SpannableString s = new SpannableString("see example.org now");
        // Characters 4 to 15 are "example.org".
        s.setSpan(new URLSpan("https://example.org"), 4, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = text_with(s);

        // Searching 5..14, inside the span's 4..15, keeps the point off the span's edges.
        tap(tv, x_in(tv, 5, 14));
        assertEquals("https://example.org", m_clicked_url);

        // beside the link: nothing
        m_clicked_url = null;
        // Range [0, 3) is "see", before the link.
        tap(tv, x_in(tv, 0, 3));
        assertNull(m_clicked_url);
    }

    @Test
    public void group_reference_span_takes_its_own_tap() {
        SpannableString s = new SpannableString("join #Hikers");
        // Both spans cover "#Hikers" at 5..12.
        s.setSpan(new URLSpan("#Hikers"), 5, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                m_own_span_clicked = true;
            }
        }, 5, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = text_with(s);

        tap(tv, x_in(tv, 6, 11));
        assertTrue(m_own_span_clicked);
        // The URLSpan over the same text must not reach onLinkClick.
        assertNull(m_clicked_url);
    }
}
