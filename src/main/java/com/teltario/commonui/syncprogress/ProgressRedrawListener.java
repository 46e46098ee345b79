/*
 * Links the progress bar's animator to drawing: every animation frame invalidates the bar, so its
 * onDraw runs again with the new animated value.
 */
package com.teltario.commonui.syncprogress;

import android.animation.ValueAnimator;

final class ProgressRedrawListener
  implements ValueAnimator.AnimatorUpdateListener
{
  private ButteryProgressBar progressBar;

  ProgressRedrawListener(ButteryProgressBar buttereProgressBar)
  {
    this.progressBar = buttereProgressBar;
  }

  public final void onAnimationUpdate(ValueAnimator paramValueAnimator)
  {
    this.progressBar.invalidate();
  }
}
