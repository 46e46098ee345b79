/*
 * Puts an action behind a one-time generative AI notice. If the stored setting says the notice was
 * agreed, the action runs at once. Otherwise a dialog with a tappable link is shown, and the
 * action runs only when the user agrees. Agreeing saves the setting and reports it to analytics,
 * so later calls skip the dialog. Declining does nothing, so the prompt appears again next time.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.UserData
import com.teltario.soundrecorder.common.analytic.UserDataCollection
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

object GenerativeAiWarningDialog {

    private const val TAG = "GenerativeAiWarningDialog"

    fun showIfNeed(context: Context, actionOfAgree: () -> Unit) {
        val isGenerativeAiWarningAgreed = getSetting(context, Settings.IsGenerativeAiWarningAgreed)
        if (isGenerativeAiWarningAgreed.get()) {
            actionOfAgree.invoke()
            return
        }
        val hyperlink = context.getString(R.string.dialog_generative_ai_v2_hyperlink)
        val message = context.getString(
            R.string.dialog_generative_ai_v2_message, hyperlink)
        val richMessage = SpannableStringBuilder(message).apply {
            // Set the hyperlink
            val index = message.indexOf(hyperlink)
            // If the link text does not appear in the formatted message, the message shows as
            // plain text with no span.
            if (index < 0) return@apply

            setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        try {
                            // The intent targets only the system settings package; if starting it
                            // fails, the error is logged and its text shown as a toast.
                            context.startActivity(
                                Intent("android.settings.GENERATIVE_AI_TERMS")
                                    .setPackage("com.android.settings")
                            )
                        } catch (e: Exception) {
                            AsusLog.w(TAG, "Failed to start activity", e)
                            context.toast(e.toString())
                        }
                    }

                }, index, index + hyperlink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dialog_generative_ai_v2_title)
            .setMessage(richMessage)
            .setPositiveButton(R.string.dialog_generative_ai_v2_positive) { _, _ ->
                isGenerativeAiWarningAgreed.put(true)
                // Agreement is reported only when it is given in this dialog, never on the
                // early-return path.
                UserDataCollection.send(UserData.GenerativeAiStatement, true)
                actionOfAgree.invoke()
            }
            .setNegativeButton(R.string.dialog_generative_ai_v2_negative) { _, _ -> }
            .show()
        // The message view can be found only after show(), and without LinkMovementMethod the
        // clickable span would not react to taps.
        val messageView = dialog.findViewById<TextView>(android.R.id.message)
        if (messageView != null) {
            messageView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
