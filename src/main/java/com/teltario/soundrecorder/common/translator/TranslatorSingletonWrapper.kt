/*
 * Shares one ITranslator per backend among several users by counting them with string tags. The
 * model is initialized for the first tag and released when the last tag leaves.
 * initializeModel(tag) runs under a coroutine Mutex, so callers that arrive during the first
 * initialization suspend until it finishes and then find the tag set non-empty. Every other
 * ITranslator member passes straight through to the wrapped translator. The companion builds, on
 * first request, one wrapper around MlKitTranslator and one around ChatBotTranslator.
 */
package com.teltario.soundrecorder.common.translator

import android.content.Context
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections

class TranslatorSingletonWrapper private constructor(private val translator: ITranslator) :
    ITranslator {
    //TODO: How to ensure that every wrapper is released?
    private val refSet: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // Callers wait here while the first one initializes.
    private val initLock = Mutex()

    /**
     * Returns true without touching the translator when any tag is already registered. Example:
     * with "A" then "B", only "A" starts the model, and the model is freed only after both are
     * released.
     */
    suspend fun initializeModel(tag: String): Boolean = initLock.withLock {
        // Must be read before the add, because after it the set is never empty.
        val needInit = refSet.isEmpty()
        refSet.add(tag)

        if (needInit) {
            AsusLog.i(TAG, "initializeModel(): $translator")
            // A failed start takes its tag back out, so the next caller tries again.
            translator.initializeModel().also { if (!it) refSet.remove(tag) }
        } else {
            true
        }
    }

    /**
     * Frees the wrapped model only when removing this tag leaves the set empty. An unknown tag on
     * an already empty set still reaches translator.releaseModel().
     */
    fun releaseModel(tag: String) {
        refSet.remove(tag)

        if (refSet.isEmpty()) {
            AsusLog.i(TAG, "releaseModel(): $translator")
            return translator.releaseModel()
        }
    }

    /**
     * The untagged pair is inert: this one reports failure and starts nothing, and the
     * releaseModel below does nothing, so the model's lifetime follows the tagged calls only.
     */
    @Deprecated("Use initializeModel(tag: String) instead.", ReplaceWith("false"))
    override suspend fun initializeModel(): Boolean {
        return false
    }

    @Deprecated("Use releaseModel(tag: String) instead.")
    override fun releaseModel() {}

    /**
     * From here on every member forwards to the wrapped translator with no tag bookkeeping.
     */
    override fun bindService() {
        translator.bindService()
    }

    override fun canDownloadInBackground(): Boolean {
        return translator.canDownloadInBackground()
    }

    override fun downloadLanguagesInBackground(languages: List<String>) {
        translator.downloadLanguagesInBackground(languages)
    }

    override fun downloadLanguagesWithUserAgreement(context: Context, languages: List<String>) {
        translator.downloadLanguagesWithUserAgreement(context, languages)
    }

    override val availableLanguages: Set<String>
        get() = translator.availableLanguages

    override val downloadingLanguages: Set<String>
        get() = translator.downloadingLanguages

    override fun isServiceBound(): Boolean {
        return translator.isServiceBound()
    }

    /**
     * Forwards directly, whatever tags are still registered.
     */
    override fun release() {
        return translator.release()
    }

    override fun setListener(listener: ITranslator.Listener?) {
        translator.setListener(listener)
    }

    override suspend fun translate(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TextResult {
        return translator.translate(text, sourceLanguage, targetLanguage)
    }

    override fun translateAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit
    ) {
        return translator.translateAsync(text, sourceLanguage, targetLanguage, callback)
    }

    override suspend fun translateWithTimeStampInBatch(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TextResult {
        return translator.translateWithTimeStampInBatch(text, sourceLanguage, targetLanguage)
    }

    override fun translateWithTimeStampInBatchAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit
    ) {
        return translator.translateWithTimeStampInBatchAsync(text, sourceLanguage, targetLanguage, callback)
    }

    override fun unbindService() {
        translator.unbindService()
    }

    companion object {
        private const val TAG = "TranslatorSingletonWrapper"
        private var mlkitInstance: TranslatorSingletonWrapper? = null
        private var chatbotInstance: TranslatorSingletonWrapper? = null
        val mlKitInstance: TranslatorSingletonWrapper
            get() {
                // The null check is repeated inside synchronized(this), so a thread that waited on
                // the lock reuses the wrapper the first thread built.
                if (mlkitInstance == null) {
                    synchronized(this) {
                        if (mlkitInstance == null) {
                            mlkitInstance =
                                TranslatorSingletonWrapper(MlKitTranslator(App.appContext))
                        }
                    }
                }
                return mlkitInstance!!
            }
        /**
         * Java callers see this getter as getChatbotInstance.
         */
        @get:JvmName("getChatbotInstance")
        val chatBotInstance: TranslatorSingletonWrapper
            get() {
                if (chatbotInstance == null) {
                    synchronized(this) {
                        if (chatbotInstance == null) {
                            chatbotInstance =
                                TranslatorSingletonWrapper(ChatBotTranslator(App.appContext))
                        }
                    }
                }
                return chatbotInstance!!
            }
    }
}
