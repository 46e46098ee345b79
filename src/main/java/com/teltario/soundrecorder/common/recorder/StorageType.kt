/*
 * Maps the saved storage-location setting to one of two storage choices, each holding its stored
 * value and a display string resource. The companion reads and writes that setting through the
 * app's settings.
 */
package com.teltario.soundrecorder.common.recorder

import android.content.Context
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

enum class StorageType(val value: String, val stringRes: Int) {
    INTERNAL("locvalue_inter_storage", R.string.inter_storage),
    REMOVABLE_MICRO_SD("locvalue_removeable_sdcard", R.string.removeable_sd_card);

    companion object {

        fun getPreferenceType(context: Context): StorageType {
            val currentLoc = context.getSetting(Settings.StorageLocation).get()
            // Any stored value other than the removable card's value falls back to INTERNAL.
            return if (REMOVABLE_MICRO_SD.value == currentLoc) REMOVABLE_MICRO_SD else INTERNAL
        }

        fun setPreferenceType(context: Context, storageType: StorageType) {
            context.getSetting(Settings.StorageLocation).put(storageType.value)
        }
    }
}
