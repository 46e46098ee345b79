/*
 * Shows a long-duration toast that fills the screen with a dimmed layout, then animates its icon
 * when run. The icon fades in and shrinks from 1.5x to normal size over 500 ms. After a 480 ms
 * delay it also slides vertically over 1300 ms by a distance read from an integer resource.
 * AnimatedToastListener replays the set once, using the finished flag it shares with this class.
 */
package com.teltario.soundrecorder.more;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.soundrecorder.R;

public final class AnimatedToast implements Runnable {

    /**
     * Shared with AnimatedToastListener; false means the single replay has not happened yet. run
     * resets it, so each run gets one replay.
     */
    boolean finished = false;
    private Context context;

    public AnimatedToast(final Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        final ViewGroup w = (ViewGroup) LayoutInflater.from(context.getApplicationContext()).inflate(
                R.layout.asus_feedback, null);
        // Alpha 80 out of 255 gives a black backdrop about 31% opaque.
        w.setBackgroundColor(Color.argb(80, 0, 0, 0));
        final Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(w);
        toast.setGravity(Gravity.FILL, 0, 100);
        toast.show();
        final ImageView s = (ImageView) w.findViewById(R.id.feedback_icon);

        final AnimationSet as = new AnimationSet(true);
        // The Y end value from R.integer.anim_x counts in multiples of the icon's own height,
        // because RELATIVE_TO_SELF is used.
        final TranslateAnimation tma = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, context.getResources().getInteger(R.integer.anim_x));
        tma.setDuration(1300);
        tma.setStartOffset(480);
        // Keeps the icon at the end of the slide instead of snapping back to its start.
        tma.setFillAfter(true);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        alphaAnimation.setStartOffset(0);
        final ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        sa.setStartOffset(0);
        as.addAnimation(tma);
        as.addAnimation(alphaAnimation);
        as.addAnimation(sa);
        finished = false;
        as.setAnimationListener(new AnimatedToastListener(this));
        s.startAnimation(as);
    }
}
