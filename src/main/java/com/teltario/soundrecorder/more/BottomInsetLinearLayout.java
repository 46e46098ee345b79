/*
 * Vertical container used by StatusBarHelper. Before Lollipop it applies the system window's
 * bottom inset as its own bottom margin; from Lollipop on it leaves inset handling to
 * LinearLayout.
 */
package com.teltario.soundrecorder.more;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class BottomInsetLinearLayout extends LinearLayout {
    private int bottomInset;

    public BottomInsetLinearLayout(final Context context) {
        super(context);
    }

    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        boolean consumed;
        if (!StatusBarHelper.isPreLollipop()) {
            consumed = super.fitSystemWindows(insets);
        } else {
            // The inset is applied only when the window requests a stable layout; otherwise the
            // margin drops to 0.
            consumed = (getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0;
            final int oldBottomInset = bottomInset;
            if (!consumed) {
                bottomInset = 0;
            } else {
                bottomInset = insets.bottom;
            }
            // Requests a layout only when the margin actually changes.
            if (bottomInset != oldBottomInset) {
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin = bottomInset;
                requestLayout();
            }
        }
        return consumed;
    }
}
