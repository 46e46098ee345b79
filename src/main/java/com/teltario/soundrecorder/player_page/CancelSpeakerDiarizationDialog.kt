/*
 * Asks the user to confirm cancelling speaker identification. OK shows a toast and tells
 * SpeakerService to stop diarizing, while Cancel only dismisses. TAG is the constant fragment tag.
 */
package com.teltario.soundrecorder.player_page

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.speaker.SpeakerService
import com.teltario.soundrecorder.common.utils.toast

class CancelSpeakerDiarizationDialog : DialogFragment() {
    companion object {
        const val TAG = "CancelSpeakerDiarizationDialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_cancel_speaker_identification)
            .setMessage(R.string.dialog_message_cancel_speaker_identification)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                toast(R.string.toast_speaker_identification_canceled)
                // requireContext runs inside the click callback, so it throws if the fragment is
                // no longer attached by then.
                SpeakerService.stopDiarizeRecording(requireContext())
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
    }
}
