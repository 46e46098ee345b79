package com.teltario.semanticservice

import com.teltario.chatbotbackend.TextModels
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for the semantic service, another app that keeps the on-device translation models: the
 * host installs it so that the app's bind to "com.teltario.semanticservice.MLKIT_MANAGE_SERVICE"
 * reaches it. It lists its [downloaded] languages, "downloads" one on request (reporting the
 * download state, then the new model list), and answers each line it is asked to translate,
 * computed from that line (see [TextModels]); a line into a language it has not downloaded comes
 * back with an error code.
 */
class SemanticServiceStandIn(vararg downloaded: String) : IMLBinder.Stub() {
    val downloaded: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet(downloaded.toList()))
    private val downloading: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private val callbacks = CopyOnWriteArrayList<IMLCallback>()

    override fun registerCallback(callback: IMLCallback): Boolean = callbacks.add(callback)

    override fun unregisterCallback(callback: IMLCallback): Boolean = callbacks.remove(callback)

    override fun getDownloadedLanguages(): List<String> = synchronized(downloaded) { downloaded.toList() }

    override fun getSupportedLanguageList(): List<String> = listOf("en", "zh") + TextModels.glossaryLanguages

    override fun isSupportedLanguage(language: String): Boolean = language in getSupportedLanguageList()

    override fun isCurrentLanguageAvailable(): Boolean = true

    override fun isCtaInternetEnabled(): Boolean = true

    override fun setCtaInternetEnabled(enable: Boolean) {}

    override fun setConfidenceThreshold(threshold: Float) {}

    override fun downloadModel(language: String) {
        if (language in downloaded || !downloading.add(language)) return
        callbacks.forEach { it.onDownloadState(downloading.toList()) }
        thread(name = "semantic-download-$language") {
            downloaded += language
            downloading -= language
            callbacks.forEach {
                it.onDownloadState(downloading.toList())
                it.onAvailableModels(getDownloadedLanguages())
                it.onDownloadResult(0, language)
            }
        }
    }

    override fun removeModel(languageList: List<String>) {
        downloaded.removeAll(languageList.toSet())
        callbacks.forEach { it.onRemoveResult(0, languageList) }
    }

    override fun translate(requestId: Int, srcLang: String, destLang: String, text: String) {
        thread(name = "semantic-translate-$requestId") {
            val code = if (destLang in downloaded) 0 else RESULT_LANGUAGE_MODEL_NOT_EXIST
            val result = if (code == 0) TextModels.translate(text, destLang) else null
            callbacks.forEach { it.onTranslatedResult(requestId, code, srcLang, destLang, result) }
        }
    }

    override fun identifyLanguage(text: String) {}

    override fun translateEngText(destLanguage: String, text: String) {}

    override fun translateText(language: String, text: String) {}

    override fun translateUnknownText(text: String) {}

    companion object {
        const val PACKAGE = "com.teltario.semanticservice"
        const val ACTION = "com.teltario.semanticservice.MLKIT_MANAGE_SERVICE"
        private const val RESULT_LANGUAGE_MODEL_NOT_EXIST = -4
    }
}
