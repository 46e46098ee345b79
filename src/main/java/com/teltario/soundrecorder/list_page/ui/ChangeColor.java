package com.teltario.soundrecorder.list_page.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * A transition that animates a view's background color.
 */
public class ChangeColor extends Transition {

    /**
     * Key under which the start and end background colors are stored in TransitionValues.values.
     */
    private final static String PROPNAME_BGCOLOR = "android:customBgColor";

    public ChangeColor() {
        super();
    }

    /**
     * Stores the background color of the view if its background is a ColorDrawable.
     *
     * @param transitionValues the TransitionValues object that will store all of the relevant
     * properties of Views of interest to this Transition.
     */
    private void captureValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;
        // Only solid ColorDrawable backgrounds are recorded. Views with any other background get
        // no entry and are never animated.
        if (view.getBackground() instanceof ColorDrawable) {
            final ColorDrawable background = (ColorDrawable)view.getBackground();
            transitionValues.values.put(PROPNAME_BGCOLOR, background.getColor());
        }
    }

    /**
     * This method is called by Transition when it needs to get values for the animation from a
     * given View
     *
     * @param transitionValues the TransitionValues object that will store all of the relevant
     * properties of Views that are the target of the animation for this transition.
     */
    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    /**
     * This method is called by Transition when it needs to get values for the animation from a
     * given View.
     *
     * @param transitionValues the TransitionValues object that will store all of the relevant
     * properties of Views that are the target of the animation for this transition.
     */
    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    /**
     * This method takes the values captured via the captureValues method and
     * constructs an actual animation from it.
     * This method is called when a transition will take place for a given view.
     *
     * @param sceneRoot The root of the view hierarchy being changed.
     * @param startValues The values for a specific target in the start scene.
     * @param endValues The values for the target in the end scene.
     * @return A Animator to animate the change in color or null if the colors are missing
     * or equal.
     */
    @Override
    public Animator createAnimator(@NonNull ViewGroup sceneRoot,
                                   @Nullable TransitionValues startValues,
                                   @Nullable TransitionValues endValues) {

        try {
            // A null startValues or endValues, or a missing entry that fails to unbox, throws; the
            // catch turns all of these into a null animator, meaning no animation.
            final int startColor = (int) startValues.values.get(PROPNAME_BGCOLOR);
            final int endColor = (int) endValues.values.get(PROPNAME_BGCOLOR);

            // The end-scene view is the one that gets animated.
            View view = endValues.view;
            return createAnimation(view, startColor, endColor);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates a color-changing ObjectAnimator for the specified view.
     */
    private Animator createAnimation(final View view, int startColor, int endColor) {
        final Animator animator;

        // Equal colors need no animator, and returning null makes the transition skip this view.
        if (endColor == startColor)
            return null;

        // Ensure start color will be set on background before running animation of new one.
        view.setBackgroundColor(startColor);

        // ofArgb blends each ARGB channel on its own rather than the packed integer. The property
        // name drives setBackgroundColor on every frame.
        animator = ObjectAnimator.ofArgb(view, "backgroundColor",
                new int [] {startColor, endColor});

        return animator;
    }
}
