/*
 * Shows a consent dialog for a Cta item and reports the user's choice through Listener. On devices
 * that SkuUtils does not report as CN, it answers true at once. The implementing object must
 * itself be a Context. It is also the key in a weak map that holds its current dialog, so each
 * implementer has at most one dialog open, and a new call dismisses the old one. The message ends
 * with a clickable privacy statement title that opens OnDevicePersonalDataStatementActivity.
 * Pressing a button stores the decision in the Cta, drops the map entry, then calls the listener.
 */
package com.teltario.soundrecorder.permission

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.common.SkuUtils
import java.lang.ref.WeakReference
import java.util.WeakHashMap

interface CtaCheck {
    fun interface Listener {
        fun onFinish(result: Boolean)
    }

    companion object {
        /**
         * Weak keys and weak dialog references let a finished implementer and its dialog be
         * collected without explicit cleanup. An entry only tracks which dialog to dismiss on the
         * next call.
         */
        private val dialogs = WeakHashMap<CtaCheck, WeakReference<AlertDialog>>()

        /**
         * Start the On-Device Personal Data Statement (CTA) privacy policy page.
         */
        @JvmStatic
        fun Context.launchCtaPrivacyPage() {
            startActivity(Intent(this, OnDevicePersonalDataStatementActivity::class.java))
        }
    }

    /**
     * Show CTA dialog if needed, and return its result.
     * @param listener Will be called with the `true`, if user allow the CTA.
     */
    fun showCtaDialog(cta: Cta, forceCheck: Boolean = false, listener: Listener) {
        // Throws IllegalArgumentException when the implementer is not a Context, since the
        // strings, the layout, the dialog and the privacy page all need one.
        require(this is Context)

        if (!SkuUtils.isCNDevice()) {
            listener.onFinish(true)
            return
        }
        val context: Context = this

        val allow = cta.isAllow(context)

        // A stored allow returns true at once, and a stored deny returns false unless forceCheck
        // asks to show the dialog again. Any other result from isAllow falls through to the
        // dialog.
        if (allow == true || (allow == false && !forceCheck)) {
            listener.onFinish(allow)
            return
        }

        val ctaPrivacyStatementTitle =
            context.getString(R.string.cta_personal_data_statement_title)
        val ctaMessage = context.getString(cta.message) +
                "\n\n" + context.getString(R.string.cta_quotation_text, ctaPrivacyStatementTitle)

        // indexOf finds the first occurrence of the title, so the link covers the first place the
        // title appears in the joined text, even if that is inside the Cta message.
        val start = ctaMessage.indexOf(ctaPrivacyStatementTitle)
        val end = start + ctaPrivacyStatementTitle.length
        val ss = SpannableString(ctaMessage)

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AsusLog.d("CtaCheck", "showCtaDialog(): clickableSpan.onClick()")
                (this@CtaCheck as Context).launchCtaPrivacyPage()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ds.linkColor
                ds.isUnderlineText = true
            }
        }

        ss.setSpan(clickableSpan, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        val contentView = context.getSystemService(LayoutInflater::class.java)
            .inflate(R.layout.dialog_cta, null)
        val messageView = contentView.findViewById<TextView>(R.id.dialog_cta_message)
        messageView?.apply {
            setText(ss)
            setHighlightColor(Color.TRANSPARENT) // prevent TextView change color after click
            // LinkMovementMethod routes touches to the ClickableSpan; without it the title would
            // not react to clicks.
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Dismissing an earlier dialog here does not call that dialog's listener, because only the
        // button handlers below report a result.
        dialogs[this]?.get()?.dismiss()
        AsusLog.d("CtaCheck", "showCtaDialog(): cta = ${cta}")

        // Not cancelable, so the dialog only ends through one of the two buttons or by a later
        // call replacing it.
        dialogs[this] = WeakReference(AlertDialog.Builder(context)
            .setTitle(cta.title)
            .setView(contentView)
            .setPositiveButton(cta.positive) { _, _ ->
                cta.setAllow(context)
                AsusLog.i("CtaCheck", "showCtaDialog($cta): Positive button clicked.")
                dialogs.remove(this)
                listener.onFinish(true)
            }
            .setNegativeButton(cta.negative) { _, _ ->
                cta.setDeny(context)
                AsusLog.i("CtaCheck", "showCtaDialog($cta): Negative button clicked.")
                dialogs.remove(this)
                listener.onFinish(false)
            }
            .setCancelable(false)
            .show())
    }
}
