package com.teltario.soundrecorder.common.permission

import android.content.Context
import androidx.annotation.StringRes
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

/**
 * One consent (CTA) per kind of use. CtaCheck shows [title], [message] and the two buttons; the
 * choice is stored through Settings.CtaPermission as 1 (allowed), 0 (denied) or -1 (not asked).
 */
enum class Cta(
    @StringRes val title: Int,
    @StringRes val message: Int,
    @StringRes val positive: Int,
    @StringRes val negative: Int
) {
    PHONE_RECORDING(R.string.cta_title, R.string.cta_message_phone_recording, R.string.cta_allow, R.string.cta_deny),
    GENERAL_RECORDING(R.string.cta_title, R.string.cta_message_general_recording, R.string.cta_allow, R.string.cta_deny),
    VOIP_RECORDING(R.string.cta_title, R.string.cta_message_voip_recording, R.string.cta_allow, R.string.cta_deny),
    PLAYER(R.string.cta_title, R.string.cta_message_player, R.string.cta_allow, R.string.cta_deny),
    DATA_COLLECTION_AND_GENERAL_RECORDING(R.string.cta_title, R.string.cta_message_data_collection_and_general_recording, R.string.cta_allow, R.string.cta_deny);

    fun prefKey(): String = "cta_" + name.lowercase()

    /** True when allowed, false when denied, null when nothing is stored yet. */
    fun isAllow(context: Context): Boolean? = when (context.getSetting(Settings.CtaPermission(this)).get()) {
        ALLOW -> true
        DENY -> false
        else -> null
    }

    fun setAllow(context: Context) = context.getSetting(Settings.CtaPermission(this)).put(ALLOW)

    fun setDeny(context: Context) = context.getSetting(Settings.CtaPermission(this)).put(DENY)

    fun reset(context: Context) = context.getSetting(Settings.CtaPermission(this)).put(UNSET)

    private companion object {
        const val ALLOW = 1
        const val DENY = 0
        const val UNSET = -1
    }
}
