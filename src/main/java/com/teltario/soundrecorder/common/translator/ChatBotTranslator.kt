/*
 * Sends translation requests to a separate chatbot backend over a bound AIDL service and returns
 * each result to a per-request Kotlin callback on the main thread. The caller binds first, then
 * initializeModel asks the service for a model and suspends until the response callback stores a
 * token. Each translate call takes a fresh session id, registers its callback under that id and
 * sends the request with the token. The first of a result, an error or the timeout removes the
 * callback from the map and invokes it. A disconnect clears the service and token and binds again.
 */
package com.teltario.soundrecorder.common.translator

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import com.teltario.chatbotbackend.IChatbotAidlInterface
import com.teltario.chatbotbackend.IResponseCallBack
import com.teltario.soundrecorder.common.summarizer.ISummarizer
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.Utils
import kotlinx.coroutines.delay

/**
 * modelName selects the model that initializeModel requests and the value that processingTime
 * returns.
 */
class ChatBotTranslator(private val context: Context, private val modelName: String = MODEL_ONLINE_LLAMA) : ITranslator {
    companion object {
        private const val TAG = "ChatBotTranslator"
        const val MODEL_ONLINE_LLAMA = "online-GPT"
        const val MODEL_LOCAL_LLAMA = "local-LLAMA"
        const val MODEL_LOCAL_GAI = "local-GAI"
        /**
         * These two sentinels mark no model and a getModel request in flight; any other string in
         * modelToken counts as a usable token.
         */
        private const val TOKEN_NOT_INITIALIZED = "ToKeNnOtInItIaLiZeD"
        private const val TOKEN_INITIALIZING = "ToKeNiNiTiAlIzInG"

        /**
         * Milliseconds a request may wait before its still-registered callback is failed with
         * "Timeout".
         */
        const val RESULT_TIMEOUT_THRESHOLD = 60000L

        private const val CHATBOT_PACKAGE = "com.teltario.chatbotbackend"
        private const val CHATBOT_ACTION = "com.teltario.chatbotbackend.service"

        /**
         * This lives in the companion, so session ids stay unique across all instances; if the
         * clock reads 5000 while lastSession is already 5000, the next id is 5001.
         */
        private var lastSession: Long = System.currentTimeMillis()

        // Time based id that is always greater than the previous one
        private fun createSessionId(): Long =
            System.currentTimeMillis().let { if (it <= lastSession) lastSession + 1 else it }
                .also { lastSession = it }
    }

    internal var chatBotService: IChatbotAidlInterface? = null

    /**
     * Callbacks are posted here so callers get TextResult on the main thread, not on the thread
     * that delivered the binder callback.
     */
    private val mainHandler: Handler = Handler(context.mainLooper)

    private var listener: ITranslator.Listener? = null

    override fun isServiceBound(): Boolean = chatBotService != null

    override fun setListener(listener: ITranslator.Listener?) {
        this@ChatBotTranslator.listener = listener
    }

    /**
     * Every LanguageCode entry is reported as available; nothing is downloaded, so
     * downloadingLanguages is empty and downloadLanguagesInBackground does nothing.
     */
    override val availableLanguages: Set<String>
        get() = LanguageCode.entries.map { it.code }.toMutableSet()

    override val downloadingLanguages: Set<String>
        get() = mutableSetOf()

    override fun downloadLanguagesInBackground(languages: List<String>) {

    }

    internal var modelToken: String = TOKEN_NOT_INITIALIZED

    override suspend fun initializeModel(): Boolean = initLLMModel(modelName)

    /**
     * The token is sent under a new session id and onReleaseModel later clears it; a false return
     * or RemoteException is only logged.
     */
    override fun releaseModel() {
        AsusLog.d(TAG, "releaseModel()")
        if (null == chatBotService) return
        try {
            val sessionId: Long = createSessionId()
            if (chatBotService?.releaseModel(sessionId, modelToken) != true) {
                AsusLog.w(TAG, "call releaseModel failed.")
            }
        } catch (re: RemoteException) {
            AsusLog.w(TAG, "releaseModel failed", re)
        }
    }

    /**
     * Returns false at once when no service is bound and true at once when a real token exists.
     * Only a caller that finds no model sends getModel; a caller that finds the in-flight sentinel
     * just waits.
     */
    private suspend fun initLLMModel(initModelName: String): Boolean {
        if (null == chatBotService) return false
        if (modelToken != TOKEN_NOT_INITIALIZED && modelToken != TOKEN_INITIALIZING) {
            AsusLog.d(TAG, "model is already initialized")
            return true
        }
        AsusLog.d(TAG, "init model: $initModelName")
        try {
            if (modelToken != TOKEN_INITIALIZING) {
                modelToken = TOKEN_INITIALIZING
                val sessionId: Long = createSessionId()
                // A true return only means the request was accepted, because the token arrives
                // later through onGetModel; a rejection restores the not-initialized sentinel so
                // the wait below ends.
                if (chatBotService?.getModel(sessionId, "${context.packageName}_translator", initModelName, responseCallBack) == true) {
                    AsusLog.i(TAG, "getModel() success, model name = $initModelName")
                } else {
                    AsusLog.w(TAG, "getModel() failed, model name = $initModelName")
                    modelToken = TOKEN_NOT_INITIALIZED
                }
            }
        } catch (re: RemoteException) {
            AsusLog.w(TAG, "initModel failed", re)
            modelToken = TOKEN_NOT_INITIALIZED
        }

        // Polls every 10 ms until onGetModel stores a token or onError, onReleaseModel or reset
        // clears it; with no callback at all it keeps waiting.
        while (modelToken == TOKEN_INITIALIZING) {
            delay(10)
        }
        return modelToken != TOKEN_NOT_INITIALIZED
    }

    override fun bindService() {
        AsusLog.d(TAG, "bindService()")
        try {
            val intent = Intent().apply {
                action = CHATBOT_ACTION
                `package` = CHATBOT_PACKAGE
            }
            // The result arrives through chatBotConnection; only a thrown exception reports
            // failure to the listener here.
            context.bindService(intent, chatBotConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindService failed, e: $e")
            listener?.onServiceConnectResult(false)
        }
    }

    override fun unbindService() {
        AsusLog.d(TAG, "unbindService()")
        // reset runs before unbinding, so later requests fail fast instead of using a stale binder
        // or token.
        reset()
        Utils.tryUnbindService(context, chatBotConnection)
    }


    private val chatBotConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AsusLog.d(TAG, "onServiceConnected")
            // The model is not requested here, so initializeModel must still run before any
            // translation.
            chatBotService = IChatbotAidlInterface.Stub.asInterface(service)
            listener?.onServiceConnectResult(true)
            listener?.onUpdateAvailableLanguages(LanguageCode.entries.map { it.code }.toMutableSet())
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.e(TAG, "onServiceDisconnected")
            // Clearing the token ends any pending init wait with false before the rebind.
            reset()
            listener?.onServiceDisconnected()
            AsusLog.d(TAG, "rebind service")
            bindService()
        }
    }

    private val responseCallBack: IResponseCallBack = object : IResponseCallBack.Stub() {
        override fun onGetModel(sessionID: Long, token: String) {
            AsusLog.d(TAG, "onGetModel sessionId:$sessionID token: $token")
            // Storing a real token ends the wait loop in initLLMModel and lets sendReqToChatBot
            // send requests.
            modelToken = token
            listener?.onServiceConnectResult(true)
        }

        override fun onReleaseModel(sessionID: Long, token: String) {
            AsusLog.d(TAG, "onReleaseModel sessionId:$sessionID token: $token")
            modelToken = TOKEN_NOT_INITIALIZED
        }

        override fun onError(sessionID: Long, token: String, errCode: Int) {
            AsusLog.d(TAG, "onError sessionId:$sessionID token: $token errCode: $errCode")
            // Only an init still in flight is cancelled; an established token survives a
            // per-request error.
            if (modelToken == TOKEN_INITIALIZING) modelToken = TOKEN_NOT_INITIALIZED
            // The error code is matched to a ResultCode, falling back to ERROR_UNKNOWN, and fails
            // the callback for that session if one is registered.
            val ec = ISummarizer.ResultCode.entries.firstOrNull { it.code == errCode } ?: ISummarizer.ResultCode.ERROR_UNKNOWN
            mainHandler.post { processingIdToCallbackMap.remove(sessionID)?.invoke(TextResult.Failure(ec.name)) }
        }

        override fun onInjectMeta(sessionID: Long, token: String, response: String) {
            AsusLog.d(TAG, "onInjectMeta sessionId:$sessionID token: $token response:$response")
        }

        override fun onGenerate(sessionID: Long, token: String, response: String) {
            AsusLog.d(TAG, "onGenerate sessionId:$sessionID token: $token response:$response")
        }

        override fun onCancel(sessionID: Long, token: String?) {
            AsusLog.d(TAG, "onCancel sessionId:$sessionID token: $token")
        }

        override fun onSessionStateUpdate(sessionID: Long, token: String?, state: Int) {
            AsusLog.d(TAG, "onSessionStateUpdate sessionId:$sessionID token: $token state: $state")
        }

        override fun onSummarizeResult(sessionID: Long, token: String, response: String?) {
        }

        override fun onSummarizeProgressUpdate(sessionID: Long, token: String?, estimatedDuration: Long, estimatedRounds: Int, currentRound: Int) {

        }

        override fun onSegmentSummarizeUpdate(sessionID: Long, token: String?, currentRound: Int, response: String?) {
            AsusLog.d(TAG, "onSegmentSummarizeUpdate sessionId:$sessionID token: $token currentRound: $currentRound response: $response")
        }


        override fun onTranslatedResult(sessionID: Long, token: String?, srcLang: String?, destLang: String?, text: String?) {
            AsusLog.d(TAG, "onTranslatedResult sessionId:$sessionID, token: $token, srcLang: $srcLang, destLang: $destLang text: $text")
            // A null text becomes an empty success, and the remove ensures a later timeout finds
            // nothing to invoke.
            val resText = text ?: ""
            mainHandler.post { processingIdToCallbackMap.remove(sessionID)?.invoke(TextResult.Success(resText)) }
        }
    }

    /**
     * Pending callbacks are keyed by session id, and each is removed by whichever of result,
     * error, timeout or failed send comes first.
     */
    internal val processingIdToCallbackMap: MutableMap<Long, (TextResult) -> Unit> = mutableMapOf()

    override fun translateAsync(text: String, sourceLanguage: String, targetLanguage: String, callback: (TextResult) -> Unit) {
        val id = sendReqToChatBot { id ->
            AsusLog.d(TAG, "translate [$id] --> [${Utils.abbr(text)}], length = ${text.length}")
            // The callback is registered before the binder call, so a result that arrives at once
            // still finds it.
            processingIdToCallbackMap[id] = callback
            chatBotService?.translate(id, modelToken, text, sourceLanguage, targetLanguage) ?: false
        }
        // A negative id means nothing was sent: -1 for no service or model, and -3 for a rejected
        // or throwing call, whose callback was already removed.
        if (id < 0) mainHandler.post { callback.invoke(TextResult.Failure("Failed to send request to ChatBot (id = $id)")) }
        // The timeout is scheduled for every call, but it does nothing if the entry is already
        // gone.
        mainHandler.postDelayed({ processingIdToCallbackMap.remove(id)?.invoke(TextResult.Failure("Timeout")) }, RESULT_TIMEOUT_THRESHOLD)
    }

    override fun translateWithTimeStampInBatchAsync(text: String, sourceLanguage: String, targetLanguage: String, callback: (TextResult) -> Unit) {
        val id = sendReqToChatBot { id ->
            AsusLog.d(TAG, "translateWithTimeStampInBatchAsync [$id] --> [${Utils.abbr(text)}]," + " source: $sourceLanguage, target: $targetLanguage")
            processingIdToCallbackMap[id] = callback
            chatBotService?.translateWithTimestamp(id, modelToken, text, sourceLanguage, targetLanguage) ?: false
        }
        if (id < 0) mainHandler.post { callback.invoke(TextResult.Failure("Failed to send request to ChatBot (id = $id)")) }
        mainHandler.postDelayed({ processingIdToCallbackMap.remove(id)?.invoke(TextResult.Failure("Timeout")) }, RESULT_TIMEOUT_THRESHOLD)
    }

    override fun release() {
        unbindService()
    }

    /**
     * action gets the new session id and reports whether the service accepted the request. The
     * result is that id, -1 without a service or usable token, or -3 when action returns false or
     * throws, in which case its registered callback is removed.
     */
    private fun sendReqToChatBot(action: (Long) -> Boolean): Long {
        if (chatBotService == null || modelToken == TOKEN_NOT_INITIALIZED || modelToken == TOKEN_INITIALIZING) {
            AsusLog.w(TAG, "sendReqToChatBot(): model is not initialized or service is not bound")
            return -1L
        }
        val id = createSessionId()
        return try {
            if (action(id)) id else -3L.also { processingIdToCallbackMap.remove(id) }
        } catch (e: Exception) {
            AsusLog.w(TAG, "sendReqToChatBot(): failed", e)
            processingIdToCallbackMap.remove(id)
            -3L
        }
    }

    /**
     * The callback map is left as it is, so pending requests still end through their timeouts.
     */
    private fun reset() {
        chatBotService = null
        modelToken = TOKEN_NOT_INITIALIZED
    }

    /**
     * Returns 30000 for the local LLAMA model, 3000 for the online model, 10000 for the local GAI
     * model and 1 for any other name.
     */
    fun processingTime(): Int {
        val speedDivider: Int = when (modelName) {
            MODEL_LOCAL_LLAMA -> 30 * 1000

            MODEL_ONLINE_LLAMA -> 3 * 1000

            MODEL_LOCAL_GAI -> 10 * 1000

            else -> 1
        }

        return speedDivider
    }
}
