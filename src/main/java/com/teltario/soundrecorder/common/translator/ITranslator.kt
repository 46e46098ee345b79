package com.teltario.soundrecorder.common.translator

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.LanguageCode
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Interface for translation service.
 */
interface ITranslator {
    /**
     * Listener for the events from the service
     */
    interface Listener {
        fun onUpdateDownloadingLanguages(languages: Set<String>) {}
        fun onUpdateAvailableLanguages(languages: Set<String>) {}

        /**
         * Called when the connection of the service is finished.
         *
         * @param isSuccess indicates if the connection is successful
         */
        fun onServiceConnectResult(isSuccess: Boolean) {}

        /**
         * Called when the service is disconnected.
         */
        fun onServiceDisconnected() {}
    }

    fun setListener(listener: Listener?)

    /**
     * Bind the service
     */
    fun bindService() {}

    /**
     * Unbind the service
     */
    fun unbindService() {}

    /**
     * Get the status of the service
     */
    fun isServiceBound(): Boolean

    /**
     * Initialize the translation model for the offline translation service.
     * Subclass can implement it in another way.
     */
    suspend fun initializeModel(): Boolean {
        // By default this reports success without doing any work.
        return true
    }

    fun downloadLanguagesInBackground(languages: List<String>)

    fun downloadLanguagesWithUserAgreement(context: Context, languages: List<String>) {}

    fun canDownloadInBackground(): Boolean {
        return true
    }

    /**
     * Translate a string.
     */
    suspend fun translate(text: String, sourceLanguage: String, targetLanguage: String): TextResult {
        // The coroutine resumes only when translateAsync invokes its callback. It hangs if the
        // callback never runs, and throws if the callback runs twice.
        return suspendCoroutine { cont ->
            translateAsync(text, sourceLanguage, targetLanguage) { cont.resume(it) }
        }
    }

    fun translateAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit
    )

    /**
     * Translate a string and return segmented translation units with timestamps.
     */
    suspend fun translateWithTimeStampInBatch(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TextResult {
        // The default async method throws UnsupportedOperationException, so this fails unless an
        // implementation overrides it.
        return suspendCoroutine { cont ->
            translateWithTimeStampInBatchAsync(text, sourceLanguage, targetLanguage) {
                cont.resume(it)
            }
        }
    }

    fun translateWithTimeStampInBatchAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit
    ) {
        // The exception is thrown inside suspendCoroutine, so it reaches the caller of
        // translateWithTimeStampInBatch.
        throw UnsupportedOperationException()
    }

    fun releaseModel() {
    }

    /**
     * An implementation may expose a live mutable set, so callers that keep the set should copy
     * it.
     */
    val availableLanguages: Set<String>

    val downloadingLanguages: Set<String>

    fun release()

    companion object {
        const val REQUEST_ID_INVALID = -1
        const val REQUEST_ID_BUSY = -2
        const val RESULT_LANGUAGE_MODEL_NOT_EXIST = -4

        // This is an explicit intent to another package. Starting it throws
        // ActivityNotFoundException if that activity is not installed.
        fun createSettingsPageIntent(context: Context): Intent {
            val intent = Intent()
            intent.action = "com.teltario.semanticservice.mlkitmanage.MANAGE_APP"
            intent.setComponent(
                ComponentName(
                    "com.teltario.semanticservice",
                    "com.teltario.semanticservice.mlkitmanage.MLKitManageActivity"
                )
            )
            // The filter holds every LanguageCode code, in enum declaration order.
            val languages = LanguageCode.entries.map { it.code }
            intent.putStringArrayListExtra(
                "language_list_filter",
                ArrayList(languages)
            )
            return intent
        }
    }
}
