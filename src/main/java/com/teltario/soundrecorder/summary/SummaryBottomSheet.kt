/*
 * Shows a recording's summary in a bottom sheet, using the SummaryViewModel shared with the host
 * activity. Summary UI state is mapped into the private State and collected while the fragment is
 * started; each value decides which of the button group, the time-left text, the segment list and
 * the no-summary message are visible. Copy and share read the current recordingDetail snapshot,
 * pick one summary, and send an analytics event. Summarization errors are appended to the
 * no-summary message, and a shown event is sent once per view creation.
 */
package com.teltario.soundrecorder.summary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.summarizer.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.FragmentBottomSheetSummaryBinding
import com.teltario.soundrecorder.repository.Summary
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SummaryBottomSheet : BottomSheetDialogFragment() {
    /**
     * Scoped to the activity, so this sheet sees the same recording and summary state as the
     * activity and its other fragments.
     */
    private val viewModel: SummaryViewModel by activityViewModels()

    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    lateinit var binding: FragmentBottomSheetSummaryBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBottomSheetSummaryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnCopy.setOnClickListener {
            // Reads a snapshot at click time; if the recording or its summaries are null, the
            // click does nothing.
            val (recording, summaries) = viewModel.recordingDetail.value
            recording ?: return@setOnClickListener
            summaries ?: return@setOnClickListener
            // Prefer a translated summary, otherwise fall back to the first one
            val summary = summaries.firstOrNull { candidate -> candidate.language != "unspecified" }
                ?: summaries.firstOrNull() ?: return@setOnClickListener
            val text: String? = summary.toReadableText()
            val clipboard = context?.getSystemService(ClipboardManager::class.java)
                ?: return@setOnClickListener
            // The clip label is the recording title and the clip content is the summary's readable
            // text.
            clipboard.setPrimaryClip(ClipData.newPlainText(recording.title, text))
            FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_COPY)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                .send()
        }
        binding.btnShare.setOnClickListener {
            val (recording, summaries) = viewModel.recordingDetail.value
            recording  ?: return@setOnClickListener
            // Uses the same choice as copy: the first summary whose language is not "unspecified",
            // else the first summary of any language.
            val summary = summaries?.getTranslatedFirst()
            if (summary == null) {
                return@setOnClickListener
            }
            val text = summary.toReadableText()
            // The share is attempted only when the text is non-null, and the event is logged only
            // if the chooser started without throwing.
            val shared = text != null && shareTextThroughChooser(text)
            if (shared) {
                FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_SHARE)
                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                    .putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                    .send()
            }
        }
        val summaryAdapter = SummaryAdapter()
        binding.rvSummary.layoutManager = LinearLayoutManager(context)
        binding.rvSummary.adapter = summaryAdapter
        binding.tvWarning.paint.isUnderlineText = true
        // Opens a settings screen by action string, limited to the settings package; any failure
        // is logged and shown as a toast instead of crashing.
        binding.tvWarning.setOnClickListener {
            try {
                startActivity(
                    Intent("android.settings.GENERATIVE_AI_TERMS").setPackage("com.android.settings")
                )
            } catch (e: Exception) {
                AsusLog.w(TAG, "Failed to start activity", e)
                toast(e.toString())
            }
        }

        // Processing keeps both summary and progress, Processed becomes Ready, and every other
        // state becomes Unknown. The initial Unknown means the first render shows the no-summary
        // message.
        val summaryUiStateFlow = viewModel.summaryUiState.map {
            when (it) {
                is SummaryUiState.Processing -> State.Processing(it.summary, it.progress)
                is SummaryUiState.Processed -> State.Ready(it.summary)
                else -> State.Unknown
            }
        }.stateIn(lifecycleScope, SharingStarted.WhileSubscribed(), State.Unknown)
        collectLatestOnStarted(this, summaryUiStateFlow) {
            // Buttons appear only for a Ready state with non-empty text; during processing they
            // stay hidden.
            binding.groupBtns.visibility = if (
                it is State.Ready
                && it.summary.text.isNotEmpty()
            ) View.VISIBLE else View.GONE
            val isProcessing = it is State.Processing
            binding.tvTimeLeft.visibility = if (isProcessing) View.VISIBLE else View.GONE
            // The && binds tighter than ||, so this is Unknown, or Ready with empty text.
            if (it == State.Unknown || it is State.Ready && it.summary.text.isEmpty()) {
                binding.rvSummary.visibility = View.GONE
                binding.tvNoSummaryAvailable.visibility = View.VISIBLE
            } else {
                binding.rvSummary.visibility = View.VISIBLE
                binding.tvNoSummaryAvailable.visibility = View.GONE

                // Any other state gives null here, which turns into an empty segment list.
                val summary = when (it) {
                    is State.Processing -> it.summary
                    is State.Ready -> it.summary
                    else -> null
                }
                val segments = summary?.toSummarySegments().orEmpty()
                summaryAdapter.updateSummarySegments(segments)
            }
            // Called on every emission, so the processing flag is also cleared once the state
            // leaves Processing.
            summaryAdapter.setProcessing(isProcessing)
            if (isProcessing) {
                binding.rvSummary.scrollToPosition(summaryAdapter.itemCount - 1)
                // The cast holds because isProcessing is true only for State.Processing.
                binding.tvTimeLeft.text = getString(
                    R.string.expected_processing_time,
                    (it as State.Processing).progress.remainingMinutes.toString()
                )
            }
        }
        // Errors are collected as long as the fragment is at least CREATED
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.summarizationError.collectLatest {
                    // The text is rebuilt from the base string each time, so a later error
                    // replaces the earlier one instead of adding to it.
                    binding.tvNoSummaryAvailable.text =
                        getString(R.string.message_no_summary_available) + " (" + it + ")"
                }
            }
        }
        // The shown event is sent even when no recording is loaded; return@apply only skips the
        // two labels.
        FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_SHOWN).apply {
            val (recording, _) = viewModel.recordingDetail.value
            recording ?: return@apply
            putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
            putString(Fb.Label.DURATION, recording.firebaseDurationStr())
        }.send()
    }

    /**
     * Covers only the three cases the layout renders.
     */
    private sealed class State {
        data object Unknown : State()
        data class Ready(val summary: Summary) : State()
        data class Processing(
            val summary: Summary,
            val progress: Progress
        ) : State()
    }

    /**
     * Returns true when the chooser was started and false when startActivity threw, letting the
     * caller log the share only on success.
     */
    private fun shareTextThroughChooser(text: String): Boolean {
        val intent: Intent = Intent().setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        } catch (e: Exception) {
            AsusLog.e(TAG, "shareTextThroughChooser(): share File fail.", e)
            return false
        }
        return true
    }

    private fun Collection<Summary>.getTranslatedFirst(): Summary? {
        // For example, summaries with languages [unspecified, en] give the en one, [unspecified]
        // alone gives that one, and an empty collection gives null.
        return this.firstOrNull { summary -> summary.language != "unspecified" } ?: this.firstOrNull()
    }

    companion object {
        /**
         * Tag passed to every AsusLog call in this class.
         */
        const val TAG = "ShareBottomSheet"
    }
}
