/*
 * Reads and writes the VoIP recording switches. The main activation flag and the promotion
 * countdown live in global system settings, while the auto-record and notification flags go
 * through the app's own settings store. The key for the main flag is chosen once, from whether the
 * app runs in a private space. ChangeObserver subclasses watch that key and receive the freshly
 * read flag on their chosen handler; call release when they are no longer needed so the observer
 * is unregistered.
 */
package com.teltario.soundrecorder.voip.settings

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.settings.Settings as RecorderSettings

class VoipSettings {

    companion object {

        const val KEY_MAIN_PUBLIC: String = "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED"

        const val KEY_MAIN_PRIVATE: String = "${KEY_MAIN_PUBLIC}_PRIVATE"

        /**
         * Evaluated once, when the companion is initialized, so the key stays fixed for as long as
         * the class stays loaded.
         */
        private val KEY_MAIN: String = if (Utils.isRunInPrivateSpace(App.appContext)) {
            KEY_MAIN_PRIVATE
        } else {
            KEY_MAIN_PUBLIC
        }

        private const val KEY_PROMOTION_COUNT_DOWN = "ASUSSOUNDRECORDER_VOIP_PROMOTION_COUNT_DOWN"

        fun isActivated(): Boolean {
            // A missing setting reads as 0, so the feature counts as off until the value is
            // exactly 1.
            return Settings.Global.getInt(App.appContext.contentResolver, KEY_MAIN, 0) == 1
        }

        fun isAutoRecordActivated(): Boolean {
            return getSetting(App.appContext, RecorderSettings.VoipAutoRecord).get()
        }

        fun isNotificationActivated(): Boolean {
            return getSetting(App.appContext, RecorderSettings.VoipNotification).get()
        }

        /**
         * Reads as 1 when the key has never been written.
         */
        fun getPromotionCountDown(): Int {
            return Settings.Global.getInt(
                App.appContext.contentResolver,
                KEY_PROMOTION_COUNT_DOWN,
                1,
            )
        }

        fun setActivated(activate: Boolean) {
            // Reads the stored state first and skips the write when it already matches the
            // request.
            if (activate != (Settings.Global.getInt(App.appContext.contentResolver, KEY_MAIN, 0) == 1)) {
                Settings.Global.putInt(App.appContext.contentResolver, KEY_MAIN, if (activate) 1 else 0)
            }
        }

        fun setAutoRecordActivated(activate: Boolean) {
            getSetting(App.appContext, RecorderSettings.VoipAutoRecord).put(activate)
        }

        fun setNotificationActivated(activate: Boolean) {
            getSetting(App.appContext, RecorderSettings.VoipNotification).put(activate)
        }

        fun setPromotionCountDown(countDown: Int) {
            Settings.Global.putInt(
                App.appContext.contentResolver,
                KEY_PROMOTION_COUNT_DOWN,
                countDown,
            )
        }
    }

    abstract class ChangeObserver(private val context: Context, handler: Handler? = null) {

        private var observer: ContentObserver? = null

        /**
         * Without an explicit handler, callbacks go to the constructing thread's looper, or to the
         * main looper if that thread has none.
         */
        private var handler: Handler? = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())

        abstract fun onSettingsChanged(isActivated: Boolean)

        init {
            val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {

                // Ignores the uri and re-reads the flag through isActivated, so the subclass
                // always receives the current value.
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    this@ChangeObserver.handler?.post { onSettingsChanged(isActivated()) }
                }
            }

            context.contentResolver.registerContentObserver(
                android.provider.Settings.Global.getUriFor(KEY_MAIN),
                true,
                observer,
            )

            this.observer = observer
        }

        /**
         * Nulling the handler makes any later onChange post nothing, and a second release call
         * does nothing.
         */
        fun release() {
            observer?.let { context.contentResolver.unregisterContentObserver(it) }
            observer = null
            handler = null
        }
    }
}
