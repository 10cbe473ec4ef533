package com.galleza.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Show/hide animations on a view's ViewPropertyAnimator. A new call replaces the running
 * animation and its listener.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * Makes the view visible and fades it from transparent to opaque. listener may be null.
     */
    public static void fadeIn(View view, long durationMs, Animator.AnimatorListener listener) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(durationMs).setListener(listener);
    }

    /**
     * Fades the view out, then sets endVisibility (View.INVISIBLE or View.GONE) and restores full
     * opacity for its next showing.
     */
    public static void fadeOut(final View view, long durationMs, final int endVisibility) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Makes the view visible and slides it up from below its own bottom edge into place.
     */
    public static void slideUp(View view, AnimatorListenerAdapter listener) {
        view.animate().cancel();
        view.setTranslationY(slideDistance(view));
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).setDuration(shortDuration(view)).setListener(listener);
    }

    /**
     * Slides a visible view down out of sight, then sets it GONE; a view not visible is left as
     * it is.
     */
    public static void slideDown(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().cancel();
        view.animate().translationY(slideDistance(view)).setDuration(shortDuration(view))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        view.setTranslationY(0f);
                    }
                });
    }

    /**
     * The view's height; before its first layout (height 0), the height its layout params ask for.
     */
    private static float slideDistance(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.height > 0 ? params.height : 0f;
    }

    private static long shortDuration(View view) {
        return view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
