/*
 * CoordinatorLayout behavior that keeps the parent scrolling-view behavior and also sets the
 * child's bottom padding from the app bar it depends on. The padding is the app bar's total scroll
 * range plus its current top, recomputed on every dependency change. The child is padded and
 * relaid out only when that value differs from its current bottom padding.
 */
package com.teltario.soundrecorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.teltario.commonresx.widget.AsusResxScrollingViewBehavior;
import com.google.android.material.appbar.AppBarLayout;

public class FixScrollingFooterBehavior extends AsusResxScrollingViewBehavior {

  private AppBarLayout appBarLayout;

  public FixScrollingFooterBehavior(
          Context context,
          AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onDependentViewChanged(
          @NonNull CoordinatorLayout parent,
          @NonNull View child,
          @NonNull View dependency) {
    if (appBarLayout == null) {
      // Caches the first dependency reported and casts it. Later calls reuse this cached view,
      // whichever dependency triggered them.
      appBarLayout = (AppBarLayout) dependency;
    }
    boolean superResult = super.onDependentViewChanged(parent, child, dependency);
    int calculatedBottomPadding = calculateBottomPadding(appBarLayout);
    boolean needsLayout = calculatedBottomPadding != child.getPaddingBottom();

    if (needsLayout) {
      // Only update the bottom padding
      child.setPadding(
              child.getPaddingLeft(),
              child.getPaddingTop(),
              child.getPaddingRight(),
              calculatedBottomPadding);
      child.requestLayout();
    }

    // True if either the padding changed or the parent behavior moved the child, so
    // CoordinatorLayout knows the child was affected.
    return needsLayout || superResult;
  }

  private int calculateBottomPadding(AppBarLayout appBarLayout) {
    int totalScrollRange = appBarLayout.getTotalScrollRange();
    // Example: a scroll range of 200 with the bar expanded (top 0) gives 200. Fully collapsed (top
    // -200) gives 0.
    int paddingBottom = totalScrollRange + appBarLayout.getTop();
    return paddingBottom;
  }
}
