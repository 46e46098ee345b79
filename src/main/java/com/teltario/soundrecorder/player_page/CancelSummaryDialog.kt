/*
 * Asks the user to confirm cancelling a summary. OK shows a toast, cancels summarising on the
 * shared SummaryViewModel and then finishes the host activity.
 */
package com.teltario.soundrecorder.player_page

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.summary.SummaryViewModel

class CancelSummaryDialog : DialogFragment() {

    companion object {
        const val TAG = "CancelSummaryDialog"
    }

    /**
     * activityViewModels returns the instance scoped to the host activity, which is the same
     * object other fragments of that activity get.
     */
    private val summaryViewModel: SummaryViewModel by activityViewModels()

    init {
        // With isCancelable false, the back key and taps outside do not dismiss the dialog, so
        // only its two buttons close it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_cancel_summarizing)
            .setMessage(R.string.dialog_message_cancel_summarizing)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                toast(R.string.toast_summary_canceled)
                summaryViewModel.cancelSummarize()
                // When the fragment is detached, activity is null and finish is skipped.
                activity?.finish()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
    }
}
