/*
 * Shows one line of tip text in the chat view, using the shared tips layout. The (Context, String)
 * constructor inflates it with grey text. Views built with the AttributeSet constructors inflate
 * nothing until init_with_tips, which uses the c1 colour.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.util.AttributeSet;

import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

/**
 * Single line of tip text in the chat view.
 */
public class wm_TipsView extends wm_IMView {
    Context m_context;
    wm_TextView m_tip_view;


    public wm_TipsView(Context context, String tip) {
        super(context);
        m_context = context;
        init_layout();

        m_tip_view.setTextColor(m_context.getResources().getColor(R.color.font_color_light_gray));
        m_tip_view.setText(tip);

    }

    public wm_TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public wm_TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    public void init_with_tips(Context _context, String _tips) {
        m_context = _context;
        init_layout();
        m_tip_view.setTextColor(m_context.getResources().getColor(R.color.c1));
        m_tip_view.setText(_tips);
    }

    /**
     * Inflates into this view on every call, so it should run once per instance. Emoji in the tip
     * are drawn at size 15.
     */
    public void init_layout() {
        inflate(m_context, R.layout.wm_layout_tips, this);
        m_tip_view = (wm_TextView)findViewById(R.id.date);
        m_tip_view.set_emojicon_size(15);
    }

}
