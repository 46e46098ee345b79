/*
 * Stand-in for the vendor UI library's scrolling-view behaviour (com.teltario.commonresx.widget):
 * the Material app bar's scrolling-view behaviour, which lays the scrolling view out below the
 * app bar and follows its scroll.
 */
package com.teltario.commonresx.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class AsusResxScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public AsusResxScrollingViewBehavior() {
        super();
    }

    public AsusResxScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
