/*
 * Static helpers for two view animations: a pop-in that scales a view up from nothing with an
 * overshoot, and a steady spin about the view's centre.
 */
package com.utils.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationHelper {

    /**
     * Scale is zeroed before the view is made visible, so it never appears at full size before the
     * animation starts.
     */
    public static void startPopinAnimation(View animatedView){
        animatedView.setScaleX(0.0f);
        animatedView.setScaleY(0.0f);
        animatedView.setVisibility(View.VISIBLE);

        ObjectAnimator popAnimatorX = ObjectAnimator.ofFloat(animatedView, "scaleX", 0f, 1f);
        ObjectAnimator popAnimatorY = ObjectAnimator.ofFloat(animatedView, "scaleY", 0f, 1f);
        AnimatorSet popinAnimator = new AnimatorSet();
        popinAnimator.playTogether(popAnimatorX, popAnimatorY);
        popinAnimator.setInterpolator(new OvershootInterpolator());
        popinAnimator.start();
    }

    /**
     * Any running view animation is cleared first; repeatCount counts extra turns after the first,
     * and the linear interpolator keeps the speed even across repeats.
     */
    public static void startRotateAnimation(View view, long duration, int repeatCount){

        view.clearAnimation();


        RotateAnimation rotateAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(repeatCount);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotateAnimation);
    }
}
