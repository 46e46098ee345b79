/*
 * Inflates an activity layout. On pre-Lollipop devices whose window has FLAG_TRANSLUCENT_STATUS,
 * it wraps the layout in a BottomInsetLinearLayout under a colored spacer as tall as the status
 * bar plus the action bar. Otherwise the inflated view is returned unwrapped. The static fields
 * are set to null before and after each wrap, so no container or spacer is kept between calls.
 * AboutActivity.setContentView routes its layouts through here.
 */
package com.teltario.soundrecorder.more;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.soundrecorder.R;

public final class StatusBarHelper {

    private static BottomInsetLinearLayout statusBarContainer = null;
    private static TextView statusBarView = null;

    public static View inflateWithStatusBar(final Activity parentActivity, final int res) {

        // Shows the up arrow without the app icon on every call, whatever the platform version.
        final ActionBar actionBar = parentActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // With attachToRoot false, the layout's own root view is returned; statusBarContainer is
        // null here, since every wrap resets it.
        View content = parentActivity.getLayoutInflater().inflate(res, statusBarContainer, false);

        if (isPreLollipop()) { // < 5.0
            final Context context = parentActivity.getApplicationContext();
            final boolean isTranslucentStatusBarFlagSet = (parentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;

            if (isTranslucentStatusBarFlagSet) {

                statusBarContainer = null;
                statusBarView = null;

                if (statusBarContainer == null) {
                    statusBarContainer = new BottomInsetLinearLayout(context);
                    statusBarContainer.setOrientation(LinearLayout.VERTICAL);
                }

                if (statusBarView == null) {
                    // Placeholder covering the status bar plus the action bar
                    statusBarView = new TextView(context);
                    // Looks up the platform dimension by name; if it is not found, the id is 0 and
                    // the status bar height counts as 0.
                    final int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen",
                            "android");
                    final int statusBarHeight = statusBarHeightId > 0 ? context.getResources().getDimensionPixelSize(
                            statusBarHeightId) : 0;
                    final TypedValue tv = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                    // For example, a 25 px status bar plus a 56 px action bar gives an 81 px
                    // spacer.
                    final int finalHeight = statusBarHeight
                            + context.getResources().getDimensionPixelSize(tv.resourceId);
                    statusBarView.setHeight(finalHeight);
                    statusBarView.setBackgroundColor(context.getResources().getColor(R.color.status_bar_background));
                }

                statusBarContainer.removeAllViews();
                statusBarContainer.addView(statusBarView);
                statusBarContainer.addView(content);
                // Detaches the container from any earlier parent before returning it, because a
                // view can have only one parent.
                if (statusBarContainer.getParent() != null) {
                    ((ViewGroup) statusBarContainer.getParent()).removeView(statusBarContainer);
                }
                content = statusBarContainer;
                statusBarContainer = null;
                statusBarView = null;
            }
        }
        return content;
    }

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP; // < 5.0
    }

}
