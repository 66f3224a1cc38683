/*
 * Shows a single tip line in blue that reports a stored link target to the delegate when tapped,
 * and can later be greyed out and made untappable. The content constructor inflates the shared
 * tips layout, then sets colour and text, then attaches the click listener. The other constructors
 * inflate nothing, so m_tip_view stays null for them.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import im.mera.meraim_android.R;

/**
 * Tips View that can be clicked
 */
public class wm_LinkTipsView extends wm_IMView {
    Context m_context;
    TextView m_tip_view;
    String m_link_to;



    public wm_LinkTipsView(Context context) {
        super(context);
        m_context = context;
    }

    public wm_LinkTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public wm_LinkTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    public wm_LinkTipsView(Context _context, String _tip, String _link_to, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        m_context = _context;
        // Inflation must come before the colour, text and listener below, because they all use
        // m_tip_view.
        init_layout();

        m_link_to = _link_to;
        delegate = _delegate;

        m_tip_view.setTextColor(getContext().getResources().getColor(R.color.font_color_apple_blue));
        m_tip_view.setText(_tip);

        m_tip_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                label_touched();
            }
        });
    }

    private void init_layout() {
        inflate(m_context, R.layout.wm_layout_tips, this);
        // The tips layout's text view has the id date and serves here as the tip label.
        m_tip_view = (TextView)findViewById(R.id.date);
    }

    private void label_touched() {
        if (delegate != null) {
            delegate.link_to(m_link_to);
        }
    }

    /**
     * Turning clickability off stops taps from reaching label_touched, and setting a click
     * listener again would make the view clickable again.
     */
    public void disable_it() {
        m_tip_view.setClickable(false);
        m_tip_view.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
    }
}
