/*
 * Defines the translation backend contract: binding, language availability and downloads, and
 * asynchronous translation that returns a request id. Results arrive through Listener callbacks.
 * Binding and agreement-based downloads default to no-ops, and background downloads default to
 * allowed. The companion builds an Intent for an external language management screen, filtered by
 * the transcript languages setting.
 */
package com.teltario.soundrecorder.common.summarizer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

interface ITranslator {
    fun bindService() {
    }

    fun unbindService() {
    }

    fun isServiceBound(): Boolean

    /**
     * Read-only views; implementations may back them with mutable sets they change as downloads
     * finish.
     */
    val availableLanguages: Set<String>
    val downloadingLanguages: Set<String>

    fun setListener(listener: Listener?)

    /**
     * The default does nothing, so callers get no callbacks unless an implementation overrides it.
     */
    fun downloadLanguagesWithUserAgreement(activity: Activity, languages: List<String>) {}

    fun canDownloadInBackground(): Boolean {
        return true
    }

    fun downloadLanguagesInBackground(languages: List<String>)

    /** return requestId */
    fun translate(text: String, sourceLanguage: String, targetLanguage: String): Long

    fun release()

    /**
     * Every callback has an empty default, so listeners override only those they need.
     */
    interface Listener {
        fun onServiceConnectResult(isSuccess: Boolean) {
        }

        fun onServiceDisconnected() {
        }

        fun onUpdateAvailableLanguages(languages: Set<String>) {
        }

        fun onStartDownloadLanguage(language: String) {
        }

        fun onLanguageDownloadResult(language: String, isSuccess: Boolean) {
        }

        fun onTranslationResult(requestId: Long, isSuccess: Boolean, resultText: String) {
        }
    }

    companion object {

        /**
         * Negative values, distinct from ids counting up from 0 as FakeTranslator issues them.
         */
        const val REQUEST_ID_INVALID = -1
        const val REQUEST_ID_BUSY = -2

        const val RESULT_LANGUAGE_MODEL_NOT_EXIST = -4

        fun createSettingsPageIntent(context: Context): Intent {
            val intent = Intent()
            intent.action = "com.teltario.semanticservice.mlkitmanage.MANAGE_APP"
            intent.setComponent(
                ComponentName(
                    "com.teltario.semanticservice",
                    "com.teltario.semanticservice.mlkitmanage.MLKitManageActivity",
                )
            )
            // The setting must be a CharSequence or the cast throws. Example: "en, fr" becomes the
            // filter list [en, fr], while a blank value adds no filter extra. A trailing comma
            // adds an empty entry.
            val language = getSetting(context, Settings.TranscriptLanguages).get() as CharSequence
            val languageList = if (language.isBlank()) null else language.toString()
            val languages = languageList?.split(",")?.map { it.trim() }
            if (languages != null) {
                intent.putStringArrayListExtra("language_list_filter", ArrayList(languages))
            }
            return intent
        }
    }
}
