/*
 * Binds to a screen recorder package's service and asks it, through a Messenger exchange, for a
 * media projection permission intent. grantIntent stores the listener and starts the bind. Once
 * connected, SkipConnection wraps the binder, creates a reply Messenger on the main looper and
 * sends one request that carries this app's package name. The first reply unbinds and passes the
 * intent to the listener, while a disconnect passes null instead. The listener is cleared after
 * either outcome, so a later event does not report again.
 */
package com.teltario.soundrecorder.voip.mediaproj

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils

class MediaProjSkipConnector(val context: Context) {
    interface Listener {
        fun onResult(intent: Intent?)
    }

    companion object {
        private const val TAG = "MediaProjSkipConnector"

        /**
         * Request code sent to the service. The reply code below also uses 0 because each
         * direction is read by a different side.
         */
        const val C2S_GET_MEDIA_PROJ_INTENT = 0

        const val S2C_RETRIEVE_MEDIA_PROJ_INTENT = 0

        /**
         * Bundle key under which the request carries the caller's package name.
         */
        const val KEY_PKG = "packageName"
    }


    private val serviceConnection = SkipConnection()

    private var mService: Messenger? = null
    private var mMessenger: Messenger? = null
    public var mListener: Listener? = null


    /**
     * @return  true if successfully request intent from ScreenRecorder app,
     *          false when there is no recorder app or can't connect to it.
     */
    public fun grantIntent(listener: Listener): Boolean {
        // Stored before binding because the result arrives later, in SkipConnection callbacks.
        mListener = listener

        // Bind to recorder app
        val intent = Intent()
        intent.setPackage("com.teltario.screenrecorder")
        intent.action = "com.teltario.screenrecorder.MEDIA_PROJECTION_SKIP"
        try {
            // Bind to intent service
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                AsusLog.e(TAG, "Cannot bind service.")
                return false
            }
        } catch (ex: Exception) {
            AsusLog.e(TAG, "Failed to connect to service.", ex)
            return false
        }


        // True only means the bind has started, and the intent arrives later through the listener.
        return true
    }


    inner class SkipConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            AsusLog.d(TAG, "onServiceConnected()")
            mService = Messenger(iBinder)
            mMessenger = Messenger(object :
                Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    AsusLog.d(TAG, "handleMessage: msg.obj = ${msg.obj}")
                    // Unbinding on the first reply ends the exchange, so one request gets one
                    // answer.
                    Utils.tryUnbindService(context, this@SkipConnection)

                    // Handle result

                    when (msg.what) {
                        S2C_RETRIEVE_MEDIA_PROJ_INTENT -> {
                            // The safe cast turns an obj that is not an Intent into null.
                            mListener?.onResult(msg.obj as? Intent)
                        }
                    }

                    mListener = null
                }
            })

            // Ask the recorder app to grant intent
            val msg = Message.obtain(null, C2S_GET_MEDIA_PROJ_INTENT)
            // replyTo tells the service where to send the intent back.
            msg.replyTo = this@MediaProjSkipConnector.mMessenger
            msg.data.putString(KEY_PKG, context.packageName)

            mService?.send(msg)
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            AsusLog.d(TAG, "onServiceDisconnected()")
            Utils.tryUnbindService(context, this)
            // Null tells the caller that no intent was obtained, and MediaProjectionHandle then
            // reports Fail.
            mListener?.onResult(null)
            mListener = null
        }
    }
}
