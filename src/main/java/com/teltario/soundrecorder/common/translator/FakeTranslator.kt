/*
 * Simulates a translation service on the main thread, posting every result to a Handler after a
 * random delay. Binding marks the service ready, then reports success and the current available
 * languages to the listener. Background downloads move each language from the downloading set to
 * the available set after a few seconds, notifying the listener each time. Translations return the
 * input text wrapped in a marker string. Release clears the ready flag and drops the listener, so
 * later posted callbacks reach no one.
 */
package com.teltario.soundrecorder.common.translator

import android.os.Handler
import android.os.Looper
import com.teltario.soundrecorder.common.tools.TextResult
import kotlin.random.Random
import com.teltario.soundrecorder.common.translator.ITranslator.Listener

class FakeTranslator(downloadedLanguages: Set<String> = emptySet()) : ITranslator {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var isInitialized = false
    override val availableLanguages = downloadedLanguages.toMutableSet()

    /**
     * Seeds a new generator with the current time on each call and returns a value from 0 up to
     * max minus 1, so max must be positive.
     */
    private fun randomLong(max: Long): Long {
        return Random(System.currentTimeMillis()).nextLong(max)
    }

    override fun bindService() {
        if (isServiceBound()) return
        // Only the delayed task sets the ready flag, so isServiceBound stays false for up to 99 ms
        // after this call.
        handler.postDelayed({
            isInitialized = true
            listener?.onServiceConnectResult(true)
            listener?.onUpdateAvailableLanguages(availableLanguages)
        },
            randomLong(100L)
        )
    }

    override fun unbindService() {
        isInitialized = false
    }

    override fun isServiceBound(): Boolean {
        return isInitialized
    }

    override fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun downloadLanguagesInBackground(languages: List<String>) {
        // Skips languages already available or in progress, e.g. ["en","fr"] with {"en"} available
        // gives ["fr"].
        val notAvailableLanguages =
            languages.minus(availableLanguages).minus(downloadingLanguages)
        if (notAvailableLanguages.isEmpty()) return
        listener?.onUpdateDownloadingLanguages(notAvailableLanguages.toSet())
        downloadingLanguages.addAll(notAvailableLanguages)
        for (notDownloadedLanguage in notAvailableLanguages) {
            // Each language finishes on its own after 3000 to 3999 ms, so they can complete in any
            // order.
            handler.postDelayed({
                downloadingLanguages.remove(notDownloadedLanguage)
                availableLanguages.add(notDownloadedLanguage)
                listener?.onUpdateDownloadingLanguages(downloadingLanguages)
                listener?.onUpdateAvailableLanguages(availableLanguages)
            }, 3000 + randomLong(1000L))
        }
    }

    override fun translateAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit,
    ) {
        // Gives Success after under a second, e.g. "FAKE_TRANSLATION(en->fr){hi}".
        handler.postDelayed(
            { callback.invoke(TextResult.Success("FAKE_TRANSLATION($sourceLanguage->$targetLanguage){$text}")) },
            randomLong(1000L),
        )
    }

    override fun release() {
        isInitialized = false
        listener = null
    }

    override val downloadingLanguages = mutableSetOf<String>()
}
