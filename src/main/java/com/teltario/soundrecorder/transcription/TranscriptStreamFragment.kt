/*
 * Shows the live transcript for the transcript selected in the shared TranscriptStreamViewModel,
 * switching between a prompt text, a listening animation and a sentence list. onViewCreated builds
 * derived flows on the view lifecycle scope with WhileSubscribed sharing, so they run only while
 * something collects them. Those flows are combined into one TrFragState, and each emitted state
 * sets the visibility of the three views and feeds the adapter. Tags are collected separately into
 * the same adapter. createProgressText formats download progress for the not-activated prompt.
 */
package com.teltario.soundrecorder.transcription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.databinding.FragTranscriptionBinding
import com.teltario.soundrecorder.repository.Sentence
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TranscriptStreamFragment : Fragment() {
    companion object {
        const val TAG: String = "TranscriptStreamFragment"
    }
    private lateinit var binding: FragTranscriptionBinding
    /**
     * activityViewModels scopes this view model to the host activity, so the fragment reads state
     * that outlives its own view.
     */
    private val transcriptViewModel: TranscriptStreamViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onViewCreated and every collector read binding, and lateinit throws if it is read before
        // this assignment.
        this.binding = FragTranscriptionBinding.inflate(inflater, container, false)
        return this.binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new adapter is made per view creation, and voice ids are hidden in this live view.
        val transcriptAdapter = GroupedTranscriptAdapter()
        transcriptAdapter.showVoiceId(false)
        binding.rcv.layoutManager = LinearLayoutManager(requireContext())
        binding.rcv.adapter = transcriptAdapter

        // These defaults hold until fragState's first collected emission.
        binding.pbtnSummary.isVisible = false
        binding.pbtnTranscribe.isVisible = false
        binding.tvNoTranscription.isVisible = false
        binding.tvTranscribe.text = getString(R.string.transcript_later)

        // The flow holds null until the view model emits, and also when the transcript itself is
        // null.
        val selectedTranscriptId = transcriptViewModel.transcript
            .map { it?.id }
            .stateIn(
                scope = viewLifecycleOwner.lifecycleScope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = null
            )

        // The result is true while the ongoing set holds an entry whose transcriptId equals the
        // selected id.
        val isSelectedTranscriptBeingTranscribed = combine(
            transcriptViewModel.ongoingTranscripts,
            selectedTranscriptId
        ) { ongoingSet, transcriptId ->
            ongoingSet.any { it.transcriptId == transcriptId }
        }.stateIn(
            scope = viewLifecycleOwner.lifecycleScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = false
        )

        // Example: not transcribing with no sentences gives NotActivated, transcribing with no
        // sentences gives Listening, and any sentence at all gives Texts.
        val fragState = combine(
            isSelectedTranscriptBeingTranscribed,
            transcriptViewModel.sentences,
            transcriptViewModel.nonFinalSentence,
            transcriptViewModel.isPaused,
            transcriptViewModel.whisperModelState
        ) { isBeingTranscribed, existingSentences, nonFinalSentence, isPaused, whisperState ->
            val existingAndNonFinal = existingSentences
                .let { existing ->
                    nonFinalSentence?.let { existing + it } ?: existing
                }
            if (!isBeingTranscribed && existingAndNonFinal.isEmpty()) {
                TrFragState.NotActivated(whisperState)
            } else if (existingAndNonFinal.isEmpty()) {
                // Listening animates only while not paused.
                TrFragState.Listening(!isPaused)
            } else if (isPaused) {
                TrFragState.Texts(
                    sentences = existingAndNonFinal,
                    isVoiceDetected = false,
                    highlight = isBeingTranscribed,
                )
            } else {
                TrFragState.Texts(
                    sentences = existingAndNonFinal,
                    isVoiceDetected = nonFinalSentence != null,
                    highlight = isBeingTranscribed,
                )
            }
        }.stateIn(
            scope = viewLifecycleOwner.lifecycleScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = TrFragState.NotActivated(ModelState.NotDownloaded)
        )
        collectLatestOnStarted(fragState) { state ->
            binding.tvTranscribe.isVisible = state is TrFragState.NotActivated
            if (state is TrFragState.NotActivated) {
                // Progress 0.42 renders as the downloading text followed by 42%.
                binding.tvTranscribe.text = if (state.whisper is ModelState.Downloading) {
                    getString(R.string.ai_stt_toolkit) + "\n" +
                            createProgressText(
                                R.string.downloading,
                                state.whisper.progress
                            )
                } else {
                    getString(R.string.transcript_later)
                }
            }
            binding.groupListening.isVisible = state is TrFragState.Listening
            if (state is TrFragState.Listening) {
                // The animation is toggled only on a change, so repeated Listening emissions do
                // not restart or re-pause it.
                if (binding.ivListening.isAnimating != state.animating) {
                    if (state.animating) {
                        binding.ivListening.resumeAnimation()
                    } else {
                        binding.ivListening.pauseAnimation()
                    }
                }
            }
            val texts = state as? TrFragState.Texts
            // The list shows only for Texts with sentences, and the combine only builds Texts when
            // the list is non-empty.
            binding.rcv.isVisible = !texts?.sentences.isNullOrEmpty()
            if (state is TrFragState.Texts) {
                // The adapter is reattached because non-Texts states detach it below.
                if (binding.rcv.adapter != transcriptAdapter) {
                    binding.rcv.adapter = transcriptAdapter
                }
                transcriptAdapter.setSentences(
                    state.sentences,
                    emptyMap(),
                    state.isVoiceDetected
                )
                // While transcription runs, the newest sentence, possibly the non-final one, is
                // highlighted.
                transcriptAdapter.highlight =
                    if (state.highlight) state.sentences.lastOrNull() else null
                // The view keeps following the newest line as sentences arrive.
                binding.rcv.scrollToPosition(transcriptAdapter.itemCount - 1)
            } else {
                // Detaching the adapter while another state is shown stops the hidden list from
                // binding rows.
                if (binding.rcv.adapter != null) {
                    binding.rcv.adapter = null
                }
            }
        }

        // Tag updates reach the adapter independently of fragState emissions.
        collectLatestOnStarted(transcriptViewModel.tags) { tags ->
            transcriptAdapter.setTags(tags)
        }
    }

    /**
     * When progress is null the string is returned as is. Otherwise trailing dots and ellipses are
     * stripped and the percentage is truncated by toInt, so a string like "Loading..." with 0.999
     * becomes "Loading 99%".
     */
    private fun createProgressText(strResId: Int, progress: Float?) =
        getString(strResId)
            .let { progressText ->
                progress?.let {
                    progressText
                        .trimEnd('.') // trailing dots
                        .trimEnd('…') // trailing ellipsis characters
                        .plus(" ${(progress * 100).toInt()}%")
                } ?: progressText
            }

    /**
     * Only one of these states drives the UI at a time.
     */
    sealed class TrFragState {
        data class NotActivated(
            val whisper: ModelState,
        ) : TrFragState()
        data class Listening(val animating: Boolean) : TrFragState()
        data class Texts(
            val sentences: List<Sentence>,
            val isVoiceDetected: Boolean,
            val highlight: Boolean,
        ) : TrFragState()
    }
}
