package com.teltario.soundrecorder.common.permission

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import java.util.WeakHashMap

/**
 * Handles CTA consent management and dialog interaction.
 * Implementations must be a [Context].
 */
interface CtaCheck {
    /**
     * Interface to receive callback after dialog interaction.
     */
    fun interface Listener {
        /**
         * Called when the user interacts with the CTA dialog.
         *
         * @param allow Indicates whether the user allowed (true) or denied (false) the consent.
         */
        fun onFinish(allow: Boolean)
    }

    /**
     * Shows the CTA dialog if applicable.
     * It is recommended to invoke this function on the Main thread to ensure that the dialog is displayed without any delays.
     * If you are initiating this from a background thread, consider using withContext.
     *
     * @param cta The consent info containing the message and button labels.
     * @param showIfReadDenyFromPref Whether to show the dialog again when a denial is already stored.
     * @param listener The callback listener for dialog interaction.
     */
    fun showCtaDialog(cta: Cta, showIfReadDenyFromPref: Boolean = false, listener: Listener) {
        // Implementers must be a Context; any other implementer fails here with
        // IllegalArgumentException.
        require(this is Context)
        // Outside CN devices consent counts as granted, with no dialog shown and nothing stored.
        if (!SkuUtils.isCNDevice) {
            listener.onFinish(true); return
        }
        val context = this as Context
        // Read as three states: true, false, or null when nothing is stored yet. Null always goes
        // on to show the dialog.
        val isCtaConfirmed = cta.isAllow(context)
        // If a choice is already stored (and a denial need not be asked again), report it directly.
        if (isCtaConfirmed == true || (isCtaConfirmed == false && !showIfReadDenyFromPref)) {
            listener.onFinish(isCtaConfirmed == true)
            return
        }

        // Set 'Privacy Statement' in the dialog as a clickable text to navigate to its respective page.
        val agreementReadTitle = context.getString(R.string.cta_personal_data_statement_title)
        val mainMessage = context.getString(cta.message) + "\n\n" + context.getString(
            R.string.cta_quotation_text,
            agreementReadTitle
        )
        // The span covers the first occurrence of the title, so the formatted quotation text must
        // contain it for the range to be valid.
        val spanceStart = mainMessage.indexOf(agreementReadTitle)
        val spanceEnd = spanceStart + agreementReadTitle.length

        val clickableSpan = SpannableString(mainMessage)
        clickableSpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AsusLog.d(TAG, "showCtaDialog(): clickableSpan.onClick()")
                context.launchCtaPrivacyPage()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ds.linkColor
                ds.isUnderlineText = true
            }
        }, spanceStart, spanceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val ctaView = context.getSystemService(LayoutInflater::class.java).inflate(R.layout.dialog_cta, null)
        ctaView.findViewById<TextView>(R.id.dialog_cta_message)?.apply {
            text = clickableSpan
            // A transparent highlight stops a coloured block from flashing over the link when it
            // is tapped.
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Dismiss existing dialog if present.
        dialogs[this@CtaCheck]?.dismiss()
        // Configure and display the new dialog to prompt user for permission.
        AsusLog.d(TAG, "showCtaDialog(): cta = $cta")
        // Keyed by this checker, so each checker has at most one dialog. The entry is dropped when
        // a lifecycle-owning context is destroyed, so the context can be collected.
        (this as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dialogs.remove(this@CtaCheck)
        })
        dialogs[this@CtaCheck] = AlertDialog.Builder(context).apply {
            setTitle(cta.title)
            setView(ctaView)
            setPositiveButton(cta.positive) { _, _ ->
                cta.setAllow(context)
                AsusLog.i(TAG, "showCtaDialog(${cta}): Positive button clicked.")
                // Remove the dialog from the map once it's interacted with.
                dialogs.remove(this@CtaCheck)
                listener.onFinish(true)
            }
            setNegativeButton(cta.negative) { _, _ ->
                cta.setDeny(context)
                AsusLog.i(TAG, "showCtaDialog(${cta}): Negative button clicked.")
                // Remove the dialog from the map once it's interacted with.
                dialogs.remove(this@CtaCheck)
                listener.onFinish(false)
            }
            // Back and outside taps cannot close the dialog, so the listener only hears back
            // through one of the two buttons.
            setCancelable(false)
        }.show()
    }

    /**
     * The dialog map is shared by every implementer, so it is only touched by key.
     */
    companion object {
        private const val TAG = "CtaCheck"

        /**
         * Currently shown dialog per checker, held with weak keys.
         */
        private val dialogs = WeakHashMap<CtaCheck, AlertDialog?>()

        /**
         * Launches an activity to show the CTA privacy statement.
         */
        @JvmStatic
        fun Context.launchCtaPrivacyPage() {
            val intent = Intent(this, OnDevicePersonalDataStatementActivity::class.java)
            startActivity(intent)
        }
    }
}
