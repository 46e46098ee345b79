/*
 * Connects to a remote translation service over a bound binder, keeps the sets of downloaded and
 * downloading languages in step with that service, and forwards translation and download outcomes
 * to a single listener. bindService must succeed before translate or the download methods do
 * anything. On connection it registers mCallback and polls for the downloaded languages. Every
 * listener call is posted to the main thread, while IMLCallback methods arrive on binder threads.
 * Disconnection, binder death and unbindService all clear both the binder and the listener.
 */
package com.teltario.soundrecorder.common.summarizer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import java.util.Collections

import androidx.appcompat.app.AlertDialog

import com.teltario.semanticservice.IMLBinder
import com.teltario.semanticservice.IMLCallback
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils

class MlKitTranslator(
    private var context: Context,
) : ITranslator {

    companion object {
        private const val TAG = "MlKitTranslator"

        /**
         * Milliseconds translate waits for onTranslatedResult before it reports "Timeout"; 10 *
         * 1000 gives ten seconds.
         */
        const val RESULT_TIMEOUT_THRESHOLD = 10 * 1000L

        /**
         * Request id counter kept in the companion, so every instance shares it and it keeps
         * growing across rebinds.
         */
        private var incrementId = 0L

        /**
         * Returned by translate in place of a request id when the target language has no
         * downloaded model.
         */
        const val RESULT_LANGUAGE_MODEL_NOT_EXIST = -4L
    }

    internal var imlBinder: IMLBinder? = null

    internal var listener: ITranslator.Listener? = null

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Ids still waiting for a result, changed from both binder threads and the main thread.
     * Whichever of onTranslatedResult or the timeout removes an id first is the only one that
     * notifies the listener.
     */
    private val processingIds = Collections.synchronizedList(mutableListOf<Long>())

    private var ctaMlkitDialog: AlertDialog? = null

    /**
     * Replaced as a whole by onAvailableModels or by the poll after connecting, and both of these
     * run on the main thread.
     */
    override val availableLanguages = mutableSetOf<String>()

    /**
     * Mirrors the latest onDownloadState list from the service; onDownloadResult removes one entry
     * at a time, on the binder thread.
     */
    override val downloadingLanguages = mutableSetOf<String>()

    private val mCallback = object : IMLCallback.Stub() {
        override fun onIdentifiedLanguage(resultCode: Int, bundle: Bundle, originalText: String) {
            // ignore
        }

        override fun onTranslated(resultCode: Int, language: String, text: String, originalText: String) {
            // ignore
        }

        override fun onCurrentLanguageAvailable(isAvailable: Boolean) {
            // ignore
        }

        override fun onAvailableModels(languagelList: MutableList<String>) {
            AsusLog.d(TAG, "onAvailableModels(): $languagelList")
            val languages = languagelList.toSet()
            // IMLCallback methods run on a binder thread; the set is updated and the listener is
            // always called on the main thread.
            mainHandler.post {
                availableLanguages.clear()
                availableLanguages.addAll(languages)
                listener?.onUpdateAvailableLanguages(languages)
            }
        }

        override fun onDownloadResult(resultCode: Int, language: String) {
            // A resultCode of 0 means the download succeeded.
            downloadingLanguages.remove(language)
            AsusLog.d(TAG, "onDownloadResult(): resultCode = $resultCode, language = $language")
            mainHandler.post {
                listener?.onLanguageDownloadResult(language, resultCode == 0)
            }
        }

        override fun onDownloadState(languageList: MutableList<String>) {
            AsusLog.d(TAG, "onDownloadState(): $languageList")
            // Only languages not already tracked are announced. With {en} tracked and [en, fr]
            // received, only fr triggers onStartDownloadLanguage, and the set becomes {en, fr}.
            val newDownloading = languageList - downloadingLanguages
            downloadingLanguages.clear()
            downloadingLanguages.addAll(languageList)
            mainHandler.post {
                newDownloading.forEach {
                    listener?.onStartDownloadLanguage(it)
                }
            }
        }

        override fun onRemoveResult(resultCode: Int, languageList: MutableList<String>) {
            AsusLog.d(TAG, "onRemoveResult(): $languageList")
        }

        override fun onTranslatedResult(requestId: Int, resultCode: Int, srcLang: String?, destLang: String?, text: String?) {
            AsusLog.d(TAG, "onTranslatedResult(): requestId = $requestId, resultCode = $resultCode, [$srcLang] -> [$destLang], text = $text")
            // translate sent id.toInt(), so widening the value back matches the Long kept in
            // processingIds; for example, 7 becomes 7L.
            val longId = requestId.toLong()
            // A false result means the timeout already fired or the id is unknown, so this late
            // result is dropped.
            if (processingIds.remove(longId)) {
                mainHandler.post {
                    // A failure carries "Error(code)" as its text; for example, resultCode 3 gives
                    // "Error(3)".
                    val result = if (resultCode == 0) text.orEmpty() else "Error($resultCode)"
                    listener?.onTranslationResult(longId, resultCode == 0, result)
                }
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AsusLog.d(TAG, "onServiceConnected()")
            try {
                imlBinder = IMLBinder.Stub.asInterface(service)
                imlBinder?.registerCallback(mCallback)
                // If the service process dies, the binder and listener are dropped, so
                // isServiceBound turns false.
                service.linkToDeath({
                    AsusLog.d(TAG, "binderDied()")
                    clearTranslator()
                }, 0)

                // Polls downloadedLanguages until the service answers: first after 200 ms, then
                // every 500 ms for up to 20 retries (about 10.2 s in all), after which it logs a
                // warning and gives up. It runs on the main thread and stops if the binder has
                // been cleared in the meantime.
                mainHandler.postDelayed(object : Runnable {
                    var retryCount = 0
                    override fun run() {
                        val binder = imlBinder ?: return
                        // make sure service is ready
                        val languageList = try {
                            binder.downloadedLanguages
                        } catch (e: RemoteException) {
                            AsusLog.e(TAG, "onServiceConnected(): getDownloadedLanguages failed, e: $e")
                            null
                        }

                        if (languageList != null) {
                            AsusLog.d(TAG, "onServiceConnected(): availableLanguages = $languageList")
                            availableLanguages.clear()
                            availableLanguages.addAll(languageList)
                            listener?.onUpdateAvailableLanguages(languageList.toSet())
                        } else {
                            if (retryCount++ < 20) {
                                mainHandler.postDelayed(this, 500)
                            } else {
                                AsusLog.w(TAG, "onServiceConnected(): getDownloadedLanguages failed")
                            }
                        }
                    }
                }, 200)
                // Reported right after the poll is scheduled, so the listener may learn of the
                // connection before availableLanguages is filled.
                listener?.onServiceConnectResult(true)
            } catch (e: RemoteException) {
                // A RemoteException here skips onServiceConnectResult entirely, while imlBinder
                // keeps whatever value was already assigned to it.
                AsusLog.e(TAG, "registerCallback failed, e: $e")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.d(TAG, "onServiceDisconnected(): ")
            clearTranslator()
        }
    }

    override fun bindService() {
        AsusLog.d(TAG, "bindService()")
        try {
            // The action together with setPackage makes this an explicit intent aimed at one
            // service package.
            val intent = Intent("com.teltario.semanticservice.MLKIT_MANAGE_SERVICE")
                .setPackage("com.teltario.semanticservice")
            // Binds as the user with id 0. A false return, or any exception (including one thrown
            // by the !! assertion on a missing handle), reports onServiceConnectResult(false).
            if (!context.bindServiceAsUser(
                    intent, serviceConnection,
                    Context.BIND_AUTO_CREATE, Utils.getUserHandleById(context, 0)!!
                )
            ) {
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
        // Clearing first also drops the listener, so results already posted to mainHandler find it
        // null and are discarded. setListener must be called again after rebinding.
        clearTranslator()
        Utils.tryUnbindService(context, serviceConnection)
    }

    override fun isServiceBound(): Boolean {
        return imlBinder != null
    }

    override fun setListener(listener: ITranslator.Listener?) {
        this.listener = listener
    }

    override fun translate(text: String, sourceLanguage: String, targetLanguage: String): Long {
        AsusLog.d(TAG, "translate(): translate [$sourceLanguage] -> [$targetLanguage], text = $text")
        // The id is taken before the bound check, so every call gets a fresh id, whether it fails
        // or not.
        val id = incrementId++
        val binder: IMLBinder = imlBinder ?: run {
            // When unbound, the failure is delivered 5 ms later, so a main-thread caller already
            // holds the returned id before the listener sees it.
            mainHandler.postDelayed({
                listener?.onTranslationResult(id, false, "Service not bound")
            }, 5)
            return id
        }
        try {
            // Asked of the service synchronously on each call.
            if (!binder.downloadedLanguages.contains(targetLanguage)) {
                AsusLog.i(TAG, "translate(): need to download the language : $targetLanguage")
                mainHandler.post {
                    listener?.onTranslationResult(id, false, "Language ($targetLanguage) not downloaded")
                }
                // The caller receives -4, while the failure sent to the listener carries the
                // generated id.
                return RESULT_LANGUAGE_MODEL_NOT_EXIST
            }
            // Registered before the remote call, so a fast onTranslatedResult on a binder thread
            // finds the id.
            processingIds.add(id)
            binder.translate(id.toInt(), sourceLanguage, targetLanguage, text)
            mainHandler.postDelayed({
                if (processingIds.remove(id)) {
                    AsusLog.w(TAG, "translate(): translate timeout, id = $id")
                    listener?.onTranslationResult(id, false, "Timeout")
                }
            }, RESULT_TIMEOUT_THRESHOLD)
        } catch (e: RemoteException) {
            AsusLog.w(TAG, "translate(): translate failed, e: $e")
            // Undoes the add above so the id is not left waiting.
            processingIds.remove(id)
            mainHandler.post {
                listener?.onTranslationResult(id, false, "Translate failed")
            }
        }
        return id
    }

    override fun release() {
        unbindService()
    }

    /**
     * True unless SkuUtils.isCNDevice() is true. On such devices it follows the service's
     * isCtaInternetEnabled flag, and it is false when unbound or when the call fails.
     */
    override fun canDownloadInBackground() = SkuUtils.isCNDevice().let { isCNDevice ->
        if (!isCNDevice) {
            true
        } else {
            try {
                imlBinder?.isCtaInternetEnabled ?: false
            } catch (e: RemoteException) {
                AsusLog.e(TAG, "canDownloadInBackground(): isCtaInternetEnabled failed, e: $e")
                false
            }
        }
    }

    override fun downloadLanguagesWithUserAgreement(activity: Activity, languages: List<String>) {
        AsusLog.d(TAG, "downloadLanguagesWithUserAgreement(): $languages")
        // When unbound, this returns without any listener callback.
        val imlBinder = imlBinder ?: return
        val downloadedLanguages = try {
            imlBinder.downloadedLanguages
        } catch (e: RemoteException) {
            AsusLog.e(
                TAG,
                "downloadLanguagesWithUserAgreement():" +
                    " getDownloadedLanguages failed, e: $e",
            )
            null
        }
        AsusLog.d(TAG, "downloadLanguageAfterUserAgreement(): $languages, downloadedLanguages = $downloadedLanguages")
        // If downloadedLanguages is null, every language is reported as not downloaded.
        if (downloadedLanguages == null) {
            languages.forEach { language ->
                mainHandler.post {
                    listener?.onLanguageDownloadResult(language, false)
                }
            }
            return
        }
        // Downloads every requested language when any one of them is missing. An empty list counts
        // as fully downloaded and produces no callbacks.
        if (!downloadedLanguages.containsAll(languages)) {
            if (!canDownloadInBackground()) {
                // Consent is needed first. Accepting starts the downloads and then sets
                // isCtaInternetEnabled, so later calls skip the dialog; denying only logs and
                // gives no listener callback.
                ctaMlkitDialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.title_download_mlkit_model_cta_dialog)
                    .setMessage(R.string.description_download_mlkit_model_cta_dialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button_download_mlkit_model_cta_dialog) { dialog, which ->
                        downloadLanguagesInBackground(languages)
                        try {
                            imlBinder.isCtaInternetEnabled = true
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    .setNegativeButton(R.string.negative_button_download_mlkit_model_cta_dialog) { dialog, which ->
                        AsusLog.d(
                            TAG,
                            "downloadLanguageAfterUserAgreement():" +
                                " mCtaMlkitDialog deny",
                        )
                    }
                    .create().also { it.show() }
            } else {
                downloadLanguagesInBackground(languages)
            }
        } else {
            AsusLog.d(TAG, "downloadLanguageAfterUserAgreement(): $languages is already been downloaded")
            languages.forEach { language ->
                mainHandler.post {
                    listener?.onLanguageDownloadResult(language, true)
                }
            }
        }
    }

    override fun downloadLanguagesInBackground(languages: List<String>) {
        try {
            AsusLog.d(TAG, "downloadLanguageInBackground(): $languages")
            // Makes one remote downloadModel call per language, and a RemoteException stops the
            // remaining ones. Progress and outcomes come back through onDownloadState and
            // onDownloadResult. Nothing happens when unbound.
            languages.forEach {
                imlBinder?.downloadModel(it)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Shared by onServiceDisconnected, binder death and unbindService.
     */
    private fun clearTranslator() {
        imlBinder = null
        listener = null
    }
}
