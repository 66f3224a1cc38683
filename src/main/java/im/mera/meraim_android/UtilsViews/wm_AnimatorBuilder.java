package im.mera.meraim_android.UtilsViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Builds the small view animations of the editable profile header: moves along x or y and fades
 * in or out. Fading only changes the alpha, so a hidden view keeps its place in the layout (its
 * owner decides whether it is clickable); a fade-in also makes an INVISIBLE view visible, while a
 * GONE view (one with nothing to show) stays gone.
 */
public class wm_AnimatorBuilder {

    private final Interpolator m_interpolator;

    private wm_AnimatorBuilder(Context _context) {
        m_interpolator = AnimationUtils.loadInterpolator(_context, android.R.interpolator.fast_out_slow_in);
    }

    public static wm_AnimatorBuilder newInstance(Context _context) {
        return new wm_AnimatorBuilder(_context);
    }

    public Animator buildTranslationX(View _view, float _from, float _to) {
        return build(ObjectAnimator.ofFloat(_view, View.TRANSLATION_X, _from, _to));
    }

    public Animator buildTranslationY(View _view, float _from, float _to) {
        return build(ObjectAnimator.ofFloat(_view, View.TRANSLATION_Y, _from, _to));
    }

    public Animator buildShowAnimator(final View _view) {
        Animator animator = build(ObjectAnimator.ofFloat(_view, View.ALPHA, 0f, 1f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (_view.getVisibility() == View.INVISIBLE) {
                    _view.setVisibility(View.VISIBLE);
                }
            }
        });
        return animator;
    }

    public Animator buildHideAnimator(View _view) {
        return build(ObjectAnimator.ofFloat(_view, View.ALPHA, 1f, 0f));
    }

    private Animator build(ObjectAnimator _animator) {
        _animator.setInterpolator(m_interpolator);
        return _animator;
    }
}
