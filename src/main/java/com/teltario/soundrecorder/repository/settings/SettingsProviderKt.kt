/*
 * Hands out one cached provider per setting, choosing a preference-backed or
 * global-settings-backed implementation by storage type, with wrappers for Context and Fragment
 * callers.
 */
@file:JvmName("SettingsProviderKt")

package com.teltario.soundrecorder.repository.settings

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Shared with PrefSettingsProvider's listener, which searches it for providers to reload.
 */
internal val activatedSettings = mutableMapOf<Settings<*>, SettingsProvider<*>>()

/**
 * The first call for a setting builds and caches the provider; later calls with an equal setting
 * return the same instance and flow. The preference provider ignores this context and uses the
 * application context.
 */
fun <T> Context.getSetting(settings: Settings<T>): SettingsProvider<T> {
    val provider = activatedSettings[settings]
    if (provider != null) return provider as SettingsProvider<T>
    return when (settings.storageType) {
        SettingsStorage.DEFAULT_PREF, SettingsStorage.SOUNDKEY_PREF -> PrefSettingsProvider(settings)
        SettingsStorage.GLOBAL_SETTINGS -> GlobalSettingsProvider(this, settings)
    }.also {
        activatedSettings[settings] = it as SettingsProvider<*>
    }
}

/**
 * The same provider as `context.getSetting(settings)`, for callers that pass the context.
 */
@JvmName("getSettingOf")
fun <T> getSetting(context: Context, settings: Settings<T>): SettingsProvider<T> =
    context.getSetting(settings)

/**
 * requireContext throws when the fragment is not attached.
 */
fun <T> Fragment.getSetting(settings: Settings<T>): SettingsProvider<T> =
    requireContext().getSetting(settings)
