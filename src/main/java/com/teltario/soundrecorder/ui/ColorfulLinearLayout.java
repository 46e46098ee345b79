/*
 * Turns the window's bottom system inset into this LinearLayout's bottom margin while the window's
 * system UI visibility includes the layout-stable flag, and resets that margin to zero otherwise.
 */
package com.teltario.soundrecorder.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ColorfulLinearLayout extends LinearLayout {
    private int bottomInset;

    public ColorfulLinearLayout(Context context) {
        super(context);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        final boolean applyBottomInset = (getWindowSystemUiVisibility() &
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0;
        final int oldBottom = bottomInset;

        if (!applyBottomInset) {
            bottomInset = 0;
        } else {
            bottomInset = insets.bottom;
        }

        // Layout params are changed and a relayout requested only when the inset actually changes;
        // the cast requires the parent to supply margin-capable layout params.
        if (bottomInset != oldBottom) {
            MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
            mlp.bottomMargin = bottomInset;
            requestLayout();
        }

        return applyBottomInset;
    }
}
