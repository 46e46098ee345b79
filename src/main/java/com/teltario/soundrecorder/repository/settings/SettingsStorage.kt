/*
 * Selects where a setting lives: default preferences, the "soundkey" preferences file, or
 * Settings.Global.
 */
package com.teltario.soundrecorder.repository.settings

enum class SettingsStorage {
    DEFAULT_PREF,
    SOUNDKEY_PREF,
    GLOBAL_SETTINGS
}
