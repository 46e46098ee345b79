/*
 * Adapts a remote chatbot service to the summarizer interface. bindService binds to the service as
 * user 0, and the connection keeps the returned proxy. initializeModel asks the service for a
 * model and suspends until a callback fills in the model token. Each summarize call then sends the
 * text under a new session id and returns that id, so callers can match the asynchronous results.
 * Results, progress and errors all arrive on one callback stub, which turns the JSON and error
 * codes into listener calls. The proxy and the token are shared state: reset clears both, and a
 * lost connection clears them and rebinds.
 */
package com.teltario.soundrecorder.common.summarizer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.teltario.chatbotbackend.IChatbotAidlInterface
import com.teltario.chatbotbackend.IResponseCallBack
import com.teltario.soundrecorder.common.model_downloader.AiHubDownloader
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * With the default online model, no downloader is started or stopped, and the model always counts
 * as downloaded.
 */
class ChatBotSummarizer(
    private val context: Context,
    private val modelName: String = "online-GPT",
    override val downloader: IDownloader = AiHubDownloader(context, "ai_llm"),
) : ISummarizer {
    private var listener: ISummarizer.Listener? = null
    internal var chatBotService: IChatbotAidlInterface? = null
    /**
     * Holds either one of the two sentinel constants or the real token. It moves from
     * not-initialized to initializing to a real token, and drops back to not-initialized on
     * release, on some errors, or on reset.
     */
    internal var modelToken = TOKEN_NOT_INITIALIZED

    /**
     * This is the only callback handed to the service, through getModel. Results for every session
     * arrive here, and each sessionId is passed to the listener unchanged.
     */
    private val responseCallBack = object : IResponseCallBack.Stub() {
        override fun onGetModel(sessionId: Long, token: String) {
            AsusLog.d(TAG, "onGetModel sessionId:$sessionId token: $token")
            // Replacing TOKEN_INITIALIZING ends the polling loop in initLLMModel, which then
            // returns true.
            modelToken = token
        }

        override fun onInjectMeta(sessionId: Long, token: String, response: String) {
            AsusLog.d(TAG, "onInjectMeta sessionId:$sessionId token: $token response:$response")
        }

        override fun onGenerate(sessionId: Long, token: String, response: String) {
            AsusLog.d(TAG, "onGenerate sessionId:$sessionId token: $token response:$response")
        }

        override fun onTranslatedResult(
            sessionId: Long,
            token: String?,
            srcLang: String?,
            destLang: String?,
            text: String?
        ) {
            // Do nothing.
        }

        override fun onSummarizeResult(sessionId: Long, token: String, response: String?) {
            AsusLog.d(TAG, "onSummarizeResult sessionId:$sessionId, token: $token, response: $response")
            try {
                // A null response throws here. Like malformed JSON or a missing key, it falls into
                // the catch and is reported as ERROR_UNKNOWN.
                val jsonObj = JSONObject(response!!)
                val state = jsonObj.getString("state")
                if (state.equals("finish", ignoreCase = true)) {
                    // Only "finish" carries the summary, read from report_response.message. States
                    // other than finish and start are ignored.
                    val content = jsonObj.getJSONObject("report_response").getString("message")
                    listener?.onSummarizeResult(sessionId, ISummarizer.ResultCode.NONE, content)
                } else if (state.equals("start", ignoreCase = true)) {
                    // Indicate the start of summarizing
                    listener?.onUpdateSummarizeProgress(sessionId, Progress(0, 0))
                }
            } catch (ex: Exception) {
                listener?.onSummarizeResult(sessionId, ISummarizer.ResultCode.ERROR_UNKNOWN, "JsonObj parsing failed")
            }
        }

        override fun onSummarizeProgressUpdate(
            sessionId: Long,
            token: String?,
            estimatedDuration: Long,
            estimatedRounds: Int,
            currentRound: Int
        ) {
            AsusLog.d(
                TAG,
                "onSummarizeProgressUpdate sessionId:$sessionId token: $token" +
                    ", estimatedDuration: $estimatedDuration" +
                    ", estimatedRounds: $estimatedRounds" +
                    ", currentRound: $currentRound"
            )
            // The per-round time uses integer division and is then multiplied by 1000. For
            // example, duration 12 with 4 rounds gives 3000, so round 2 reports Progress(6000,
            // 12000). Duration 10 with 4 rounds truncates to 2000 per round.
            val estimatedRoundTime = (estimatedDuration / estimatedRounds).toInt() * 1000
            val progress = Progress(currentRound * estimatedRoundTime, estimatedRounds * estimatedRoundTime)
            listener?.onUpdateSummarizeProgress(sessionId, progress)
        }

        override fun onSegmentSummarizeUpdate(sessionId: Long, token: String?, currentRound: Int, response: String?) {
            AsusLog.d(
                TAG,
                "onSegmentSummarizeUpdate sessionId:$sessionId token: $token" +
                    " currentRound: $currentRound response: $response"
            )
            // Do nothing.
        }

        override fun onSessionStateUpdate(sessionId: Long, token: String?, state: Int) {
            AsusLog.d(TAG, "onSessionStateUpdate sessionId:$sessionId token: $token state: $state")
            // Do nothing.
        }

        override fun onReleaseModel(sessionId: Long, token: String) {
            AsusLog.d(TAG, "onReleaseModel sessionId:$sessionId token: $token")
            modelToken = TOKEN_NOT_INITIALIZED
        }

        override fun onCancel(sessionId: Long, token: String?) {
            AsusLog.d(TAG, "onCancel sessionId:$sessionId token: $token")
            // Do nothing.
        }

        override fun onError(sessionId: Long, token: String, errCode: Int) {
            AsusLog.d(TAG, "onError sessionId:$sessionId token: $token errCode: $errCode")
            // Looks the error up by its numeric code, and any code the enum does not know becomes
            // ERROR_UNKNOWN.
            val code = ISummarizer.ResultCode.entries.firstOrNull { it.code == errCode }
                ?: ISummarizer.ResultCode.ERROR_UNKNOWN
            // A missing model only resets the token, with no listener call, so a pending
            // initLLMModel returns false. For other errors, a pending initialization is also ended
            // before the error is reported.
            if (code == ISummarizer.ResultCode.ERROR_MODEL_NOT_EXIST) {
                modelToken = TOKEN_NOT_INITIALIZED
            } else {
                if (modelToken == TOKEN_INITIALIZING) modelToken = TOKEN_NOT_INITIALIZED
                listener?.onSummarizeResult(sessionId, code, code.message())
            }
        }
    }

    private val chatBotConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AsusLog.d(TAG, "onServiceConnected")
            // After this, isServiceBound is true, but requests are still rejected until
            // initializeModel gets a token.
            chatBotService = IChatbotAidlInterface.Stub.asInterface(service)
            listener?.onServiceConnectResult(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.e(TAG, "onServiceDisconnected")
            // State is cleared before the listener is told, so the listener sees an unbound
            // summarizer. Rebinding then starts a new connect cycle.
            reset()
            listener?.onServiceDisconnected()
            AsusLog.d(TAG, "rebind service")
            bindService()
        }
    }

    override fun bindService() {
        AsusLog.d(TAG, "bindService()")
        // Only local models need the downloader; unbindService mirrors this check.
        if (modelName != MODEL_ONLINE_LLAMA) {
            downloader.initDownloader()
        }

        try {
            val intent = Intent().apply {
                action = CHATBOT_ACTION
                `package` = CHATBOT_PACKAGE
            }
            // A null handle throws here, and the catch below reports it as a failed connection.
            val userHandle = Utils.getUserHandleById(context, 0)!!
            // A false return means no connection will follow. Success is reported later, from
            // onServiceConnected.
            if (!context.bindServiceAsUser(
                intent,
                chatBotConnection,
                Context.BIND_AUTO_CREATE,
                userHandle
            )) {
                AsusLog.e(TAG, "bindService failed")
                listener?.onServiceConnectResult(false)
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindService failed, e: $e")
            listener?.onServiceConnectResult(false)
        }
    }

    override fun unbindService() {
        AsusLog.d(TAG, "unbindService()")
        // Clearing the proxy and token first makes any later request return -1.
        reset()
        if (modelName != MODEL_ONLINE_LLAMA) {
            downloader.deinitDownloader()
        }
        Utils.tryUnbindService(context, chatBotConnection)
    }

    override fun isServiceBound(): Boolean {
        return chatBotService != null
    }

    override fun isModelDownloaded(): Boolean {
        // The online model has no local files, so it counts as downloaded without asking the
        // downloader.
        return modelName == MODEL_ONLINE_LLAMA || super.isModelDownloaded()
    }

    override fun setListener(listener: ISummarizer.Listener?) {
        this@ChatBotSummarizer.listener = listener
    }

    override suspend fun initializeModel(): Boolean {
        return initLLMModel(modelName)
    }

    override fun releaseModel() {
        AsusLog.d(TAG, "releaseModel()")
        // Without a bound service there is nothing to release, and the token is left unchanged.
        if (chatBotService == null) return

        try {
            val sessionId = createSessionId()
            if (chatBotService?.releaseModel(sessionId, modelToken) != true) {
                AsusLog.w(TAG, "call releaseModel failed.")
            }
            // DO NOT set modelToken to NOT_INITIALIZED here, as we have to wait for the callback.
        } catch (e: RemoteException) {
            AsusLog.w(TAG, "releaseModel failed", e)
        }
    }

    override fun summarizeToItems(text: String, itemCount: Int): Long {
        return sendReqToChatBot { sessionId ->
            AsusLog.d(TAG, "summarizeToItems [$sessionId] --> " +
                "items = $itemCount, text = [${Utils.abbr(text)}]")
            // Each request lambda returns true only when the service accepts the call. A false or
            // null result makes sendReqToChatBot return -3.
            chatBotService?.summarizeToItems(sessionId, modelToken, text, itemCount, "default") == true
        }
    }

    override fun summarizeToItemsBySegments(text: String, locale: String): Long {
        return sendReqToChatBot { sessionId ->
            AsusLog.d(TAG, "summarizeToItemsBySegments [$sessionId] --> " +
                "[${Utils.abbr(text)}], locale = $locale")
            chatBotService?.segmentSummarize(sessionId, modelToken, text, 0, locale, "Low") == true
        }
    }

    override fun summarizeWithTimeStampInBatch(text: String, locale: String): Long {
        return sendReqToChatBot { sessionId ->
            AsusLog.d(TAG, "summarizeWithTimeStamp [$sessionId] --> " +
                "[${Utils.abbr(text)}], locale = $locale")
            chatBotService?.summarizeItemsOfLocaleWithTimestamp(sessionId, modelToken, text, locale) == true
        }
    }

    override fun summarizeAsTitle(text: String): Long {
        return sendReqToChatBot { sessionId ->
            AsusLog.d(TAG, "summarizeAsTitle [$sessionId] --> $text")
            chatBotService?.summarizeTitleOnly(sessionId, modelToken, text, "default") == true
        }
    }

    override fun shrinkText(text: String, maxWordCount: Int): Long {
        return sendReqToChatBot { sessionId ->
            AsusLog.d(TAG, "shrinkText [$sessionId] --> [${Utils.abbr(text)}], length = ${text.length}")
            chatBotService?.summarizeText(sessionId, modelToken, text, maxWordCount) == true
        }
    }

    /**
     * Values are in milliseconds, per the constants. An unknown model name gets 1.
     */
    override fun processingTime(): Int {
        return when (modelName) {
            MODEL_LOCAL_GAI -> GAI_PROCESSING_TIME
            MODEL_LOCAL_LLAMA -> LLAMA_PROCESSING_TIME
            MODEL_ONLINE_LLAMA -> CHATBOT_PROCESSING_TIME
            else -> 1
        }
    }

    private suspend fun initLLMModel(initModelName: String): Boolean {
        if (chatBotService == null) {
            return false
        }
        // A real token means the model is already initialized, and the service is not asked again.
        // A caller that finds TOKEN_INITIALIZING skips getModel and only waits, so overlapping
        // calls share one request.
        if (modelToken != TOKEN_NOT_INITIALIZED && modelToken != TOKEN_INITIALIZING) {
            AsusLog.d(TAG, "model is already initialized")
            return true
        }

        AsusLog.d(TAG, "init model: $initModelName")
        try {
            // try to init model
            if (modelToken != TOKEN_INITIALIZING) {
                modelToken = TOKEN_INITIALIZING
                val sessionId = createSessionId()
                // Inside a private space, the package name sent to the service gets a "_private"
                // suffix.
                val packageName = if (Utils.isRunInPrivateSpace(context)) {
                    context.packageName + "_private"
                } else {
                    context.packageName
                }
                if (chatBotService?.getModel(sessionId, packageName, initModelName, responseCallBack) == true) {
                    AsusLog.i(TAG, "getModel() success, model name = $initModelName")
                } else {
                    // When the service refuses, no callback will arrive, so the token is reverted
                    // here. Otherwise the loop below would never end.
                    modelToken = TOKEN_NOT_INITIALIZED
                    AsusLog.w(TAG, "getModel() failed, model name = $initModelName")
                }
            }
        } catch (e: RemoteException) {
            AsusLog.w(TAG, "initModel failed", e)
            modelToken = TOKEN_NOT_INITIALIZED
        }

        // Lastly, wait for the initialization to complete.
        while (modelToken == TOKEN_INITIALIZING) delay(10)
        // True only when a real token arrived. A refusal, a RemoteException or a reverting
        // callback all give false.
        return modelToken != TOKEN_NOT_INITIALIZED
    }

    // Returns the session id, -1 if the model or service is not ready, -3 if the request failed
    private fun sendReqToChatBot(action: (Long) -> Boolean): Long {
        // Requests made while the model is still initializing are rejected, not queued.
        if (chatBotService == null || modelToken == TOKEN_NOT_INITIALIZED || modelToken == TOKEN_INITIALIZING) {
            AsusLog.w(TAG, "sendReqToChatBot(): model is not initialized or service is not bound")
            return -1L
        }
        // The id is created before the call so the lambda can log it and send it, and it is the
        // value returned on success.
        val sessionId = createSessionId()
        val success = try {
            action(sessionId)
        } catch (e: Exception) {
            AsusLog.w(TAG, "sendReqToChatBot(): failed", e)
            // A thrown exception and a false result give the same -3.
            return -3L
        }
        if (!success) {
            return -3L
        }
        return sessionId
    }

    /**
     * Touches only the proxy and the token; the listener and the downloader keep their state.
     */
    private fun reset() {
        chatBotService = null
        modelToken = TOKEN_NOT_INITIALIZED
    }

    override fun toString(): String {
        return "ChatBotSummarizer($modelName)"
    }

    companion object {
        private const val TAG = "ChatBotSummarizer"

        /**
         * The same values are returned by processingTime.
         */
        private const val LLAMA_PROCESSING_TIME = 30 * 1000 // 30s
        private const val GAI_PROCESSING_TIME = 10 * 1000 // 10s
        private const val CHATBOT_PROCESSING_TIME = 3 * 1000 // 3s

        const val MODEL_LOCAL_LLAMA = "local-LLAMA"
        const val MODEL_ONLINE_LLAMA = "online-GPT"
        const val MODEL_LOCAL_GAI = "local-GAI"

        private const val TOKEN_NOT_INITIALIZED = "ToKeNnOtInItIaLiZeD"
        private const val TOKEN_INITIALIZING = "ToKeNiNiTiAlIzInG"

        private const val CHATBOT_PACKAGE = "com.teltario.chatbotbackend"
        private const val CHATBOT_ACTION = "com.teltario.chatbotbackend.service"

        // Ensure the session IDs are always increasing
        private var lastSession = System.currentTimeMillis()

        /**
         * Lives in the companion object, so all instances share one sequence. For example, with
         * lastSession at 1000 and the clock reading 1000 on two calls, the ids are 1001 and then
         * 1002. Once the clock passes lastSession, the id follows the clock again.
         */
        private fun createSessionId(): Long {
            val newSession = System.currentTimeMillis()
            lastSession = if (newSession > lastSession) newSession else lastSession + 1
            return lastSession
        }
    }
}
