/*
 * Sizes a spacer view so that content clears the status bar and action bar when the window is
 * translucent. updateTextView sums the heights from the two public getters, which QualitySettings
 * also uses for its own spacer.
 */
package com.teltario.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.soundrecorder.utils.common.AsusCommon;

@SuppressLint("ResourceAsColor")
public class PreviewWindowHelper {

    public static void updateTextView(Activity context){
        final TextView textViewColorful = (TextView) context.findViewById(R.id.colorful_txt);
        // The translucency test reads the window's current layout flags, so only flags set before
        // this call count.
        if (!isTranslucent(context)) {
            textViewColorful.setVisibility(View.GONE);
        }else{
            int statusH = getStatusBarHeight(context);
            int actionbarH = getActionBarHeight(context);
            // For example, a 63 px status bar and a 147 px action bar give a 210 px spacer.
            textViewColorful.setHeight(statusH+actionbarH);
            textViewColorful.setBackgroundColor(context.getResources().getColor(R.color.asus_white));
        }
    }

    private static boolean isTranslucent(Activity context) {
        final Window win = context.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        final int flags = winParams.flags;
        return AsusCommon.isTranslucent(flags);
    }

    public static int getStatusBarHeight(Activity context) {
        int result = 0;
        final Display disp = context.getWindowManager().getDefaultDisplay();
        // Secondary displays report a 0 px status bar; a null display falls through to the
        // resource lookup.
        if (disp != null && disp.getDisplayId() != Display.DEFAULT_DISPLAY) {
            return result;
        }

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension is absent, which leaves the result at
        // 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(Activity context) {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute to its resource id, which is then converted
        // to whole pixels.
        context.getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return context.getResources().getDimensionPixelSize(tv.resourceId);
    }
}
