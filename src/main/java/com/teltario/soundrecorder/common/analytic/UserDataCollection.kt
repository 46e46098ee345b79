/*
 * Writes one user data setting as a JSON text entry to the system DropBox under the app_settings
 * tag, with the package name and a fixed version string. The value is stored through toString, and
 * nothing is written when the DropBox service is unavailable.
 */
package com.teltario.soundrecorder.common.analytic

import android.content.Context
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.utils.AsusLog
import android.os.DropBoxManager
import com.google.gson.Gson

object UserDataCollection {
    private const val TAG = "UserDataCollection"

    fun <T> send(userData: UserData<T>, value: T) {
        AsusLog.i(TAG, "send: $userData = $value")

        val context = App.appContext
        val tag = "app_settings"
        val text = Gson().toJson(mapOf(
            "package" to context.packageName,
            "version" to "9.20.0.60_250519",
            userData.key to value.toString(),
        ))

        // Output data to dropbox.
        val dropBoxManager = context.getSystemService(Context.DROPBOX_SERVICE) as? DropBoxManager
        dropBoxManager?.addText(tag, text)
    }
}
