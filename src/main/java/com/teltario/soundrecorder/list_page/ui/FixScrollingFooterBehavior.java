package com.teltario.soundrecorder.list_page.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.teltario.commonresx.widget.AsusResxScrollingViewBehavior;
import com.google.android.material.appbar.AppBarLayout;

// adjusts the bottom padding of the child to follow the app bar scroll position
public class FixScrollingFooterBehavior extends AsusResxScrollingViewBehavior {
    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The first dependency seen is cached and reused on every later call. It must be an
        // AppBarLayout or the cast fails.
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        // the navigation bar inset is included in the bottom padding
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(parent);
        // If no insets are available yet, for example before attach, the inset counts as zero.
        int navigationBarsInset = windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;

        // do super method, get applied result
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        boolean isPaddingChanged = false;
        // Example: with a scroll range of 200 px, a fully expanded bar (top 0) gives 200 and a
        // fully collapsed bar (top -200) gives 0. A 48 px navigation bar adds 48 to either.
        int result_padding = calculateBottomPadding(appBarLayout) + navigationBarsInset;
        // Padding is changed only when it differs, so repeated callbacks do not keep requesting
        // layout.
        if(result_padding != child.getPaddingBottom()) {
            // set padding, dynamic alterable padding
            child.setPadding(child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    result_padding);
            child.requestLayout();

            isPaddingChanged = true;
        }

        // return true if padding changed
        return isPaddingChanged || result;
    }

    private int calculateBottomPadding(AppBarLayout dependency) {
        return dependency.getTotalScrollRange() + dependency.getTop();
    }
}
