/*
 * Exposes one setting kept in either the default SharedPreferences or the "soundkey" preferences
 * file as a StateFlow. The value is read once at construction. It is reloaded whenever a change
 * listener, registered on both files in the companion, sees a write to a key that matches an entry
 * in activatedSettings. put writes through an editor and relies on that listener, not on a direct
 * flow update, to refresh the flow. Conversion is chosen by the runtime type of the default value.
 */
package com.teltario.soundrecorder.repository.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.utils.tryBoolean
import com.teltario.soundrecorder.common.utils.tryFloat
import com.teltario.soundrecorder.common.utils.tryInt
import com.teltario.soundrecorder.common.utils.tryLong
import com.teltario.soundrecorder.common.utils.tryString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PrefSettingsProvider<T>(private val settings: Settings<T>) : SettingsProvider<T> {
    companion object {
        private val defaultPref by lazy {
            PreferenceManager.getDefaultSharedPreferences(App.appContext)
        }
        private val soundkeyPref by lazy {
            App.appContext.getSharedPreferences("soundkey", Context.MODE_PRIVATE)
        }

        /**
         * The listener is held in a companion field so it stays strongly reachable, since
         * SharedPreferences keeps registered listeners only weakly. It matches by key name alone,
         * so every activated provider using that name reloads, whichever file changed; providers
         * of other kinds are skipped by the safe cast.
         */
        private val globalPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            activatedSettings.filter { it.key.key == key }.forEach { (_, provider) ->
                (provider as? PrefSettingsProvider<*>)?.updateValue()
            }
        }

        /**
         * Runs once, on first use of the class, so both files are observed before any provider
         * exists.
         */
        init {
            defaultPref.registerOnSharedPreferenceChangeListener(globalPrefListener)
            soundkeyPref.registerOnSharedPreferenceChangeListener(globalPrefListener)
        }
    }

    private val sharedPreferences = when (settings.storageType) {
        SettingsStorage.DEFAULT_PREF -> defaultPref
        SettingsStorage.SOUNDKEY_PREF -> soundkeyPref
        else -> throw IllegalArgumentException("Not supported storage type")
    }

    /**
     * Must stay below sharedPreferences, because initializers run in declaration order and
     * loadValue reads that field.
     */
    private val _flow = MutableStateFlow(loadValue())

    override val flow: StateFlow<T>
        get() = _flow

    override fun put(value: T) {
        val edit = sharedPreferences.edit()
        // With a null default, every put removes the key instead of storing the value.
        if (settings.defaultValue == null) {
            edit.remove(settings.key)
        } else {
            when (settings.defaultValue) {
                is String -> {
                    edit.putString(settings.key, value as String)
                }
                is Int -> {
                    edit.putInt(settings.key, value as Int)
                }
                is Boolean -> {
                    edit.putBoolean(settings.key, value as Boolean)
                }
                is Float -> {
                    edit.putFloat(settings.key, value as Float)
                }
                is Long -> {
                    edit.putLong(settings.key, value as Long)
                }
                is Enum<*> -> {
                    // If the cast to Enum fails, the key is removed, so the next read yields the
                    // default.
                    try {
                        edit.putString(settings.key, (value as Enum<*>).name)
                    } catch (e: Exception) {
                        edit.remove(settings.key)
                    }
                }
                else -> throw IllegalArgumentException("Unsupported type: $value for ${settings.key}")
            }
        }
        // apply updates memory at once and disk in the background; the flow changes only when
        // globalPrefListener calls updateValue.
        edit.apply()
    }

    override fun get(): T = flow.value

    /**
     * Called by globalPrefListener to reread the stored value into the flow.
     */
    fun updateValue() {
        _flow.value = loadValue()
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadValue(): T {
        val defaultValue = settings.defaultValue
        return when (defaultValue) {
            is String -> {
                // When the helper yields null, the default is used instead.
                sharedPreferences.tryString(settings.key) ?: settings.defaultValue as String
            }
            is Int -> {
                sharedPreferences.tryInt(settings.key) ?: (settings.defaultValue as Number).toInt()
            }
            is Boolean -> {
                sharedPreferences.tryBoolean(settings.key) ?: settings.defaultValue as Boolean
            }
            is Float -> {
                sharedPreferences.tryFloat(settings.key) ?: (settings.defaultValue as Number).toFloat()
            }
            is Long -> {
                sharedPreferences.tryLong(settings.key) ?: (settings.defaultValue as Number).toLong()
            }
            is Enum<*> -> {
                try {
                    // A missing entry returns the default straight from the function. A stored
                    // name that matches no constant, or any exception during the lookup, also
                    // gives the default.
                    val name = sharedPreferences.tryString(settings.key) ?: return settings.defaultValue
                    (defaultValue.javaClass.enumConstants as Array<Enum<*>>).firstOrNull { it.name == name } ?: settings.defaultValue
                } catch (_: Exception) {
                    settings.defaultValue
                }
            }
            else -> throw IllegalArgumentException("Unsupported type: ${settings.defaultValue} for ${settings.key}")
        } as T
    }
}
