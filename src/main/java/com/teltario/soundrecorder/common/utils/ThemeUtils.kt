package com.teltario.soundrecorder.common.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.google.android.material.color.DynamicColors
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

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

/**
 * Padding view, which will add the inset of where we config to the view
 *
 * @see paddingNavigationBarInset
 * @see paddingSystemBarInset
 */
fun LifecycleOwner.paddingWindowInset(view: View, systemBar: Boolean = false, navigationBar: Boolean = false) {
    val initialPaddingTop = view.paddingTop
    val initialPaddingBottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val topInset = if (systemBar) insets.getInsets(WindowInsetsCompat.Type.systemBars()).top else 0
        val bottomInset = if (navigationBar) insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom else 0
        // Insets are added to the view's original padding, so padding from the layout is kept on
        // each side.
        v.setPadding(
            v.paddingLeft,
            topInset + initialPaddingTop,
            v.paddingRight,
            bottomInset + initialPaddingBottom
        )
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }

    this.lifecycle.addObserver(
        object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // On ON_DESTROY the listener is detached so the view stops holding this
                    // closure; the observer then removes itself, so this cleanup runs once.
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    this@paddingWindowInset.lifecycle.removeObserver(this)
                }
            }
        }
    )
}

/**
 * Padding view, remember to set view align to bottom. Otherwise, the window inset will
 * apply to the center of the view
 *
 * @see paddingWindowInset if you want to apply both system bar and navigation bar
 * @see paddingSystemBarInset only apply system bar
 */
fun LifecycleOwner.paddingNavigationBarInset(view: View, padding: Boolean = true) {
    // With padding false the listener is still installed but leaves the padding unchanged.
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        if (padding) {
            // Bottom padding is replaced rather than added, so the navigation bar height becomes
            // the whole bottom padding.
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            )
        }
        insets
    }

    this.lifecycle.addObserver(
        object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Same cleanup as in paddingWindowInset.
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    this@paddingNavigationBarInset.lifecycle.removeObserver(this)
                }
            }
        }
    )
}

/**
 * Padding view, remember to set view align to bottom. Otherwise, the window inset will
 * apply to the center of the view
 *
 * @see paddingWindowInset if you want to apply both system bar and navigation bar
 * @see paddingNavigationBarInset only apply navigation bar
 */
fun LifecycleOwner.paddingSystemBarInset(view: View) {
    // Only the top padding is replaced, by the system bar top inset; the other sides keep their
    // current values.
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        v.setPadding(
            v.paddingLeft,
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
            v.paddingRight,
            v.paddingBottom
        )
        insets
    }

    this.lifecycle.addObserver(
        object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    this@paddingSystemBarInset.lifecycle.removeObserver(this)
                }
            }
        }
    )
}
