/*
 * Warns when a recording's duration is over a fixed limit and tells the caller through action
 * whether it was.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.Recording

object DurationExceedDialog {
    fun showIfNeed(
        context: Context,
        recording: Recording,
        action: (isExceed: Boolean) -> Unit
    ) {
        // Strictly greater, so a duration of exactly 7200000 counts as within the limit.
        if (recording.duration > 7200000) {
            AlertDialog.Builder(context)
                .setTitle(
                    context.getString(
                        R.string.ai_cloud_service_quota_exceeded,
                        context.getString(R.string.ai_cloud_service_quota)
                    )
                )
                .setMessage(
                    context.getString(
                        R.string.ai_cloud_service_quota_exceeded_content,
                        context.getString(R.string.ai_cloud_service_quota),
                        context.getString(R.string.privacy_protection_service)
                    )
                )
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    //Do nothing
                }
                .show()

            // show() does not block, so this runs at once while the warning is still on screen; OK
            // only dismisses it.
            action(true)
        } else {
            action(false)
        }
    }

}
