/*
 * Reads a preference as a nullable value, giving null when the key is absent or was stored with
 * another type, which would otherwise throw ClassCastException.
 */
@file:JvmName("SharedPreferencesUtilsKt")

package com.teltario.soundrecorder.common.utils

import android.content.SharedPreferences

fun SharedPreferences.tryString(key: String): String? = try {
    getString(key, null)
} catch (e: ClassCastException) {
    null
}

/**
 * The contains check separates a missing key from a stored zero, since getInt needs a non-null
 * default.
 */
fun SharedPreferences.tryInt(key: String): Int? = try {
    if (contains(key)) getInt(key, 0) else null
} catch (e: ClassCastException) {
    null
}

fun SharedPreferences.tryLong(key: String): Long? = try {
    if (contains(key)) getLong(key, 0) else null
} catch (e: ClassCastException) {
    null
}

fun SharedPreferences.tryBoolean(key: String): Boolean? = try {
    if (contains(key)) getBoolean(key, false) else null
} catch (e: ClassCastException) {
    null
}

fun SharedPreferences.tryFloat(key: String): Float? = try {
    if (contains(key)) getFloat(key, 0F) else null
} catch (e: ClassCastException) {
    null
}
