/*
 * Animates a view's solid background color from its captured start color to its end color during
 * an AndroidX transition. Both capture callbacks store the color of a ColorDrawable background
 * under the same key. createAnimator reads that key from both snapshots and builds an ARGB
 * animator. It returns null when a snapshot lacks the key or when the two colors are equal.
 */
package com.teltario.soundrecorder.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class ChangeColor extends Transition {
    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        try {
            // Unboxing a missing value throws, and so does a null snapshot. That happens when the
            // background was not a ColorDrawable, and the catch then turns it into no animation.
            final int mStartColor = (int) startValues.values.get("android:customBgColor");
            final int mEndColor = (int) endValues.values.get("android:customBgColor");
            return createAnimation(endValues.view,
                mStartColor, mEndColor);
        } catch (Exception e) {
            return null;
        }
    }

    private Animator createAnimation(final View v, int fromColor, int toColor) {
        if (fromColor == toColor) {
            // Same color no animation needed.
            return null;
        }
        // Shows the start color until the animator draws its first frame.
        v.setBackgroundColor(fromColor);
        // Drives the view's setBackgroundColor setter, which the name "backgroundColor" resolves
        // to, and interpolates in ARGB space.
        Animator bgAnim = ObjectAnimator.ofArgb(v, "backgroundColor", new int[]{fromColor, toColor});
        return bgAnim;
    }

    private void captureValues(TransitionValues tv) {
        View v = tv.view;
        // Only solid color backgrounds are recorded. Any other background leaves the key absent,
        // and createAnimator then returns null.
        if (v.getBackground() instanceof ColorDrawable) {
            ColorDrawable bg = (ColorDrawable) v.getBackground();
            tv.values.put("android:customBgColor", bg.getColor());
        }
    }
}
