/*
 * Builds a dialog of checkboxes for choosing which speakers to show, using the speaker list,
 * current filter and colours from a view model shared with the activity. A working copy of the
 * filter is edited by a "select all" checkbox and one checkbox per speaker. Each listener updates
 * that set, then resets the other checkboxes with their listeners detached so they don't trigger
 * each other. OK stays disabled while the set is empty and, when pressed, writes the set back to
 * the view model; Cancel leaves the view model untouched.
 */
package com.teltario.soundrecorder.transcription

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.databinding.SpeakerIdItemBinding

class SpeakerFilterDialog : DialogFragment() {
    /**
     * Converts 56 density-independent pixels to pixels, e.g. density 2.0 gives 112; it is lazy
     * because the context is only available once the fragment is attached.
     */
    private val itemViewHeight: Int by lazy {
        (requireContext().resources.displayMetrics.density * 56).toInt()
    }
    private val transcriptFileViewModel: TranscriptFileViewModel by activityViewModels()

    private fun createSpeakerIdItemBinding(): SpeakerIdItemBinding {
        val speakerViewBinding = SpeakerIdItemBinding.inflate(layoutInflater)
        speakerViewBinding.run {
            root.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                itemViewHeight
            )
            // Tapping anywhere on the row clicks the checkbox, so its checked-change listener runs
            // as if the box itself were tapped.
            root.setOnClickListener {
                speakerIdCheckBox.performClick()
            }
            speakerIdName.isClickable = false
        }
        return speakerViewBinding
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Get list of speakers and selected speakers from view model
        val allSpeakers =
            transcriptFileViewModel.distinctSpeakers.value

        // When no filter has been set yet, every speaker starts selected; the copy keeps edits
        // local until OK is pressed.
        val filteredSpeakers: MutableSet<String> = (transcriptFileViewModel.filteredSpeakers.value
            ?: allSpeakers).toMutableSet()

        val speakerColors =
            transcriptFileViewModel.speakerColors.value

        val selectAllBinding = createSpeakerIdItemBinding()
        val selectOneBindings = mutableListOf<SpeakerIdItemBinding>()
        // Stays null until the dialog is built near the end; the listeners capture this variable,
        // and enablePositiveButton ignores null.
        var dialog: AlertDialog? = null
        // Declared before either listener exists so that the two listeners can refer to each
        // other.
        var selectOneCheckListener: CompoundButton.OnCheckedChangeListener? = null
        val selectAllCheckListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            // Run through all checkbox: check or uncheck all
            if (isChecked) {
                filteredSpeakers.addAll(allSpeakers)
            } else {
                filteredSpeakers.clear()
            }

            enablePositiveButton(dialog, filteredSpeakers.size > 0)

            // Apply update to all
            selectOneBindings.onEach {
                it.speakerIdCheckBox.setOnCheckedChangeListener(null)
            }.onEach {
                it.speakerIdCheckBox.isChecked =
                    filteredSpeakers.contains(it.speakerIdName.text)
            }.onEach {
                it.speakerIdCheckBox.setOnCheckedChangeListener(selectOneCheckListener)
            }
        }
        selectOneCheckListener = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // The tag holds the speaker id assigned when the row was built.
                filteredSpeakers.add(compoundButton.tag as String)
            } else {
                filteredSpeakers.remove(compoundButton.tag as String)
            }

            enablePositiveButton(dialog, filteredSpeakers.size > 0)

            selectAllBinding.speakerIdCheckBox.setOnCheckedChangeListener(null)
            // Select-all is checked only when every speaker is chosen, e.g. 3 of 3 checks it and 2
            // of 3 unchecks it; its listener is detached so unchecking it here doesn't clear the
            // whole set.
            selectAllBinding.speakerIdCheckBox.isChecked =
                filteredSpeakers.size == allSpeakers.size

            selectAllBinding.speakerIdCheckBox.setOnCheckedChangeListener(selectAllCheckListener)
        }
        selectAllBinding.run {
            speakerIdName.text = getString(R.string.selectAll)
            speakerIdName.setTextColor(requireContext().getColor(R.color.colorOnBackground))
            // The select-all row drops the background and padding that speaker rows use as a
            // coloured label.
            speakerIdName.background = null
            speakerIdName.setPadding(0, 0, 0, 0)
            speakerIdCheckBox.isChecked = filteredSpeakers.size == allSpeakers.size
            speakerIdCheckBox.setOnCheckedChangeListener(selectAllCheckListener)
        }
        contentView.addView(selectAllBinding.root)

        allSpeakers.onEach { speakerId ->
            val itemBinding = createSpeakerIdItemBinding()
            itemBinding.run {
                speakerIdName.text = speakerId
                // Speakers without an entry in the colour map fall back to UNKNOWN_SPEAKER_COLOR.
                speakerIdName.backgroundTintList = ColorStateList.valueOf(
                    speakerColors[speakerId] ?: UNKNOWN_SPEAKER_COLOR
                )
                speakerIdCheckBox.isChecked = filteredSpeakers.contains(speakerId)
                speakerIdCheckBox.tag = speakerId
                speakerIdCheckBox.setOnCheckedChangeListener(selectOneCheckListener)
            }
            selectOneBindings.add(itemBinding)
            contentView.addView(itemBinding.root)
        }

        val scrollView = ScrollView(requireContext())
        scrollView.addView(
            contentView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val alertDialog = AlertDialog.Builder(requireContext()).run {
            setTitle(R.string.filter_speakers)
            setView(scrollView)

            setPositiveButton(android.R.string.ok) { _, _ ->
                transcriptFileViewModel.setFilteredSpeakers(filteredSpeakers.toList())
            }
            setNegativeButton(android.R.string.cancel) { _, _ -> }
            create()
        }

        // Dialog buttons exist only once the dialog is shown, so the initial enabled state is
        // applied here, after dialog has been assigned.
        alertDialog.setOnShowListener {
            enablePositiveButton(dialog, filteredSpeakers.size > 0)
        }

        dialog = alertDialog

        return alertDialog
    }

    private fun enablePositiveButton(alertDialog: AlertDialog?, enable: Boolean) {
        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enable
    }

    companion object {
        const val TAG = "SpeakerFilterDialog"
        /**
         * toInt is needed because this ARGB literal is larger than Int.MAX_VALUE, so Kotlin reads
         * it as a Long.
         */
        const val UNKNOWN_SPEAKER_COLOR = 0xFF7F7F7F.toInt()
    }
}
