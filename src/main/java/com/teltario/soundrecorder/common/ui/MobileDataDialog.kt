/*
 * Runs the given action at once, or first asks for confirmation in an OK/Cancel dialog when
 * Utils.checkHasMobileNetworkOnly returns true. Cancel closes the dialog without running the
 * action.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.Utils

object MobileDataDialog {

    fun showIfNeed(context: Context, actionOfAgree: () -> Unit) {
        if (Utils.checkHasMobileNetworkOnly(context)) {
            AlertDialog.Builder(context)
                .setTitle(R.string.upload_dialog_title)
                .setMessage(R.string.upload_dialog_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    actionOfAgree.invoke()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            actionOfAgree.invoke()
        }
    }
}
