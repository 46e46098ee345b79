/*
 * Stand-in for the vendor UI library's AsusResxUtils (com.teltario.commonresx), written from the
 * app's calls: the library theme, system bar appearance, preference list layout, the CN check
 * and the app locale.
 */
package com.teltario.commonresx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.Locale;

public final class AsusResxUtils {
    private static final String PROP_SKU = "ro.vendor.build.asus.sku";

    private AsusResxUtils() {
    }

    /** The library theme every screen starts from. */
    public static int getAsusResxThemeStyle(Context context) {
        return R.style.Theme_AsusResx;
    }

    /** Transparent status bar with icons that contrast with the current (day/night) background. */
    public static void setStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        controller(activity).setAppearanceLightStatusBars(!isNight(activity));
    }

    /** Transparent navigation bar with icons that contrast with the current background. */
    public static void setNavigationBar(Activity activity) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(Color.TRANSPARENT);
        controller(activity).setAppearanceLightNavigationBars(!isNight(activity));
    }

    /**
     * Preference lists of the library have no dividers and scroll under the bottom padding; on
     * CN devices the list keeps its dividers.
     */
    public static void updateLayoutForPreferenceFragmentCompat(
            PreferenceFragmentCompat fragment, View view, boolean isCnDevice) {
        if (!isCnDevice) {
            fragment.setDivider(null);
        }
        if (view != null) {
            RecyclerView list = view.findViewById(androidx.preference.R.id.recycler_view);
            if (list != null) {
                list.setClipToPadding(false);
            }
        }
    }

    /** Whether the device's SKU property says CN; false when it can't be read. */
    public static boolean isCNDevice(Context context) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return "CN".equals(get.invoke(null, PROP_SKU));
        } catch (Exception e) {
            return false;
        }
    }

    /** The locale chosen for the app (per-app language), else the locale of the configuration. */
    public static Locale getAppCompatLocale(Context context) {
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        Locale locale = appLocales.isEmpty() ? null : appLocales.get(0);
        return locale != null ? locale : context.getResources().getConfiguration().getLocales().get(0);
    }

    private static WindowInsetsControllerCompat controller(Activity activity) {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private static boolean isNight(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
