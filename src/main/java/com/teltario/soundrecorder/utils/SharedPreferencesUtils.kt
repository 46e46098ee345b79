/*
 * Extension readers returning null when a key is absent or holds another type, instead of throwing
 * ClassCastException.
 */
package com.teltario.soundrecorder.utils

import android.content.SharedPreferences

fun SharedPreferences.tryString(key: String): String? {
    return try { this.getString(key, null) } catch (e: ClassCastException) { null }
}

fun SharedPreferences.tryLong(key: String): Long? {
    return try {
        if (contains(key)) getLong(key, 0L)
        else null
    } catch (e: ClassCastException) { null }
}
