/*
 * Derives device-model and regional flags once, when the object is first used, from the build's
 * device name and a vendor SKU system property, alongside fixed feature switches.
 */
package com.teltario.soundrecorder.common.utils

import android.content.Context
import android.os.Build

object SkuUtils {
    private const val TAG = "SkuUtils"
    private const val SKU_CN = "CN"
    const val PROP_ASUS_SKU = "ro.vendor.build.asus.sku"

    val isDaVinci = Build.DEVICE.contains("AI2202")

    val isDallas = Build.DEVICE.contains("AI2201")

    val isHouston = Build.DEVICE.contains("AI2203")

    val isToronto = Build.DEVICE.startsWith("ASUS_AI2205")

    val isMemphis = Build.DEVICE.startsWith("ASUS_AI2301")

    val isVanGogh: Boolean = Build.DEVICE.startsWith("ASUS_AI2302")

    /**
     * AI2401 devices are split by SKU: "WW" or "CN" sets this flag, "ZWW" sets isHavana and "NWW"
     * sets isChicagoN1; if the property can't be read it is empty and all three stay false.
     */
    val isMiami = Build.DEVICE.contains("AI2401") &&
        getProperty(PROP_ASUS_SKU) in arrayOf("WW", SKU_CN)

    val isHavana = Build.DEVICE.contains("AI2401") &&
        getProperty(PROP_ASUS_SKU) == "ZWW"

    val isChicago = Build.DEVICE.contains("AI2501") &&
        getProperty(PROP_ASUS_SKU) in arrayOf("WW", "WWS", SKU_CN)

    val isHawaii = Build.DEVICE.contains("AI2501") &&
        getProperty(PROP_ASUS_SKU) == "ZWW"

    val isChicagoN1 = Build.DEVICE.contains("AI2401") &&
        getProperty(PROP_ASUS_SKU) == "NWW"

    /**
     * Queried on every call rather than cached, because it needs a Context.
     */
    fun isRog(context: Context): Boolean = context.packageManager.hasSystemFeature(
        "asus.software.zenui.rog"
    )

    const val isCallRecordUiIntegrated: Boolean = false

    val isCNDevice: Boolean = getProperty(PROP_ASUS_SKU) == SKU_CN

    const val hasSpeakerIdFeature = true

    const val hasTranslateFeature = true

    /**
     * Must stay declared after isMiami and isHavana, because object properties initialize in
     * declaration order.
     */
    val hasCloudAiFeature: Boolean = !isMiami && !isHavana

    /**
     * Calls SystemProperties.get by reflection and returns an empty string if that fails.
     */
    private fun getProperty(key: String): String {
        var result: String = ""
        try {
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getDeclaredMethod("get", String::class.java)
            result = get.invoke(sp, key) as String
        } catch (ex: Exception) {
            AsusLog.w(TAG, "getProperty ex", ex)
        }
        AsusLog.d(TAG, "getProperty = $result; key = $key")
        return result
    }
}
