/*
 * Obtains a MediaProjection and reports the outcome to registered MediaProjectionListener objects.
 * prepare reuses a cached permission intent when there is one. Otherwise it asks the recorder
 * service through MediaProjSkipConnector, and if that bind cannot start, it launches
 * PermissionEmptyActivity to show the system capture dialog, whose result comes back through a
 * ResultReceiver. These paths store the intent in resultIntent and end in initMediaProjection,
 * which creates the projection and notifies Ready or Fail. A callback on each projection closes it
 * and notifies onProjectionLost when the current projection stops.
 */
package com.teltario.soundrecorder.voip.mediaproj

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.voip.Registry

/**
 * A class to handle media projection.
 *
 * You can call [prepare] to init media projection,
 * and wait the result in the registered listeners.
 */
class MediaProjectionHandle(private val context: Context) :
    Registry<MediaProjectionListener> {
    // region Companion
    companion object {
        private const val TAG = "MediaProjectionHandle"

        /**
         * The handle and PermissionEmptyActivity share these keys: one names the receiver extra,
         * the other the result bundle entry.
         */
        private const val PERMISSION_INTENT_KEY = "permission_intent"
        private const val PERMISSION_LISTENER_KEY = "permission_listener"
    }
    // endregion

    var mediaProjection: MediaProjection? = null
        private set

    /**
     * Kept after a grant so that later prepare calls skip both the service and the dialog. It
     * stays null until a grant, and a refusal sets it back to null.
     */
    private var resultIntent: Intent? = null


    // region Public methods
    fun prepare() {
        val intent = resultIntent
        when {
            // With both values cached the answer is Ready at once. With an intent but no
            // projection, for example after close or a stop, the projection is created again from
            // the cached intent.
            intent != null -> {
                if (mediaProjection != null) {
                    notifyListeners { onPrepareFinish(PrepareResult.Ready) }
                } else {
                    initMediaProjection()
                }
            }

            else -> {
                MediaProjSkipConnector(context).let { skipConnector ->
                    if (skipConnector.grantIntent(object: MediaProjSkipConnector.Listener {
                            override fun onResult(resultIntent: Intent?) {
                                AsusLog.d(TAG, "onResult: $resultIntent")

                                // The users should grant the permission for the recorder to function correctly.
                                // once you've interacted with the media projection permission, you can't use audio record.
                                // the way to prevent this bug is closing the media projection right away.
                                resultIntent?.let {
                                    AsusLog.d(TAG, "onResult(): Create media projection and close it right away to avoid the AudioRecord creation failure.")
                                    context.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, it)?.stop()
                                }
                                // Stored even when null, so that initMediaProjection then reports
                                // Fail.
                                this@MediaProjectionHandle.resultIntent = resultIntent
                                initMediaProjection()
                            }
                        }) == false
                    ) {
                        // grantIntent returns false when the service cannot be bound, so the user
                        // is asked through the system dialog instead.
                        grantPermissionByDialog()
                    }
                }
            }
        }
    }

    private fun grantPermissionByDialog() {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity.
        context.startActivity(
            Intent(context, PermissionEmptyActivity::class.java)
                .putExtra(PERMISSION_LISTENER_KEY, object : ResultReceiver(Handler(Looper.getMainLooper())) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        // Any code other than RESULT_OK leaves resultIntent null. For example, a
                        // cancelled dialog returns RESULT_CANCELED, and initMediaProjection then
                        // reports Fail.
                        this@MediaProjectionHandle.resultIntent = resultData
                            ?.takeIf { resultCode == Activity.RESULT_OK }
                            ?.getParcelable(PERMISSION_INTENT_KEY, Intent::class.java)
                        initMediaProjection()
                    }
                })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun initMediaProjection() {
        val intent = resultIntent
        if (intent == null) {
            notifyListeners { onPrepareFinish(PrepareResult.Fail) }
        } else {
            mediaProjection = context
                .getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(Activity.RESULT_OK, intent)

            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                // Records the projection this callback was registered on, so that a stop of an
                // older projection can be told apart from a stop of the current one.
                private val owner = mediaProjection

                override fun onStop() {
                    AsusLog.d(TAG, "MediaProjection.onStop(): projection has stopped.")
                    owner?.unregisterCallback(this)
                    // If the field has been cleared or replaced since, the stale stop must not
                    // close the newer projection or report a loss for it.
                    if (mediaProjection !== owner) return
                    close()
                    notifyListeners { onProjectionLost() }
                }
            }, Handler(Looper.getMainLooper()))

            // getMediaProjection may return null, which is reported as Fail.
            val prepareResult =
                if (mediaProjection != null) {
                    PrepareResult.Ready
                } else {
                    PrepareResult.Fail
                }
            notifyListeners { onPrepareFinish(prepareResult) }
        }
    }

    fun close() {
        AsusLog.i(TAG, "close()")
        mediaProjection?.stop()
        // Once the field is cleared, a later onStop for this projection finds mediaProjection !==
        // owner and returns without reporting a loss.
        mediaProjection = null
    }
    // endregion


    // region Nested class
    class PermissionEmptyActivity : AppCompatActivity() {
        /**
         * Initialised as a field so that it is registered before the activity starts, as the
         * Activity Result API requires.
         */
        private val permissionLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // Passes the dialog's result code and data Intent to the ResultReceiver from the
                // launching Intent, then finishes.
                AsusLog.d(TAG, "media projection dialog clicked, resultCode = ${it.resultCode}")
                (intent?.getParcelableExtra(PERMISSION_LISTENER_KEY, ResultReceiver::class.java))
                    ?.send(it.resultCode, bundleOf(PERMISSION_INTENT_KEY to it.data))
                finish()
            }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Launches only on first creation. After a recreation the result still reaches this
            // launcher, so launching again would show a second dialog.
            if (savedInstanceState == null) {
                permissionLauncher.launch(
                    getSystemService(MediaProjectionManager::class.java)
                        .createScreenCaptureIntent()
                )
            }
        }
    }
    // endregion
}
