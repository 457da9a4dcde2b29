/*
 * Drives a ShimmerTextView's band with a repeating ValueAnimator that runs from 0 to 1. Each frame
 * turns the animated fraction into a gradientX, using the view's width at that moment. A detach
 * listener then stops the animator and turns shimmering off. start switches shimmering on before
 * the first frame, so onDraw is already installing the gradient when positions arrive.
 */
package com.master.pkmaster.view.loading;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Runs a ShimmerTextView's reflection band across its text, from just off the left edge to just
 * off the right, again and again until the view leaves the window.
 */
public class ShimmerAnimator {
    private long duration = 1000;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start(final ShimmerTextView view) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float width = view.getWidth();
                // gradientX runs from -w/3 to 4w/3 and the band is w/3 wide, so it starts and ends
                // wholly outside the text. For example, w = 300 moves the band from -150..-50 to
                // 350..450.
                view.setGradientX(-width / 3f + animation.getAnimatedFraction() * width * 5f / 3f);
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
                view.setShimmering(false);
                // Re-attaching does nothing, because onViewAttachedToWindow is empty. A new start
                // call is needed to shimmer again.
                v.removeOnAttachStateChangeListener(this);
            }
        });
        view.setShimmering(true);
        animator.start();
    }
}
