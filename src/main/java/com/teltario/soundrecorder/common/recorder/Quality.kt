/*
 * Defines the recording qualities, each with a file extension, a stored setting value and a label
 * resource, and returns the user's stored choice only if the current device supports it.
 * supportedQualities chooses a two-entry list from device checks in a fixed priority, and
 * preferenceQuality falls back to that list's first entry.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.MediaUtility
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

enum class Quality(
    val ext: String,
    val qualityValue: String,
    val stringRes: Int,
    val firebaseDescription: String
) {
    LOW_AMR(
        ext = ".amr",
        qualityValue = "0",
        stringRes = R.string.quality_low_ozo,
        firebaseDescription = "low"
    ),
    NORMAL_AAC(
        ext = ".aac",
        qualityValue = "1",
        stringRes = R.string.quality_normal,
        firebaseDescription = "normal"
    ),
    HIGH_AAC(
        ext = ".aac",
        qualityValue = "2",
        stringRes = R.string.quality_high,
        firebaseDescription = "high"
    );

    companion object {

        val preferenceQuality: Quality
            get() {
                val name = App.appContext.getSetting(Settings.RecordQuality).get()
                // Example: a stored '0' maps to LOW_AMR; if the device list is HIGH_AAC and
                // NORMAL_AAC, LOW_AMR is rejected and HIGH_AAC is returned.
                return entries.firstOrNull { it.qualityValue == name }?.takeIf {
                    supportedQualities.contains(
                        it
                    )
                } ?: supportedQualities.first()
            }

        fun setPreferenceType(type: Quality) {
            // Stores qualityValue, not the enum name, so preferenceQuality can match it back.
            App.appContext.getSetting(Settings.RecordQuality).put(type.qualityValue)
        }

        val supportedQualities: Array<Quality>
            get() = when {
                OzoHelper.isSupportOzo() ->
                    arrayOf(HIGH_AAC, LOW_AMR)

                QctHelper.isSupportQctEnhancement() ->
                    arrayOf(HIGH_AAC, LOW_AMR)

                !MediaUtility.isAACHighSupported ->
                    arrayOf(NORMAL_AAC, LOW_AMR)

                SkuUtils.isVanGogh ->
                    arrayOf(HIGH_AAC, LOW_AMR)

                else ->
                    arrayOf(HIGH_AAC, NORMAL_AAC)
            }
    }
}
