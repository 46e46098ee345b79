package com.teltario.soundrecorder.common.utils

import androidx.annotation.StringRes
import com.teltario.soundrecorder.R

/**
 * Each mode holds the string resources for its title and its description.
 */
enum class AiServiceConfig(
    @param:StringRes val titleRes: Int,
    @param:StringRes val description: Int,
) {
    /**
     * Both ONCE modes show the same always ask text and differ only in whether they count as
     * online.
     */
    OFFLINE_ONCE(
        titleRes = R.string.always_ask,
        description = R.string.manually_select_most_suitable_mode,
    ),
    ONLINE_ONCE(
        titleRes = R.string.always_ask,
        description = R.string.manually_select_most_suitable_mode,
    ),
    OFFLINE(
        titleRes = R.string.privacy_protection_service,
        description = R.string.process_data_locally
    ),
    ONLINE(
        titleRes = R.string.fast_and_efficient_service,
        description = R.string.leverage_cloud_based_computing
    ),
    ;

    /**
     *  @return *true* if current mode is *ONLINE* or *ONLINE_ONCE*, otherwise *false* is returned.
     */
    fun isOnline(): Boolean {
        return this == ONLINE || this == ONLINE_ONCE
    }

    /** Property form of [isOnline], which part of the callers read. */
    val isOnline: Boolean
        @JvmName("getIsOnline") get() = isOnline()

    /**
     * @return *true* is returned if current mode is *OFFLINE_ONCE* or *ONLINE_ONCE*, otherwise *false* is returned.
     */
    fun isAlwaysAsk(): Boolean {
        return this == OFFLINE_ONCE || this == ONLINE_ONCE
    }
}
