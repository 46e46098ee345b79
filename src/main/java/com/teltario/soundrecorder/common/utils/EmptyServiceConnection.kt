package com.teltario.soundrecorder.common.utils

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * A connection that only keeps a service bound (and so alive) while the binder is not used; the
 * callbacks are logged and do nothing else.
 */
class EmptyServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        AsusLog.d(TAG, "onServiceConnected(): $name")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        AsusLog.d(TAG, "onServiceDisconnected(): $name")
    }

    private companion object {
        const val TAG = "EmptyServiceConnection"
    }
}
