package com.teltario.soundrecorder.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.util.WeakHashMap

/**
 * Context-keyed WeakHashMap for storing toast instances.
 * Used by Context.toast() to cancel previous toast with same context before showing a new one.
 */
private val toastMap = WeakHashMap<Context, Toast>()

/**
 * Helper function which show Toast. Prevent Toast spamming by cancelling
 * previous toast with the same context key before showing a new one.
 */
fun Context.toast(message: String, durationLong: Boolean = false) {
    val runnable = Runnable {
        // Cancel any previous toast from the same context to prevent spamming.
        toastMap[this]?.cancel()
        val toast = Toast.makeText(
            this,
            message,
            if (durationLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        )
        // Stored so the next call with the same context can cancel this toast; the weak key lets
        // the entry go once the context is collected.
        toastMap[this] = toast
        toast.addCallback(object : Toast.Callback() {
            override fun onToastHidden() {
                // Once the toast is hidden, its map entry and this callback are removed.
                if (toastMap[this@toast] === toast) toastMap.remove(this@toast)
                toast.removeCallback(this)
            }
        })
        toast.show()
    }

    // The toast is always created and shown on the main looper; calls from other threads are
    // posted there.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
    } else {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

fun Context.toast(messageStrId: Int, durationLong: Boolean = false) {
    toast(this.getString(messageStrId), durationLong)
}

fun Fragment.toast(message: String, durationLong: Boolean = false) {
    // Does nothing while the fragment has no context.
    context?.toast(message, durationLong)
}

fun Fragment.toast(messageStrId: Int, durationLong: Boolean = false) {
    context?.toast(messageStrId, durationLong)
}
