/*
 * Confirmation dialog for stopping the transcription of one recording, with the recording's title
 * quoted in the message. The recording is kept in the fragment arguments and read back through a
 * getter each time it is used. On OK, the transcript currently held by the activity-scoped
 * TranscriptFileViewModel, if there is one, goes to stopTranscribe, and then a toast is shown.
 */
package com.teltario.soundrecorder.player_page

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.transcription.TranscriptFileViewModel

class CancelTranscriptDialog() : DialogFragment() {

    /**
     * The recording rides in the arguments, so the dialog can be rebuilt (rotation, process
     * restore) through the no-argument constructor.
     */
    constructor(recording: Recording) : this() {
        arguments = bundleOf(ARG_RECORDING to recording)
    }

    /**
     * requireArguments throws if no arguments were set, as happens when only the no-argument
     * constructor ran. The cast assumes the stored value is a Recording.
     */
    private val recording: Recording
        get() = requireArguments().getSerializable(ARG_RECORDING) as Recording

    companion object {
        const val TAG = "CancelTranscriptDialog"
        private const val ARG_RECORDING = "recording"
    }

    private val transcriptViewModel: TranscriptFileViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_cancel_transcribing)
            .setMessage(getString(R.string.dialog_message_cancel_transcribing, "\"${recording.title}\""))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                transcriptViewModel.transcript.value?.let { transcript: Transcript ->
                    transcriptViewModel.stopTranscribe(transcript)
                }
                // The toast shows even when the transcript value was null and nothing was stopped.
                toast(R.string.toast_transcription_canceled)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
    }
}
