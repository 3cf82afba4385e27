package com.utils.animation;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose methods do nothing, so users override only the ones they need.
 */
public class AnimatorListenerWrapper implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
