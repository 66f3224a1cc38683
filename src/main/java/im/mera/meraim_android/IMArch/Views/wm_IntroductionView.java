/*
 * Builds a view that shows given introduction text and hands each tapped link to the delegate as a
 * URL to open. Only the content constructor inflates the layout and wires the link handler. The
 * other constructors just keep the context and leave m_label unset.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;

import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_IntroductionView extends wm_IMView {
    Context m_context;


    wm_TextView m_label;


    public wm_IntroductionView(Context context) {
        super(context);
        m_context = context;
    }

    public wm_IntroductionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public wm_IntroductionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    public wm_IntroductionView(Context _context, String _content, wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        m_context = _context;
        delegate = _delegate;

        // The layout is inflated into this view first because findViewById below searches this
        // view's own children.
        inflate(m_context, R.layout.wm_layout_introduction, this);
        m_label = (wm_TextView)findViewById(R.id.introduction_text);
        m_label.setText(_content);
        // Each tapped link's URL goes to delegate.open_url, and a null delegate turns the tap into
        // a no-op.
        m_label.setMovementMethod(new wm_TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                if (wm_IntroductionView.this.delegate != null) {
                    wm_IntroductionView.this.delegate.open_url(url);
                }
            }
        });
    }
}
