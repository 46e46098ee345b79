package com.teltario.chatbotbackend

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Stand-in for the chatbot backend, another app that holds the language model: the host installs
 * it so that the app's bind to "com.teltario.chatbotbackend.service" reaches it. It hands out model
 * tokens, answers each summarize or translate request on its own thread, computed from the text it
 * gets (see [TextModels]), and reports [points] remaining points: 0 by default, so the account is
 * unpaid and the cloud paths are refused.
 */
class ChatbotBackendStandIn(var points: Int = 0) : IChatbotAidlInterface.Stub() {
    private val callbacks = ConcurrentHashMap<String, IResponseCallBack>()
    private val tokens = AtomicInteger()

    /** While set, summaries are worked out but held back until it is cleared (a slow model). */
    @Volatile
    var holdAnswers = false

    /** While set, a model is handed out only once it is cleared (a slow model load). */
    @Volatile
    var holdModels = false

    /** The texts the app sent, newest last. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    override fun getModel(sessionId: Long, packageName: String, modelName: String, callback: IResponseCallBack): Boolean {
        val token = "$modelName-${tokens.incrementAndGet()}"
        callbacks[token] = callback
        if (holdModels) {
            thread(name = "chatbot-model-$sessionId") {
                while (holdModels) Thread.sleep(10)
                callback.onGetModel(sessionId, token)
            }
        } else {
            callback.onGetModel(sessionId, token)
        }
        return true
    }

    override fun releaseModel(sessionId: Long, token: String): Boolean {
        callbacks.remove(token)?.onReleaseModel(sessionId, token) ?: return false
        return true
    }

    override fun summarizeText(sessionId: Long, token: String, text: String, maxWordCount: Int) =
        summarize(sessionId, token, text) { TextModels.shrink(text, maxWordCount) }

    override fun summarizeToItems(sessionId: Long, token: String, text: String, itemCount: Int, style: String) =
        summarize(sessionId, token, text) { TextModels.items(text, itemCount) }

    override fun segmentSummarize(sessionId: Long, token: String, text: String, mode: Int, locale: String, level: String) =
        summarize(sessionId, token, text) { TextModels.itemsBySize(text) }

    override fun summarizeItemsOfLocaleWithTimestamp(sessionId: Long, token: String, text: String, locale: String) =
        summarize(sessionId, token, text) { TextModels.timestampedItems(text) }

    override fun summarizeTitleOnly(sessionId: Long, token: String, text: String, style: String) =
        summarize(sessionId, token, text) { TextModels.title(text) }

    override fun translate(sessionId: Long, token: String, text: String, srcLang: String, destLang: String) =
        translated(sessionId, token, text, srcLang, destLang)

    override fun translateWithTimestamp(sessionId: Long, token: String, text: String, srcLang: String, destLang: String) =
        translated(sessionId, token, text, srcLang, destLang)

    /** [code, points]: code 0 is a successful lookup. */
    override fun getRemainingAsusPoints(): IntArray = intArrayOf(0, points)

    private fun summarize(sessionId: Long, token: String, text: String, compute: () -> String?): Boolean {
        val callback = callbacks[token] ?: return false
        requests += text
        thread(name = "chatbot-$sessionId") {
            callback.onSummarizeResult(sessionId, token, JSONObject().put("state", "start").toString())
            val result = compute()
            while (holdAnswers) Thread.sleep(10)
            if (result == null) {
                callback.onError(sessionId, token, ERROR_TEXT_TOO_SHORT)
            } else {
                val response = JSONObject().put("state", "finish")
                    .put("report_response", JSONObject().put("message", result))
                callback.onSummarizeResult(sessionId, token, response.toString())
            }
        }
        return true
    }

    private fun translated(sessionId: Long, token: String, text: String, src: String, dst: String): Boolean {
        val callback = callbacks[token] ?: return false
        requests += text
        thread(name = "chatbot-$sessionId") {
            callback.onTranslatedResult(sessionId, token, src, dst, TextModels.translate(text, dst))
        }
        return true
    }

    companion object {
        const val PACKAGE = "com.teltario.chatbotbackend"
        const val ACTION = "com.teltario.chatbotbackend.service"
        private const val ERROR_TEXT_TOO_SHORT = -12
    }
}
