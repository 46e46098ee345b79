/*
 * Restarts an ended animation once, using the owner's finished flag, which AnimatedToast resets
 * before each run.
 */
package com.teltario.soundrecorder.more;

import android.util.Log;
import android.view.animation.Animation;

final class AnimatedToastListener implements Animation.AnimationListener {

	private AnimatedToast owner;

	AnimatedToastListener(AnimatedToast toast) {
		owner = toast;
	}

	@Override
	public final void onAnimationEnd(final Animation animation) {
		Log.d("xxx", "onAnimationEnd");
		// Replay the animation once
		if (!owner.finished) {
			animation.start();
			// Set after restarting, so the next end event stops the cycle.
			owner.finished = true;
		}
	}

	@Override
	public final void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public final void onAnimationStart(final Animation animation) {
		Log.d("xxx", "onAnimationStart");
	}
}
