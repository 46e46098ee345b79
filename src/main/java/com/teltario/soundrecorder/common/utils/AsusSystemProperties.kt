/*
 * Reads Android system properties through the hidden SystemProperties.get(String) method, which is
 * found once by reflection and then cached. When the class, the method or the call fails, a
 * warning is logged and the empty string is returned.
 */
package com.teltario.soundrecorder.common.utils

/**
 * Reads system properties (android.os.SystemProperties, hidden) by reflection; any failure gives
 * an empty value.
 */
object AsusSystemProperties {
    private const val TAG = "AsusSystemProperties"

    private val getMethod by lazy {
        try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        } catch (e: Exception) {
            AsusLog.w(TAG, "SystemProperties not available: $e")
            null
        }
    }

    @JvmStatic
    fun get(key: String): String {
        return try {
            getMethod?.invoke(null, key) as? String ?: ""
        } catch (e: Exception) {
            AsusLog.w(TAG, "get($key): $e")
            ""
        }
    }
}
