/*
 * Shows a rename dialog for the speaker of the sentences that the shared TranscriptFileViewModel
 * has marked, and writes the new name back through that view model. onCreateDialog prefills the
 * field with the first marked sentence's voiceId. OK applies the trimmed text either to the marked
 * sentences or to every sentence with that voiceId. A text watcher keeps OK enabled only while the
 * field is not blank, and onDismiss clears the marking.
 */
package com.teltario.soundrecorder.transcription

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.databinding.DialogSpeakerEditorBinding
import com.teltario.soundrecorder.repository.Sentence

class SpeakerRenameDialog : DialogFragment() {
    companion object {
        const val TAG = "SpeakerRenameDialog"
    }

    private val transcriptFileViewModel: TranscriptFileViewModel by activityViewModels()
    private var binding: DialogSpeakerEditorBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no marked sentences, the default dialog is returned and none of the views below are
        // built.
        val sentences = transcriptFileViewModel.renamingSpeakerOfSentence.value
            ?: return super.onCreateDialog(savedInstanceState)
        // A null voiceId titles the dialog with the other-speakers string and disables the
        // all-speakers radio button.
        val initVoiceId = sentences.firstOrNull()?.voiceId

        binding = DialogSpeakerEditorBinding.inflate(layoutInflater)
        binding?.editText?.setText(initVoiceId)
        // The watcher is attached after setText so the prefill never reaches it while alertDialog
        // is still uninitialized.
        binding?.editText?.addTextChangedListener(textWatcher)
        binding?.radioButtonAll?.isEnabled = initVoiceId != null

        alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(
                getString(
                    R.string.rename_something,
                    initVoiceId ?: getString(R.string.other_speakers)
                )
            )
            .setView(binding!!.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newVoiceId = binding!!.editText.text.toString().trim()

                // Rename only the chosen sentences, or every sentence of the same speaker
                if (binding?.radioButtonThis?.isChecked == true) {
                    transcriptFileViewModel.updateVoiceId(sentences, newVoiceId)
                } else {
                    // Matches on the old voiceId, so renaming "Speaker 1" here also changes
                    // sentences outside the marked list.
                    val allSpeakers = transcriptFileViewModel.sentences.value?.filter {
                        it.voiceId == initVoiceId
                    }
                    transcriptFileViewModel.updateVoiceId(allSpeakers!!, newVoiceId)
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The watcher only reacts to later edits, so OK's initial enabled state is set once the
        // dialog is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                binding?.editText?.text?.isNotBlank() == true
        }

        binding?.editText?.requestFocus()

        return alertDialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether by OK, cancel or touching outside.
        transcriptFileViewModel.setRenamingSpeakerOfSentences(null)
        binding?.editText?.removeTextChangedListener(textWatcher)
    }

    private lateinit var alertDialog: AlertDialog
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = editable.toString().isNotBlank()
        }
    }
}
