/*
 * Parses a call's number and name from a Bundle into lists split on ';', logs them once, and
 * exposes each joined with hyphens; a missing bundle or key leaves that property null.
 */
package com.teltario.soundrecorder.common.recorder

import android.os.Bundle
import com.teltario.soundrecorder.common.utils.AsusLog
import java.util.regex.Pattern

class CallInfo(
    bundle: Bundle?
) {
    private val phoneList: List<String>? = bundle?.getString("number")?.let { parseNumber(it) }
    private val nameList: List<String>? = bundle?.getString("name")?.let { parseNameData(it) }

    init {
        AsusLog.d(TAG, "CallInfo parse done: $bundle -> $this")
    }

    val phoneNumber: String?
        get() = phoneList?.joinToString(separator = "-")

    val callName: String?
        get() = nameList
            ?.map { it.trim { c -> c <= ' ' } }
            ?.filter { it.isNotEmpty() }
            ?.joinToString(separator = "-")

    private fun parseNumber(str: String): List<String> {
        // Keeps only digits, ';' and '^', so '+1 (555);42' becomes '1555;42'.
        var result = Pattern.compile("[^0-9^;]").matcher(str).replaceAll("")
        result = result.trim { it <= ' ' }
        // Trailing empty pieces are dropped: '12;34;' gives [12, 34].
        return result.split(";".toRegex()).dropLastWhile { it.isEmpty() }
    }

    private fun parseNameData(str: String): List<String> {
        return str.split(";".toRegex()).dropLastWhile { it.isEmpty() }
    }

    override fun toString(): String {
        return "CallInfo(nameList=$nameList, phoneList=$phoneList)"
    }
}
