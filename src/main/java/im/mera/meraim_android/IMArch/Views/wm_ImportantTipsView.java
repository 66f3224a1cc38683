package im.mera.meraim_android.IMArch.Views;

import android.content.Context;

/**
 * A tip line that must be noticed (e.g. a warning in the chat): the tip layout in the highlight
 * colour that init_with_tips gives, instead of the grey of a plain tip.
 */
public class wm_ImportantTipsView extends wm_TipsView {

    public wm_ImportantTipsView(Context _context, String _tips) {
        // The AttributeSet constructor does not inflate, so init_with_tips inflates the layout once.
        super(_context, null, 0);
        init_with_tips(_context, _tips);
    }
}
