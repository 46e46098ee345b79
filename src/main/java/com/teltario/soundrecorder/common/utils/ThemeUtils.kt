package com.teltario.soundrecorder.common.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.google.android.material.color.DynamicColors

object ThemeUtils {
    const val TAG = "ThemeUtils"

    @JvmStatic
    fun applyThemeWithStatusbarAndNavbar(activity: AppCompatActivity, bigTitle: Boolean) {
        applyThemes(activity, bigTitle)
        AsusResxUtils.setStatusBar(activity)
        AsusResxUtils.setNavigationBar(activity)
    }

    fun applyThemes(activity: AppCompatActivity, bigTitle: Boolean, vararg styleRes: Int) {
        // The base theme is set before the dynamic-color overlay is applied on top of it.
        activity.setTheme(AsusResxUtils.getAsusResxThemeStyle(activity))
        DynamicColors.applyIfAvailable(activity, AsusResxUtils.getAsusResxThemeStyle(activity))

        // Styles are forced in order: region, then big title, then caller styles. A later style
        // overrides an earlier one.
        if (SkuUtils.isCNDevice) {
            activity.theme.applyStyle(R.style.CnStyle, true)
        } else {
            activity.theme.applyStyle(R.style.AppStyle, true)
        }
        if (bigTitle) {
            activity.theme.applyStyle(R.style.BigTitleStyle, true)
        }

        for (style in styleRes) {
            activity.theme.applyStyle(style, true)
        }
    }

    @JvmStatic
    fun updateLayoutForPreferenceFragmentCompat(preferenceFragmentCompat: PreferenceFragmentCompat, currentView: View?) {
        AsusResxUtils.updateLayoutForPreferenceFragmentCompat(
            preferenceFragmentCompat,
            currentView,
            AsusResxUtils.isCNDevice(preferenceFragmentCompat.context)
        )
    }
}
