/*
 * Static helpers that animate a view with ViewPropertyAnimator over 200 ms: rotating a button, and
 * sliding a panel up into view or down out of it. init sets the hidden start state that showIn
 * animates from, and showOut returns the view to that state, hiding it with GONE when the
 * animation ends.
 */
package com.galdatec.cookaroundyou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewAnimation {

    /**
     * Turns the view to 135 degrees when rotate is true and back to 0 otherwise, returning the
     * same flag so callers can keep it as their toggle state.
     */
    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate().setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                    }
                })
                .rotation(rotate ? 135f : 0f);
        return rotate;
    }

    /**
     * Starts fully transparent and moved down by its own height, then slides up and fades in;
     * before layout getHeight() is 0, so the view only fades.
     */
    public static void showIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                    }
                })
                .alpha(1f)
                .start();
    }

    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate()
                .setDuration(200)
                .translationY(v.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hiding only when the animation ends keeps the view visible while it
                        // slides out.
                        v.setVisibility(View.GONE);
                        super.onAnimationEnd(animator);
                    }
                }).alpha(0f)
                .start();
    }

    public static void init(final View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }
}
