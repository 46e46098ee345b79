/*
 * Fetches keys by index from a key-master service reached through an explicit component, and
 * caches successful results both in memory and as JSON in a file in the app cache directory.
 * geyKey answers from the cache at once when it can. Otherwise it queues the callback under its
 * index in pendingFetchMap and binds the service. When the connection comes up, onServiceConnected
 * requests every queued index and unbinds as soon as the requests are issued. Each reply is stored
 * if successful, and its outcome is posted to the main thread. Each map is guarded by
 * synchronizing on the map itself.
 */
package com.teltario.soundrecorder.common.key_encriptor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.teltario.keymaster.IKeyMasterCallback
import com.teltario.keymaster.IKeyMasterService
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

object DmClient {

    private const val TAG = "DmClient"

    /**
     * Receives one DmObject per request: a Success, or a Failure for a bind, unpack, server or
     * unknown error.
     */
    interface KeyMasterCallback {
        fun onKeyMasterResult(result: DmObject)
    }

    /**
     * Results from the service path are posted through this handler, so those callbacks run on the
     * main thread; cache hits call back on the caller's thread instead.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var service: IKeyMasterService? = null

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private val context: Context
        get() = App.appContext

    private val cacheFile: File = File(context.cacheDir, "KeyControllerCache")

    private val cachedResultMap = mutableMapOf<String, String>() // index -> result

    /**
     * Several geyKey calls for the same index share one entry, and one reply answers all of them.
     */
    private val pendingFetchMap = mutableMapOf<String, List<KeyMasterCallback>>() // index -> callbacks

    /**
     * Loads the file that onFinished writes. A parse error is logged and leaves the map empty, so
     * every index is then fetched from the service.
     */
    init {
        if (cacheFile.exists()) {
            try {
                cachedResultMap.putAll(gson.fromJson(cacheFile.readText(), Map::class.java) as Map<String, String>)
            } catch (e: Exception) {
                AsusLog.e(TAG, "init error", e)
            }
        }
    }

    fun clearCache() {
        AsusLog.i(TAG, "clearCache")
        // Clearing the map and deleting the file under the lock that onFinished holds while
        // writing keeps a write from landing between the two steps.
        synchronized(cachedResultMap) {
            cachedResultMap.clear()
            cacheFile.delete()
        }
    }

    private fun bindGetKeyService() {
        AsusLog.i(TAG, "bindGetKeyService")
        val intent = Intent()
        intent.component = ComponentName(
            "com.teltario.dm",
            "com.teltario.dm.keymaster.KeyMasterService")
        intent.setPackage("com.teltario.dm")

        try {
            // Binds as the user with id 0. A null handle makes the !! throw, and that case is
            // handled like a false return from the bind.
            val userHandle = Utils.getUserHandleById(context, 0)
            if (!context.bindServiceAsUser(intent, connection, Context.BIND_AUTO_CREATE, userHandle!!)) {
                throw IllegalStateException("bindServiceAsUser returned false")
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "bindService error", e)
            // On a bind failure every queued index gets BindServiceFailure and the queue is
            // emptied, so later geyKey calls start with no stale entries.
            mainHandler.post {
                synchronized(pendingFetchMap) {
                    pendingFetchMap.values.forEach { callbacks ->
                        callbacks.forEach { callback ->
                            callback.onKeyMasterResult(DmObject.Failure.BindServiceFailure)
                        }
                    }
                    pendingFetchMap.clear()
                }
            }
        }
    }

    private fun unbindGetKeyService() {
        AsusLog.i(TAG, "unbindGetKeyService")
        if (service != null) {
            context.unbindService(connection)
            service = null
        }
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, serviceBinder: IBinder) {
            AsusLog.i(TAG, "onServiceConnected")
            service = IKeyMasterService.Stub.asInterface(serviceBinder)

            try {
                synchronized(pendingFetchMap) {
                    // Sends one request per queued index. Entries stay in the map until their own
                    // reply removes them.
                    for (index in pendingFetchMap.keys) {
                        service?.getKey(index, object : IKeyMasterCallback.Stub() {
                            override fun onFinished(result: String?) {
                                AsusLog.i(TAG, "onFinished(): $index -> ${result?.let { Utils.abbr(it) }}")
                                val unpack: Unpack? = try {
                                    gson.fromJson(result, Unpack::class.java)
                                } catch (e: Exception) {
                                    AsusLog.e(TAG, "onFinished(): Unpack error", e)
                                    null
                                }

                                // Only retCode 200 counts as success. The whole map is rewritten
                                // to the file on each success so that the cache survives a
                                // restart.
                                if (unpack != null && unpack.retCode == 200) {
                                    synchronized(cachedResultMap) {
                                        cachedResultMap[index] = unpack.result
                                        cacheFile.writeText(gson.toJson(cachedResultMap))
                                    }
                                }

                                // Example: {"retCode":200,"result":"abc"} gives Success(false,
                                // "abc"), where false marks a service fetch and true a cache hit.
                                // {"retCode":500,"message":"x"} gives ServerFailure(500, "x"). A
                                // null or malformed reply gives UnpackFailure.
                                val dmObject = when {
                                    unpack == null -> DmObject.Failure.UnpackFailure
                                    unpack.retCode == 200 -> DmObject.Success(false, unpack.result)
                                    else -> DmObject.Failure.ServerFailure(unpack.retCode, unpack.message)
                                }
                                synchronized(pendingFetchMap) {
                                    pendingFetchMap[index]?.forEach { callback ->
                                        mainHandler.post { callback.onKeyMasterResult(dmObject) }
                                    }
                                    // Because the index is removed after notifying, a repeated
                                    // reply for it finds no callbacks.
                                    pendingFetchMap.remove(index)
                                }

                            }
                        })
                    }
                }
            } catch (e: Exception) {
                // If issuing the requests throws, every index still queued, including those
                // already requested, gets UnknownFailure and the queue is cleared.
                AsusLog.e(TAG, "getKey error", e)
                synchronized(pendingFetchMap) {
                    pendingFetchMap.values.forEach { callbacks ->
                        callbacks.forEach { callback ->
                            mainHandler.post { callback.onKeyMasterResult(DmObject.Failure.UnknownFailure(e.toString())) }
                        }
                    }
                    pendingFetchMap.clear()
                }
            } finally {
                // Unbinds right after the requests go out; the replies come back through the
                // callback stubs passed to getKey.
                unbindGetKeyService()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            AsusLog.i(TAG, "onServiceDisConnected")
            if (service != null) {
                service = null
            }
        }
    }

    /**
     * The shape of the JSON reply that onFinished parses.
     */
    private data class Unpack(
        val retCode: Int,
        val result: String,
        val message: String,
    )

    /**
     * On a cache hit the callback runs immediately with Success(true, …) and no service is bound.
     * Otherwise the callback is queued, and any current binding is dropped before binding again,
     * so that onServiceConnected runs and requests all queued indices.
     */
    fun geyKey(index: String, callback: KeyMasterCallback) {
        synchronized(cachedResultMap) {
            val result = cachedResultMap[index]
            if (result != null) {
                AsusLog.i(TAG, "geyKey(): From cache: $index")
                callback.onKeyMasterResult(DmObject.Success(true, result))
                return
            }
        }

        synchronized(pendingFetchMap) {
            AsusLog.i(TAG, "geyKey(): Fetching \"$index\" from server.")
            // Example: two calls for "k1" before any reply leave two callbacks under "k1", and one
            // reply answers both.
            pendingFetchMap[index] = pendingFetchMap[index]?.plus(callback) ?: listOf(callback)
        }

        if (service != null) unbindGetKeyService()
        bindGetKeyService()
    }
}
