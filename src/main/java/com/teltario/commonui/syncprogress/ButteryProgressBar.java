/*
 * Draws an endlessly animated row of bars along the top edge of the view, with a faint vertical
 * gradient under them, but only while the view is visible. The constructor reads color, bar height
 * and spacing from styled attributes and builds the animator. onLayout sizes the gradient and
 * derives the animation duration and bar count from the width in dp. onVisibilityChanged starts or
 * cancels the animator, and its update listener invalidates the view so onDraw repaints from the
 * current animated value.
 */
package com.teltario.commonui.syncprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.commonui.CommonUiIds;

public class ButteryProgressBar extends View
{
  private int barColor;
  private final int barHeight;
  private final int barSpacing;
  private int barCount;
  private final float mDensity;
  private final ValueAnimator animator;
  private final Paint mPaint = new Paint();
  private GradientDrawable gradientBackground;

  public ButteryProgressBar(Context paramContext)
  {
    this(paramContext, null);
  }

  public ButteryProgressBar(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.mDensity = paramContext.getResources().getDisplayMetrics().density;
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, CommonUiIds.butteryProgressBar);
    try {
      // Defaults when the attribute is absent: holo blue light, a 4 dp bar height and 3 dp
      // spacing, rounded to whole pixels.
      this.barColor = localTypedArray.getColor(CommonUiIds.butteryProgressBarColor, paramContext.getResources().getColor(android.R.color.holo_blue_light));
      this.barHeight = localTypedArray.getDimensionPixelSize(CommonUiIds.butteryProgressBarHeight, Math.round(4.0F * this.mDensity));
      this.barSpacing = localTypedArray.getDimensionPixelSize(CommonUiIds.butteryProgressBarSpacing, Math.round(3.0F * this.mDensity));
    }
    finally {
      // Recycling in finally returns the TypedArray even if an attribute lookup throws.
      localTypedArray.recycle();
    }

    this.animator = new ValueAnimator();
    // The animated value runs from 1 to 2 each cycle, and a repeat count of -1 makes it repeat
    // indefinitely.
    this.animator.setFloatValues(new float[] { 1.0F, 2.0F });
    this.animator.setRepeatCount(-1);
    this.animator.setInterpolator(new ProgressInterpolator((byte) 0));
    this.animator.addUpdateListener(new ProgressRedrawListener(this));
    this.mPaint.setColor(this.barColor);
    // The gradient fades from the bar color, with its alpha replaced by 0x22, at the top to fully
    // transparent at the bottom.
    this.gradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { this.barColor & 0xFFFFFF | 0x22000000, 0 });
  }

  protected void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
  }

  protected void onDetachedFromWindow()
  {
    this.animator.cancel();
    super.onDetachedFromWindow();
  }

  protected void onDraw(Canvas paramCanvas)
  {
    // Nothing is drawn while the animator is stopped, so a hidden or detached bar paints nothing.
    // barCount stays 0 until the first changed layout, so the loop draws no bars before that.
    if (this.animator.isStarted()) {
      this.gradientBackground.draw(paramCanvas);
      float f1 = ((Float)this.animator.getAnimatedValue()).floatValue();
      int i = getWidth();

      // j is the width of the smallest bar step and shifts every bar left. For example, width 1080
      // with 5 bars gives j = 1080 >> 4 = 67.
      int j = i >> this.barCount - 1;
      for (int k = 0; k < this.barCount; k++)
      {
        float f2 = f1 * (i >> k + 1);
        // Bar k spans f1·(w/2^(k+1)) to twice that, so each bar doubles in length as f1 goes from
        // 1 to 2. Bar 0 always ends at the right edge: i + j - j = i.
        float f3 = k == 0 ? i + j : 2.0F * f2;
        paramCanvas.drawRect(f2 + this.barSpacing - j, 0.0F, f3 - j, this.barHeight, this.mPaint);
      }
    }
  }

  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Runs only when the size or position changed, so the duration and bar count are recomputed
    // just then.
    if (paramBoolean) {
      int i = getWidth();

      this.gradientBackground.setBounds(0, this.barHeight, i, getHeight() - this.barHeight);
      float f1 = i / this.mDensity;

      // Both factors scale linearly with the width in dp around 300 dp. At 300 dp the cycle is 500
      // ms with 5 bars. At 1200 dp it is 0.3·3 + 1 = 1.9, giving 950 ms, and the bar factor is
      // 1.3, so 6.5 truncates to 6 bars.
      float f2 = 0.3F * (f1 / 300.0F - 1.0F) + 1.0F;
      this.animator.setDuration((int)(500.0F * f2));

      float f3 = 0.1F * (f1 / 300.0F - 1.0F) + 1.0F;
      this.barCount = ((int)(5.0F * f3));
    }
  }

  protected void onVisibilityChanged(View paramView, int paramInt)
  {
    super.onVisibilityChanged(paramView, paramInt);
    // A visibility of 0 is View.VISIBLE. Any other value cancels the animator so no more redraws
    // are requested.
    if (paramInt == 0)
      this.animator.start();
    else
      this.animator.cancel();
  }
}
