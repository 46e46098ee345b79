/*
 * Builds an activity's theme in layers: the base resx theme, dynamic colors when the platform
 * offers them, a style chosen by whether the device is a CN SKU, an optional big-title style, and
 * then any styles the caller passes. Each layer is forced on top of the last, so later layers win.
 */
package com.teltario.soundrecorder.utils;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.teltario.commonresx.AsusResxUtils;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.SkuUtils;
import com.google.android.material.color.DynamicColors;

public class ThemeUtils {

    public static void applyThemeWithStatusbarAndNavbar(AppCompatActivity activity, boolean hasBigTitle) {
        ThemeUtils.applyThemes(activity, hasBigTitle);
        AsusResxUtils.setStatusBar(activity);
        AsusResxUtils.setNavigationBar(activity);
    }

    /**
     * applyStyle with force=true overwrites attributes that are already set, so the call order
     * decides which value wins. Call this before the activity's views are inflated, because views
     * read theme attributes when they are created.
     */
    public static void applyThemes(AppCompatActivity activity, boolean hasBigTitle, int... styleResourceIds) {
        activity.setTheme(AsusResxUtils.getAsusResxThemeStyle(activity));
        DynamicColors.applyIfAvailable(activity, AsusResxUtils.getAsusResxThemeStyle(activity));
        if (SkuUtils.isCNDevice()) {
            activity.getTheme().applyStyle(R.style.CnStyle, true);
        } else {
            activity.getTheme().applyStyle(R.style.AppStyle, true);
        }
        if (hasBigTitle) {
            activity.getTheme().applyStyle(R.style.BigTitleStyle, true);
        }
        for (int styleResourceId : styleResourceIds) {
            activity.getTheme().applyStyle(styleResourceId, true);
        }
    }

    public static void updateLayoutForPreferenceFragmentCompat(PreferenceFragmentCompat fragmentCompat, View rootView) {
        // The CN flag here is read through the resx helper from the fragment's context, not from
        // SkuUtils.
        AsusResxUtils.updateLayoutForPreferenceFragmentCompat(fragmentCompat, rootView, AsusResxUtils.isCNDevice(fragmentCompat.getContext()));
    }
}
