/*
 * Classifies the running device once, at class load, into named device flags and a CN-SKU flag,
 * using Build.DEVICE and the sku system property, and exposes them through plain getters. The
 * property is read by reflection on android.os.SystemProperties. A failed lookup leaves the value
 * empty, so every check that compares the property then yields false.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SkuUtils {

    /**
     * The first three flags use contains, so their codes match anywhere in the device name; the
     * others require the name to start with the full prefix.
     */
    private static final boolean isDaVinci = Build.DEVICE.contains("AI2202");
    private static final boolean isDallas = Build.DEVICE.contains("AI2201");
    private static final boolean isHouston = Build.DEVICE.contains("AI2203");
    private static final boolean isToronto = Build.DEVICE.startsWith("ASUS_AI2205");
    private static final boolean isMemphis = Build.DEVICE.startsWith("ASUS_AI2301");
    private static final boolean isVanGogh = Build.DEVICE.startsWith("ASUS_AI2302");
    /**
     * Miami and Havana share the AI2401 device code and differ only by SKU: WW or CN gives Miami,
     * ZWW gives Havana. The property is read once per comparison.
     */
    private static final boolean isMiami =
            Build.DEVICE.contains("AI2401")
            && (getProperty("ro.vendor.build.asus.sku").equals("WW")
                    || getProperty("ro.vendor.build.asus.sku").equals("CN"));

    private static final boolean isHavana =
            Build.DEVICE.contains("AI2401")
            && getProperty("ro.vendor.build.asus.sku").equals("ZWW");


    /**
     * The CN check is an exact match, so a SKU such as ZWW or any other value is not treated as
     * CN.
     */
    private static final boolean isCNSku = checkIsCnSku();

    public static boolean isCNDevice() {
        return isCNSku;
    }

    private static boolean checkIsCnSku() {
        String kCNSKU = "CN";
        String skuString = getProperty("ro.vendor.build.asus.sku");
        return TextUtils.equals(skuString, kCNSKU);
    }

    /**
     * SystemProperties is not part of the public SDK, so its static get method is found by
     * reflection. Passing the Class as the receiver works because invoke ignores the receiver for
     * a static method.
     */
    private static String getProperty(String name) {
        String value = "";
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(SystemProperties, name);
        } catch (Exception e) {
            AsusLog.w("SkuUtils", "getProperty ex", e);
        }
        AsusLog.d("SkuUtils", "getProperty = " + value + "; key = " + name);
        return value;
    }

    public static boolean isDaVinci() {
        return isDaVinci;
    }

    public static boolean isDallas() {
        return isDallas;
    }

    public static boolean isHouston() {
        return isHouston;
    }

    public static boolean isToronto() {
        return isToronto;
    }

    public static boolean isMemphis() {
        return isMemphis;
    }

    public static boolean isVanGogh() {
        return isVanGogh;
    }

    public static boolean isMiami() {
        return isMiami;
    }

    public static boolean isHavana() {
        return isHavana;
    }

    /**
     * Unlike the other checks, this one needs a Context and queries the package manager on every
     * call instead of caching the result.
     */
    public static boolean isRog(Context context) {
        return context.getPackageManager().hasSystemFeature("asus.software.zenui.rog");
    }
}
