/*
 * Exposes one setting stored in Android's Settings.Global table as a StateFlow, and writes it
 * back. The flow is built lazily on the first read of flow or get. That same step registers a
 * ContentObserver on the setting's URI, which reloads the value on every change. put only writes
 * the system table, so the flow learns of the new value through that observer rather than
 * directly. Values are converted by the setting's transformer when it has one, and otherwise by
 * the runtime type of the default value.
 */
package com.teltario.soundrecorder.repository.settings

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GlobalSettingsProvider<T>(
    private val context: Context,
    private val settings: Settings<T>
) : SettingsProvider<T> {

    /**
     * Nothing observes the system table until someone first reads the flow; the handler makes
     * onChange run on the main looper.
     */
    private val _flow: MutableStateFlow<T> by lazy {
        val handler = Handler(Looper.getMainLooper())

        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                _flow.value = loadValue()
            }
        }

        context.contentResolver.registerContentObserver(
            android.provider.Settings.Global.getUriFor(settings.key), true, observer
        )

        MutableStateFlow(loadValue())
    }

    override val flow: StateFlow<T>
        get() = _flow

    override fun put(value: T) {
        // Clearing the stored string makes every later read fall back to the default, whichever
        // branch of loadValue handles the type.
        if (value == null) {
            android.provider.Settings.Global.putString(context.contentResolver, settings.key, null)
            return
        }
        val transformer = settings.transformer
        if (transformer != null) {
            android.provider.Settings.Global.putString(
                context.contentResolver, settings.key, transformer.toString(value)
            )
            return
        }
        // The branch is picked from the default's type, not the value's, so the value is cast to
        // that type; booleans are stored as 1 or 0.
        when (settings.defaultValue) {
            is String -> {
                android.provider.Settings.Global.putString(
                    context.contentResolver, settings.key, value as String
                )
            }
            is Int -> {
                android.provider.Settings.Global.putInt(
                    context.contentResolver, settings.key, value as Int
                )
            }
            is Boolean -> {
                android.provider.Settings.Global.putInt(
                    context.contentResolver, settings.key, if (value as Boolean) 1 else 0
                )
            }
            is Enum<*> -> {
                android.provider.Settings.Global.putString(
                    context.contentResolver, settings.key, (value as Enum<*>).name
                )
            }
            else -> {
                throw IllegalArgumentException("Unsupported type: $value for ${settings.key}")
            }
        }
    }

    private fun loadValue(): T {
        val default = settings.defaultValue
        val transformer = settings.transformer
        if (transformer != null) {
            val string = android.provider.Settings.Global.getString(context.contentResolver, settings.key)
            // A transformer takes priority over type dispatch, and a missing entry returns the
            // default without calling fromString.
            return if (string == null) default else transformer.fromString(string)
        }
        val value: Any = when (default) {
            is String -> {
                android.provider.Settings.Global.getString(context.contentResolver, settings.key)
                    ?: default
            }
            is Int -> {
                android.provider.Settings.Global.getInt(context.contentResolver, settings.key, default)
            }
            is Boolean -> {
                // Only a stored 1 reads as true, so a stored 2 gives false; a missing entry uses 1
                // or 0 taken from the default.
                android.provider.Settings.Global.getInt(
                    context.contentResolver, settings.key, if (default) 1 else 0
                ) == 1
            }
            is Enum<*> -> {
                val s = android.provider.Settings.Global.getString(context.contentResolver, settings.key)
                // A stored name that matches no constant of the default's enum class returns the
                // default instead of failing.
                if (s == null) default else default.javaClass.enumConstants.firstOrNull { it.name == s }
                    ?: default
            }
            else -> {
                throw IllegalArgumentException("Unsupported type: $default for ${settings.key}")
            }
        }
        // The cast is unchecked because the branch was chosen from the default's type, which is T.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun get(): T = flow.value

}
