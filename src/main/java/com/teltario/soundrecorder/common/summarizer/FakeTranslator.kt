/*
 * Simulates a translation service in memory, delivering every callback later on the main thread
 * through a Handler. Constructor languages count as downloaded. Other requested languages sit in
 * downloadingLanguages until a delayed task moves them to availableLanguages. translate returns an
 * increasing request id and later reports a text that wraps its arguments. Callbacks reach
 * whatever listener is set when each task runs, so release stops them by clearing it.
 */
package com.teltario.soundrecorder.common.summarizer

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

class FakeTranslator(downloadedLanguages: Set<String> = emptySet()) : ITranslator {
    /**
     * Copied into a mutable set so simulated downloads can add to it.
     */
    override val availableLanguages: MutableSet<String> = downloadedLanguages.toMutableSet()
    override val downloadingLanguages = mutableSetOf<String>()
    private var isInitialized = false
        get() {
            return field
        }
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var requestId = 0L
    internal var listener: ITranslator.Listener? = null

    override fun bindService() {
        if (isServiceBound()) {
            return
        }
        // The bound flag flips only when this task runs, under 100 ms later, so isServiceBound
        // stays false until the connect callback.
        handler.postDelayed({
                                isInitialized = true
                                listener?.onServiceConnectResult(true)
                                listener?.onUpdateAvailableLanguages(availableLanguages)
                            },
            100L.randomLong()
        )
    }

    override fun unbindService() {
        isInitialized = false
    }

    override fun isServiceBound(): Boolean {
        return isInitialized
    }

    override fun setListener(listener: ITranslator.Listener?) {
        this.listener = listener
    }

    override fun downloadLanguagesInBackground(languages: List<String>) {
        // Languages already available are reported successful at once, synchronously.
        val downloaded = languages
            .filter { availableLanguages.contains(it) }
        // List minus set removes every occurrence, so duplicates of available languages vanish.
        val notDownloaded = languages - downloaded.toSet()

        downloaded.forEach {
            listener?.onLanguageDownloadResult(it, true)
        }
        if (notDownloaded.isEmpty()) return

        // Each missing language is tracked here until its delayed task moves it to
        // availableLanguages.
        downloadingLanguages.addAll(notDownloaded)
        notDownloaded.forEach {
            val notDownloadedLanguage = it
            handler.post { listener?.onStartDownloadLanguage(notDownloadedLanguage) }
            // randomLong(1000) yields 0 to 999, so each download takes 1000 to 1999 ms.
            val duration = 1000 + 1000L.randomLong()
            @Suppress("LocalVariableName")
            handler.postDelayed(object : Runnable {
                override fun run() {
                    downloadingLanguages.remove(notDownloadedLanguage)
                    availableLanguages.add(notDownloadedLanguage)
                    listener?.onLanguageDownloadResult(notDownloadedLanguage, true)
                }
            }, duration)
        }
    }

    override fun translate(text: String, sourceLanguage: String, targetLanguage: String): Long {
        // Post-increment: the first call returns 0, the next 1.
        val requestId = this.requestId++
        @Suppress("LocalVariableName")
        handler.postDelayed(object : Runnable {
                                override fun run() {
                                    // The text is built from the arguments; nothing is translated.
                                    val result = "FAKE_TRANSLATION($sourceLanguage->$targetLanguage){$text}"
                                    listener?.onTranslationResult(requestId, true, result)
                                }
                            },
            1000L.randomLong()
        )
        return requestId
    }

    /**
     * Tasks already posted still run, but with a null listener they report nothing.
     */
    override fun release() {
        isInitialized = false
        listener = null
    }
}

private fun Long.randomLong(): Long {
    // Returns a value from 0 up to but not including the receiver; nextLong throws for a receiver
    // of 0 or less.
    return Random(System.currentTimeMillis()).nextLong(this)
}
