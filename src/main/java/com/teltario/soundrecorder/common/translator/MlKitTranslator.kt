/*
 * Connects the app's ITranslator interface to a remote translation service reached through
 * IMLBinder, bound by an explicit action and package as user 0. On connection it registers
 * mCallback, polls the downloaded language list and reads the downloading list from a content
 * provider, then reports both to the Listener on the main thread. translateAsync splits text into
 * lines and sends each line as its own remote request, whose int id packs a request counter and
 * the line index. Replies are gathered in two maps guarded by one lock, and a completing reply, a
 * timeout or a RemoteException removes the entry, whichever comes first. bindService must succeed
 * before translation or downloads do anything, and reset clears cached state on disconnect or
 * binder death.
 */
package com.teltario.soundrecorder.common.translator

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import androidx.appcompat.app.AlertDialog
import com.teltario.semanticservice.IMLBinder
import com.teltario.semanticservice.IMLCallback
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.translator.ITranslator.Listener

class MlKitTranslator(private val context: Context) : ITranslator {
    companion object {
        private const val TAG = "MlKitTranslator"

        /**
         * The low 12 bits of a remote request id hold the line index, so one request carries at
         * most 4096 lines, and the bits above hold the request counter.
         */
        private const val SENTENCE_IDX_MASK = 0xFFF
        /**
         * This counter lives in the companion object, so every instance shares it. Each
         * translateAsync call takes the current value as its request id and advances it.
         */
        private var incrementId = 0L
        /**
         * Milliseconds translateAsync waits after sending before it fails a request whose lines
         * have not all come back.
         */
        const val RESULT_TIMEOUT_THRESHOLD: Long = 10000 // 10 sec

        /**
         * Picks the provider authority for the languages being downloaded. The private-space
         * variant prefixes it with user 0, the same user that bindService binds as.
         */
        fun getDownloadingUri(context: Context): Uri {
            return if (Utils.isRunInPrivateSpace(context)) {
                Uri.parse("content://0@com.teltario.semanticservice.mlkitmanage.provider/downloading_languages")
            } else {
                Uri.parse("content://com.teltario.semanticservice.mlkitmanage.provider/downloading_languages")
            }
        }
    }

    /**
     * Null until onServiceConnected and again after reset. isServiceBound and every remote call
     * depend on it.
     */
    private var imlBinder: IMLBinder? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var ctaMlKitDialog: AlertDialog? = null

    /**
     * Null means not yet known, and the public getters turn null into an empty set.
     */
    private var availableLanguagesSet: Set<String>? = null
    private var downloadingLanguagesSet: Set<String>? = null

    // 20 bits for requestId, 12 bits for sentenceIdx
    // MSB               LSB
    // |                  |
    // |-----------|------|   32 bits
    //  requestId   idx

    private val processingIdToSentencesMap: MutableMap<Long, Array<String?>> = mutableMapOf()
    /**
     * Both maps are keyed by the request counter and are touched only while holding the lock of
     * processingIdToSentencesMap. That keeps an entry's slots and its callback added and removed
     * together.
     */
    private val processingIdToCallbackMap: MutableMap<Long, ((TextResult) -> Unit)> = mutableMapOf()

    /**
     * Service replies may arrive on binder threads, so listener calls are posted to mainHandler.
     * Methods with empty bodies ignore those events.
     */
    private val mCallback = object : IMLCallback.Stub() {
        override fun onCurrentLanguageAvailable(isAvailable: Boolean) {}

        // Replaces the cached set and posts the update. The post reads the field again when it
        // runs, so a reset in between delivers an empty set.
        override fun onAvailableModels(languagelList: MutableList<String>) {
            AsusLog.d(TAG, "onAvailableModels(): $languagelList")
            availableLanguagesSet = languagelList.toSet()
            mainHandler.post {
                listener?.onUpdateAvailableLanguages(availableLanguagesSet ?: emptySet())
            }
        }

        override fun onIdentifiedLanguage(
            resultCode: Int,
            bundle: Bundle,
            originalText: String
        ) {
        }

        override fun onTranslated(
            resultCode: Int,
            language: String,
            text: String,
            originalText: String
        ) {
        }

        override fun onTranslatedResult(
            requestId: Int,
            resultCode: Int,
            srcLang: String?,
            destLang: String?,
            text: String?
        ) {
            AsusLog.d(
                TAG,
                "onTranslatedResult(): requestId = $requestId, resultCode = $resultCode, " +
                        "[$srcLang] -> [$destLang], text = $text"
            )
            val id = (requestId.toLong() ushr 12 ) // MSB 20-bits
            val sentenceIdx = (requestId and SENTENCE_IDX_MASK) // LSB 12-bits
            synchronized(processingIdToSentencesMap) {
            // A reply whose request was already completed, timed out or dropped finds no entry and
            // is ignored.
            val sentenceArray = processingIdToSentencesMap[id] ?: return
            // An index beyond the stored array fails the whole request at once and drops its
            // entry, so later replies for it find nothing.
            if (sentenceIdx < 0 || sentenceIdx >= sentenceArray.size) {
                AsusLog.w(
                    TAG, "onTranslatedResult(): sentenceIdx out of range, " +
                            "id = $id, sentenceIdx = $sentenceIdx"
                )
                processingIdToSentencesMap.remove(id)
                val callback = processingIdToCallbackMap.remove(id) ?: return
                mainHandler.post {
                    callback(TextResult.Failure("Returned sentence index out of range"))
                }
                return
            }
            // A null text leaves the slot empty, so the request can then end only through another
            // reply for that slot or through the timeout.
            sentenceArray[sentenceIdx] = text
            // Completes only when every line slot is filled. Replies can arrive in any order
            // because each one writes its own slot.
            if(sentenceArray.all { it != null }) {
                processingIdToSentencesMap.remove(id)
                val callback = processingIdToCallbackMap.remove(id) ?: return
                // Lines are rejoined with newlines in their original order, and newlines at either
                // end are trimmed; slots "Hi" and "Bye" give "Hi\nBye".
                val result = sentenceArray.joinToString("\n").trim('\n')
                // Only the resultCode of the reply that filled the last slot decides success,
                // because codes of earlier replies are not kept.
                mainHandler.post {
                    // 0 and 8 are both treated as a successful translation
                    if (resultCode == 0 || resultCode == 8) {
                        callback(TextResult.Success(result))
                    } else {
                        callback(TextResult.Failure("Error($resultCode)"))
                    }
                }
            }
            }
        }

        override fun onRemoveResult(resultCode: Int, languageList: MutableList<String>) {
            AsusLog.d(TAG, "onRemoveResult(): $languageList")
        }

        // Follows the same pattern as onAvailableModels, for the set of languages still
        // downloading.
        override fun onDownloadState(languageList: MutableList<String>) {
            AsusLog.d(TAG, "onDownloadState(): $languageList")
            downloadingLanguagesSet = languageList.toSet()
            mainHandler.post {
                listener?.onUpdateDownloadingLanguages(downloadingLanguagesSet ?: emptySet())
            }
        }

        override fun onDownloadResult(resultCode: Int, language: String) {}
    }

    private val serviceConnection = object : ServiceConnection {
        // The binder is stored and the callback registered before anything else, so replies and
        // isServiceBound work from here on. A RemoteException from registration or linkToDeath is
        // only logged, and no connect result is reported.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AsusLog.d(TAG, "onServiceConnected()")
            try {
                imlBinder = IMLBinder.Stub.asInterface(service)
                imlBinder?.registerCallback(mCallback)
                // When the service process dies, the cached binder and language sets are cleared,
                // so isServiceBound returns false.
                service.linkToDeath(
                    {
                        AsusLog.d(TAG, "binderDied()")
                        reset()
                    }, 0
                )
                // Polls the downloaded language list 100 ms after connecting, then every 500 ms
                // while the call throws or returns null, giving up after 20 retries. The poll
                // stops quietly once reset has cleared the binder.
                mainHandler.postDelayed(object : Runnable {
                    var retryCount = 0
                    override fun run() {
                        imlBinder?.let {
                            val languages = try {
                                it.downloadedLanguages
                            } catch (e: RemoteException) {
                                AsusLog.e(TAG, "onServiceConnected(): getDownloadedLanguages failed, e: $e")
                                null
                            }
                            if (languages != null) {
                                AsusLog.d(TAG, "onServiceConnected(): availableLanguages = $languages")
                                availableLanguagesSet = languages.toSet()
                                // This runs on the main looper, so the listener is called directly
                                // without another post.
                                listener?.onUpdateAvailableLanguages(languages.toSet())
                            } else {
                                if (retryCount++ < 20) {
                                    mainHandler.postDelayed(this, 500)
                                } else {
                                    AsusLog.w(TAG, "onServiceConnected(): getDownloadedLanguages failed")
                                }
                            }
                        }
                    }
                }, 100)

                // initialize downloading languages
                try {
                    // Runs synchronously inside the connection callback. The row's language_list
                    // column holds names separated by semicolons, and a null cursor or any
                    // exception leaves downloadingLanguagesSet null.
                    context.contentResolver.query(
                        getDownloadingUri(context),
                        null, null, null, null
                    )?.use {
                        it.moveToFirst()
                        val languageList = it.getString(it.getColumnIndex("language_list"))
                        downloadingLanguagesSet = languageList.split(";").toSet()
                        AsusLog.d(
                            TAG, "onServiceConnected(): " +
                                    "downloadingLanguages = $downloadingLanguagesSet"
                        )
                    } ?: AsusLog.w(TAG, "onServiceConnected(): Cannot query downloading languages from uri.")
                } catch (e: Exception) {
                    AsusLog.e(TAG, "onServiceConnected(): Cannot query downloading languages from uri. $e")
                }

                // If no downloading languages after querying uri, triggers the callback with empty set
                if (downloadingLanguagesSet == null) {
                    mainHandler.postDelayed(
                        {
                            if (downloadingLanguagesSet == null) {
                                AsusLog.d(
                                    TAG, "onServiceConnected(): " +
                                            "downloadingLanguages is null, trigger callback with empty set"
                                )
                                listener?.onUpdateDownloadingLanguages(emptySet())
                            }
                        }, 500
                    )
                }
                // The language poll was posted to the main looper, so it runs only after this call
                // returns.
                listener?.onServiceConnectResult(true)
            } catch (e: RemoteException) {
                AsusLog.e(TAG, "registerCallback failed, e: $e")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AsusLog.d(TAG, "onServiceDisconnected(): ")
            reset()
        }
    }

    /**
     * A null user handle throws on the !! and, like a failed bind, is caught and reported to the
     * listener as a failed connection.
     */
    override fun bindService() {
        AsusLog.d(TAG, "bindService()")
        try {
            val intent = Intent().apply {
                action = "com.teltario.semanticservice.MLKIT_MANAGE_SERVICE"
                `package` = "com.teltario.semanticservice"
            }
            val userHandler = Utils.getUserHandleById(context, 0)
            context.bindServiceAsUser(intent, serviceConnection, Context.BIND_AUTO_CREATE, userHandler!!)
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindService failed, e: $e")
            listener?.onServiceConnectResult(false)
        }
    }

    /**
     * Clears cached state before unbinding, so isServiceBound turns false right away. Pending
     * translations stay in the maps and end through their timeouts.
     */
    override fun unbindService() {
        AsusLog.d(TAG, "unbindService()")
        reset()
        Utils.tryUnbindService(context, serviceConnection)
    }

    override fun isServiceBound(): Boolean = imlBinder != null

    override fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Returns an empty set when nothing is cached, which includes before connection and after
     * reset.
     */
    override val availableLanguages: Set<String> get() = availableLanguagesSet ?: emptySet()

    override val downloadingLanguages: Set<String> get() = downloadingLanguagesSet ?: emptySet()

    override fun translateAsync(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        callback: (TextResult) -> Unit
    ) {
        AsusLog.d(
            TAG,
            "translate(): translate [$sourceLanguage] -> [$targetLanguage], text = $text"
        )
        // The id is taken before any check, so calls that fail early also advance the counter.
        val currentId = incrementId
        incrementId = incrementId + 1

        var binder = imlBinder
        if(binder == null) {
            // The failure is posted rather than invoked, so the caller receives it asynchronously,
            // as on every other path.
            mainHandler.postDelayed({
                callback(TextResult.Failure("Service not bound"))
            }, 5)
            return
        }
        var registered = false
        try {
            // Asks the service on each call instead of using availableLanguages. A null list
            // counts as not downloaded, and only the target language is checked.
            if (binder.downloadedLanguages?.contains(targetLanguage) != true) {
                AsusLog.i(
                    TAG, "translate(): need to download the language : $targetLanguage"
                )
                mainHandler.post {
                    callback(
                        TextResult.Failure("Language ($targetLanguage) not downloaded")
                    )
                }
                return
            }

            // Blank lines are dropped before numbering, so indexes count only non-blank lines;
            // "A\n\nB" sends "A" as index 0 and "B" as index 1, which rejoin as "A\nB". Lines past
            // 4096 are discarded, and if none remain, nothing is sent and the request ends with
            // the timeout failure.
            val sentences = text.split("\n").filter { it.isNotBlank() }
                .take(SENTENCE_IDX_MASK + 1) // Take first 4096 sentences only

            // 20 bits for translator reason, 12 bits for sentence index
            val sentenceArray = arrayOfNulls<String>(sentences.size)
            // The entry is stored before the first remote call, because a reply may arrive before
            // the loop finishes.
            synchronized(processingIdToSentencesMap) {
                processingIdToSentencesMap[currentId] = sentenceArray
                processingIdToCallbackMap[currentId] = callback
            }
            // Tells the catch block whether an entry exists to clean up. Before this point, no
            // other path can consume the callback.
            registered = true

            sentences.forEachIndexed { idx, text ->
                val translatorReason = (currentId shl 12) or idx.toLong() // MSB 20-bits, LSB 12-bits
                binder.translate(translatorReason.toInt(), sourceLanguage, targetLanguage, text)
            }

            // Translate timeout, check if the result has been returned
            mainHandler.postDelayed(
                {
                    // Whichever of this timeout, a completing reply or the out-of-range path
                    // removes the entry first delivers the outcome. The timeout fails the request
                    // only if its slots were still registered.
                    val timedOut = synchronized(processingIdToSentencesMap) {
                        processingIdToCallbackMap.remove(currentId)
                        processingIdToSentencesMap.remove(currentId) != null
                    }
                    if (timedOut) {
                        AsusLog.w(TAG, "translate(): translate timeout, id = $currentId")
                        callback(TextResult.Failure("Timeout"))
                    }
                }, RESULT_TIMEOUT_THRESHOLD
            )
        } catch (e: RemoteException) {
            // An exception before registration only needs the failure sent. After registration,
            // the entry is removed and the failure is sent only if no other path already took the
            // callback.
            AsusLog.w(TAG, "translate(): translate failed, e: $e")
            val pending = synchronized(processingIdToSentencesMap) {
                processingIdToSentencesMap.remove(currentId)
                processingIdToCallbackMap.remove(currentId)
            }
            if (!registered || pending != null) {
                mainHandler.post { callback(TextResult.Failure("Translate failed")) }
            }
        }
    }

    /**
     * Also drops the listener, so pending posts that read the listener field do nothing
     * afterwards.
     */
    override fun release() {
        unbindService()
        listener = null
    }

    /**
     * Devices that fail the SkuUtils.isCNDevice check may always download. Otherwise the service's
     * isCtaInternetEnabled flag decides, and a missing binder or a failed call means no.
     */
    override fun canDownloadInBackground(): Boolean {
        if (!SkuUtils.isCNDevice) return true

        return try {
            imlBinder?.isCtaInternetEnabled() == true
        } catch (e: RemoteException) {
            AsusLog.e(TAG, "canDownloadInBackground(): isCtaInternetEnabled failed, e: $e")
            false
        }
    }

    /**
     * Does nothing without a binder. Downloads start only when the service's list was fetched and
     * lacks at least one requested language.
     */
    override fun downloadLanguagesWithUserAgreement(context: Context, languages: List<String>) {
        AsusLog.d(TAG, "downloadLanguagesWithUserAgreement(): $languages")
        imlBinder?.let { binder ->
            val downloadedLanguages = try {
                binder.downloadedLanguages
            } catch (e : RemoteException) {
                AsusLog.e(TAG, "downloadLanguagesWithUserAgreement(): getDownloadedLanguages failed, e: $e")
                null
            }
            AsusLog.d(TAG, "downloadLanguageAfterUserAgreement(): $languages, downloadedLanguages = $downloadedLanguages")


            if (downloadedLanguages != null && !downloadedLanguages.containsAll(languages)) {
                // When background download is not allowed, a non-cancelable dialog asks first.
                // Accepting starts the downloads and then sets the service flag so later calls
                // skip the dialog, while declining only logs.
                if (!canDownloadInBackground()) {
                    ctaMlKitDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.title_download_mlkit_model_cta_dialog)
                        .setMessage(R.string.description_download_mlkit_model_cta_dialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button_download_mlkit_model_cta_dialog) { _, _ ->
                            downloadLanguagesInBackground(languages)
                            try {
                                binder.setCtaInternetEnabled(true)
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                        }.setNegativeButton(R.string.negative_button_download_mlkit_model_cta_dialog) { _, _ ->
                            AsusLog.d(
                                TAG, "downloadLanguageAfterUserAgreement(): " +
                                        "mCtaMlkitDialog deny"
                            )
                        }.create()
                    ctaMlKitDialog?.show()
                } else {
                    downloadLanguagesInBackground(languages)
                }
            } else {
                AsusLog.d(TAG, "downloadLanguageAfterUserAgreement(): $languages are already been downloaded")
            }
        }
    }

    /**
     * Requests each model in turn. A RemoteException stops the remaining languages, and a null
     * binder makes every request do nothing.
     */
    override fun downloadLanguagesInBackground(languages: List<String>) {
        try {
            AsusLog.d(TAG, "downloadLanguageInBackground(): $languages")
            languages.forEach {
                imlBinder?.downloadModel(it)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears only the binder and the cached language sets; the listener and the pending
     * translation maps are kept.
     */
    private fun reset() {
        imlBinder = null
        downloadingLanguagesSet = null
        availableLanguagesSet = null
    }
}
