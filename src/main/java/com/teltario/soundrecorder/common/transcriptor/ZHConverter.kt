package com.teltario.soundrecorder.common.transcriptor

import android.content.Context
import android.icu.text.Transliterator
import com.teltario.soundrecorder.common.utils.SkuUtils

/**
 * Converts Chinese text between the simplified and the traditional script with ICU's
 * transliterator. Which way it converts depends on the device's SKU: CN devices read simplified,
 * all others traditional.
 */
class ZHConverter private constructor(transliteratorId: String) {
    private val transliterator: Transliterator = Transliterator.getInstance(transliteratorId)

    fun convert(text: String): String = synchronized(transliterator) {
        transliterator.transliterate(text)
    }

    companion object {
        private const val TO_SIMPLIFIED = "Hant-Hans"
        private const val TO_TRADITIONAL = "Hans-Hant"

        private val instances = mutableMapOf<String, ZHConverter>()

        fun getInstance(transliteratorId: String): ZHConverter = synchronized(instances) {
            instances.getOrPut(transliteratorId) { ZHConverter(transliteratorId) }
        }

        fun getInstanceBySku(context: Context): ZHConverter =
            getInstance(if (SkuUtils.isCNDevice) TO_SIMPLIFIED else TO_TRADITIONAL)
    }
}
