/*
 * Works out a region age limit from two values read once, when the object is first used: a
 * property extra and a secure setting. Each check compares fixed codes against one or both of
 * these values, and getAgeLimit returns the result of the first check that matches.
 */
package com.teltario.soundrecorder.common.utils

import android.content.Context
import android.content.IntentFilter
import android.provider.Settings
import com.teltario.soundrecorder.App

object AgeLimitUtil {
    private val KEY_ASUS_COUNTRY_SELECT = "asus_country_select"
    /**
     * Both values default to an empty string, and they are never read again after init.
     */
    private var countryCode: String = ""
    private var countrySelect: String = ""
    private val context: Context
        get() = App.appContext


    // property to check current environment
    private const val PROPERTY_VERSATILITY = "ro.vendor.config.versatility"
    private const val GET_PROPERTY_ACTION = "com.teltario.intent.get_property"

    init {
        // A null receiver makes registerReceiver return the current sticky intent for the action,
        // or null if there is none, which gives an empty string.
        countryCode = context.registerReceiver (null, IntentFilter(GET_PROPERTY_ACTION))?.getStringExtra(PROPERTY_VERSATILITY)?: ""
        countrySelect = Settings.Secure.getString(context.contentResolver, KEY_ASUS_COUNTRY_SELECT)?: ""
    }

    private fun isEUcase(): Boolean {
        return "EU" == countryCode
    }

    private fun isBRcase(): Boolean {
        return "BR" == countryCode
    }

    private fun isJPcase(): Boolean {
        return "JP" == countryCode
    }

    private fun isTHcase(): Boolean {
        // Is the only check that consults both sources.
        return ("TH" == countryCode) || ("TH" == countrySelect)
    }

    private fun isUkrainecase(): Boolean {
        return "UA" == countrySelect
    }

    private fun isSGcase(): Boolean {
        return "SG" == countrySelect
    }

    // Age restriction of the current region, or null if none applies
    fun getAgeLimit(): String? {
        // Order decides overlaps: countryCode "EU" together with countrySelect "TH" gives "16",
        // not "20".
        return when {
            isEUcase() -> "16"
            isTHcase() -> "20"
            isBRcase() -> "18"
            isUkrainecase() -> "16"
            isJPcase() -> "15"
            isSGcase() -> "13"
            else -> null
        }
    }
}
