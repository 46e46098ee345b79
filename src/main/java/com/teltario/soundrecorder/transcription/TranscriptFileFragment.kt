/*
 * Drives the transcript tab from view-model flows. Three combined flows become a transcript-area
 * state, a speaker-button state and a summary-button state, and each is rendered while the view is
 * started. Each render stores its state in the button's tag, and the click handlers read that tag,
 * so a tap acts on what is currently shown. Sentence taps and "view summary" go through the events
 * shared flow to a single collector, which seeks the shared PlayerViewModel or opens
 * SummaryActivity. The transcript and summary view models come through the supplier classes given
 * to ViewModelLazy, and the player's view model is shared with the activity.
 */
package com.teltario.soundrecorder.transcription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.FragTranscriptionBinding
import com.teltario.soundrecorder.player_page.CancelSpeakerDiarizationDialog
import com.teltario.soundrecorder.player_page.CancelTranscriptDialog
import com.teltario.soundrecorder.player_page.PlayerViewModel
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.summary.SummaryActivity
import com.teltario.soundrecorder.summary.SummaryViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The player's transcript tab: transcribe the recording, follow the progress, read the sentences
 * (tap one to play from there), tell the speakers apart, rename and filter them, and go on to the
 * summary.
 */
class TranscriptFileFragment : Fragment() {
    companion object {
        /**
         * Used as a fragment-manager tag by other code.
         */
        const val TAG: String = "TranscriptFileFragment"

        /** Recordings longer than two hours exceed the cloud quota. */
        private const val MAX_ONLINE_DURATION_MS = 7_200_000
    }

    /**
     * Set in onCreateView; every view access below comes after that.
     */
    private lateinit var binding: FragTranscriptionBinding

    internal val transcriptViewModel: TranscriptFileViewModel by ViewModelLazy(
        TranscriptFileViewModel::class,
        ActivityStoreSupplier(this),
        ActivityFactorySupplier(this),
        ActivityExtrasSupplier(null, this)
    )
    internal val summaryViewModel: SummaryViewModel by ViewModelLazy(
        SummaryViewModel::class,
        SecondActivityStoreSupplier(this),
        SecondActivityFactorySupplier(this),
        SecondActivityExtrasSupplier(null, this)
    )
    /**
     * Shared with the host activity, so seekTo reaches the player that owns playback.
     */
    private val playerViewModel: PlayerViewModel by activityViewModels()

    /** Watches the language download started from the summary button; see LanguageDownloadHandler. */
    internal var summarizeWhenReadyJob: Job? = null

    /**
     * Created with the fragment rather than the view, so it is reattached to the new RecyclerView
     * each time onViewCreated runs.
     */
    private val transcriptAdapter = GroupedTranscriptAdapter()
    /**
     * replay is 0, so an event emitted with no collector is lost. With a collector, up to 8 events
     * can wait in the buffer; a ninth makes tryEmit return false and is dropped.
     */
    private val events = MutableSharedFlow<TranscriptEvent>(extraBufferCapacity = 8)
    /**
     * Held so an open popup can be dismissed before a new one opens and when the view is
     * destroyed.
     */
    private var speakerPopup: PopupWindow? = null

    /** What the speaker button shows and does. */
    sealed class SpeakerIdState {
        /**
         * Unknown disables the button.
         */
        data object Unknown : SpeakerIdState()
        data object Ready : SpeakerIdState()
        /** The diarizer is working on another recording. */
        data object Busy : SpeakerIdState()
        /**
         * factor is the diarization progress; renderSpeakerId clamps it to 0..1 for the bar.
         */
        data class Processing(val factor: Float) : SpeakerIdState()
        data class Finished(val succeeded: Boolean) : SpeakerIdState()
    }

    /** What the summary button shows and does. */
    sealed class SummaryFragState {
        /**
         * Shown when no summary is running or done; a downloading LLM turns the button into a
         * download indicator.
         */
        data class Ready(val llmState: ModelState, val languages: MlKitLanguages) : SummaryFragState()
        data class Processing(val summary: Summary) : SummaryFragState()
        data class Done(val summary: Summary) : SummaryFragState()
    }

    /** What the transcript area shows. */
    private sealed class TranscribeUiState {
        /**
         * whisper decides whether the transcribe button shows download progress.
         */
        data class NotTranscribed(val whisper: ModelState) : TranscribeUiState()
        data class Processing(val progress: Progress) : TranscribeUiState()
        /**
         * The transcript row exists but the filtered sentence list is empty.
         */
        data object NoTranscription : TranscribeUiState()
        data class Texts(val sentences: List<Sentence>, val speakerColors: Map<String, Int>) :
            TranscribeUiState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragTranscriptionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rcv.layoutManager = LinearLayoutManager(requireContext())
        binding.rcv.adapter = transcriptAdapter
        binding.groupListening.isVisible = false
        // Sentence taps go through events, so the seek happens in the collector and not in the
        // adapter.
        transcriptAdapter.clickListener = { events.tryEmit(TranscriptEvent.SentenceClick(it)) }
        transcriptAdapter.speakerIdClickListener = { anchor, sentences -> showSpeakerPopup(anchor, sentences) }

        binding.pbtnTranscribe.setOnClickListener { onTranscribeClick() }
        // Tapping the progress text offers to cancel; nothing happens before the recording has
        // loaded.
        binding.tvProcessing.setOnClickListener {
            transcriptViewModel.recording?.let {
                CancelTranscriptDialog(it).show(parentFragmentManager, CancelTranscriptDialog.TAG)
            }
        }
        binding.pbtnSpeakerId.setOnClickListener { onSpeakerIdClick() }
        binding.pbtnSpeakerId.setOnLongClickListener { onSpeakerIdLongClick() }
        binding.pbtnSummary.setOnClickListener { onSummaryClick() }
        binding.pbtnSummary.setOnLongClickListener { onSummaryLongClick() }

        // Emits when either source changes; progressFallback chooses between the live progress and
        // the progress stored on the transcript row.
        val progress = combine(
            transcriptViewModel.transcriptProgress,
            transcriptViewModel.transcript
        ) { progress, transcript -> progressFallback(progress, transcript?.progress) }

        // combine waits until all five flows have emitted once, and then emits on any change.
        val uiState: Flow<TranscribeUiState> = combine(
            transcriptViewModel.transcript,
            progress,
            transcriptViewModel.filteredSentences,
            transcriptViewModel.speakerColors,
            transcriptViewModel.whisperModelState
        ) { transcript, progress, sentences, colors, whisper ->
            when {
                // Order matters. An active progress wins even when a transcript row exists; a
                // transcript with no progress whose sentences are all filtered out by speaker
                // shows NoTranscription rather than an empty list.
                progress != null -> TranscribeUiState.Processing(progress)
                transcript == null -> TranscribeUiState.NotTranscribed(whisper)
                sentences.isEmpty() -> TranscribeUiState.NoTranscription
                else -> TranscribeUiState.Texts(sentences, colors)
            }
        }
        // A newer state cancels a render that has not finished.
        collectLatestOnStarted(uiState) { render(it) }

        // Speaker chips show only when the user has turned them on and diarization has finished.
        collectLatestOnStarted(
            combine(transcriptViewModel.showSpeakerIds, transcriptViewModel.isSpeakerDiarized) { show, diarized ->
                show && diarized
            }
        ) { transcriptAdapter.showVoiceId(it) }
        collectLatestOnStarted(transcriptViewModel.tags) { transcriptAdapter.setTags(it) }
        collectLatestOnStarted(transcriptViewModel.highlight) { transcriptAdapter.highlight = it }
        // A negative position means the sentence is not in the adapter, for example because it was
        // filtered out, so no scroll happens.
        collectLatestOnStarted(transcriptViewModel.scrollTo) { sentence ->
            val position = transcriptAdapter.getSentencePosition(sentence)
            if (position >= 0) binding.rcv.smoothScrollToPosition(position)
        }

        // Only whether any speakers exist is passed on, not the speakers themselves.
        val speakerIdState = combine(
            transcriptViewModel.speakerDiarizerState,
            transcriptViewModel.speakerIdProgress,
            transcriptViewModel.transcript,
            transcriptViewModel.isSpeakerDiarized,
            transcriptViewModel.distinctSpeakers
        ) { state, progress, transcript, finished, speakers ->
            speakerIdStateOf(state, progress, transcript, finished, speakers.isNotEmpty())
        }
        collectLatestOnStarted(speakerIdState) { renderSpeakerId(it) }

        val summaryState = combine(
            summaryViewModel.ongoingSummaries,
            summaryViewModel.originalSummary,
            summaryViewModel.summaries,
            summaryViewModel.llmState,
            summaryViewModel.mlKitLanguages
        ) { ongoing, summary, list, llm, languages ->
            summaryFragStateOf(ongoing, summary, list, llm, languages)
        }
        // summaryBtnContentOf also stores the state in the button's tag before renderSummary draws
        // it.
        collectLatestOnStarted(summaryState) { renderSummary(summaryBtnContentOf(it)) }

        // The only consumer of events.
        collectLatestOnStarted(events) { event ->
            when (event) {
                is TranscriptEvent.SentenceClick -> playerViewModel.seekTo(event.sentence.startTimestamp)
                is TranscriptEvent.ViewSummary -> launchSummaryActivity(summaryViewModel.summaryFormat.value)
            }
        }

        // Runs in the view's scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { syncSummaryFormat() }
    }

    override fun onDestroyView() {
        // Dismissed here so the popup does not outlive the views it is anchored to.
        speakerPopup?.dismiss()
        speakerPopup = null
        super.onDestroyView()
    }

    /**
     * Every visibility is set for every state before the when block, so nothing from the previous
     * state stays on screen. For example, Processing shows both progress groups and hides the
     * list, the transcribe text and all four buttons.
     */
    private fun render(state: TranscribeUiState) {
        val texts = state as? TranscribeUiState.Texts
        binding.rcv.isVisible = texts != null
        binding.tvNoTranscription.isVisible = state is TranscribeUiState.NoTranscription
        binding.groupProcessing.isVisible = state is TranscribeUiState.Processing
        binding.groupProgress.isVisible = state is TranscribeUiState.Processing
        val notTranscribed = state as? TranscribeUiState.NotTranscribed
        binding.tvTranscribe.isVisible = notTranscribed != null
        // The transcribe button appears both before any transcript and after an empty one; only
        // its text differs.
        binding.pbtnTranscribe.isVisible =
            notTranscribed != null || state is TranscribeUiState.NoTranscription
        binding.pbtnSpeakerId.isVisible = texts != null
        binding.pbtnSummary.isVisible = texts != null
        binding.pbtnSummaryAnchor.isVisible = texts != null

        when (state) {
            is TranscribeUiState.NotTranscribed -> {
                val whisper = state.whisper
                binding.tvTranscribe.text = getString(R.string.transcript_file_intro)
                if (whisper is ModelState.Downloading) {
                    binding.pbtnTranscribe.text = progressText(R.string.downloading, whisper.progress)
                    // A download with no known progress keeps the plain text and shows a full bar.
                    binding.pbtnTranscribe.progress = whisper.progress ?: 1f
                } else {
                    binding.pbtnTranscribe.text = getString(R.string.transcribe)
                    binding.pbtnTranscribe.progress = 1f
                }
            }
            is TranscribeUiState.Processing -> {
                // Clamped because the factor also positions the guideline, which expects a
                // fraction from 0 to 1.
                val factor = state.progress.factor.coerceIn(0f, 1f)
                binding.tvProcessing.text = progressText(R.string.notification_transcribing, factor)
                // Assigning layoutParams again triggers a new layout; only mutating the existing
                // object would not move the guideline.
                binding.progressGuideline.layoutParams =
                    (binding.progressGuideline.layoutParams as ConstraintLayout.LayoutParams).apply {
                        guidePercent = factor
                    }
            }
            is TranscribeUiState.NoTranscription -> {
                binding.pbtnTranscribe.text = getString(R.string.transcribe_again)
                binding.pbtnTranscribe.progress = 1f
            }
            is TranscribeUiState.Texts -> {
                transcriptAdapter.setSentences(state.sentences, state.speakerColors, false)
            }
        }
    }

    private fun renderSpeakerId(state: SpeakerIdState) {
        // Unknown and Busy disable the button, so its click handler never acts on them.
        binding.pbtnSpeakerId.isEnabled = state !is SpeakerIdState.Unknown && state !is SpeakerIdState.Busy
        when (state) {
            is SpeakerIdState.Processing -> {
                binding.pbtnSpeakerId.text = progressText(R.string.notification_speaker_identifying, state.factor)
                binding.pbtnSpeakerId.progress = state.factor.coerceIn(0f, 1f)
            }
            is SpeakerIdState.Finished -> {
                binding.pbtnSpeakerId.text = getString(R.string.filter_speakers)
                binding.pbtnSpeakerId.progress = 1f
            }
            else -> {
                binding.pbtnSpeakerId.text = getString(R.string.identify_speakers)
                binding.pbtnSpeakerId.progress = 1f
            }
        }
        // onSpeakerIdClick reads this tag to decide what a tap does.
        binding.pbtnSpeakerId.tag = state
    }

    /**
     * Maps the state to text and an optional progress, and records the state in the summary
     * button's tag for onSummaryClick.
     */
    private fun summaryBtnContentOf(state: SummaryFragState): SummaryBtnContent = when (state) {
        is SummaryFragState.Ready -> {
            val llm = state.llmState
            if (llm is ModelState.Downloading) {
                SummaryBtnContent(progressText(R.string.downloading, llm.progress), llm.progress)
            } else {
                SummaryBtnContent(getString(R.string.summarize), null)
            }
        }
        is SummaryFragState.Processing ->
            SummaryBtnContent(getString(R.string.summarizing), state.summary.progress?.factor)
        is SummaryFragState.Done -> SummaryBtnContent(getString(R.string.view_summary), null)
    }.also { binding.pbtnSummary.tag = state }

    private fun renderSummary(content: SummaryBtnContent) {
        binding.pbtnSummary.text = content.text
        // A null progress draws a full bar.
        binding.pbtnSummary.progress = content.progress?.coerceIn(0f, 1f) ?: 1f
    }

    private fun onTranscribeClick() {
        val rec = transcriptViewModel.recording ?: return
        // With no transcript yet, a new transcription is configured; otherwise the chosen service
        // leads to a re-transcription.
        val action: (AiServiceConfig) -> Unit = if (transcriptViewModel.transcript.value == null) {
            TranscriptConfigHandler(this, rec)
        } else {
            ReTranscribeLanguageCallback(this, rec)
        }
        // The dialog is told whether the recording is over the two-hour cloud limit.
        AiServiceSelectionDialog.showAiServiceDialogIfNeedToTranscribe(
            this, isOverMaxDuration = rec.duration > MAX_ONLINE_DURATION_MS, action
        )
    }

    private fun onSpeakerIdClick() {
        val rec = transcriptViewModel.recording ?: return
        // Acts on the state last rendered. Unknown, Busy or a missing tag do nothing.
        when (binding.pbtnSpeakerId.tag as? SpeakerIdState) {
            is SpeakerIdState.Ready -> transcriptViewModel.startSpeakerDiarization(rec)
            is SpeakerIdState.Processing -> CancelSpeakerDiarizationDialog()
                .show(parentFragmentManager, CancelSpeakerDiarizationDialog.TAG)
            is SpeakerIdState.Finished -> SpeakerFilterDialog()
                .show(parentFragmentManager, SpeakerFilterDialog.TAG)
            else -> Unit
        }
    }

    private fun onSpeakerIdLongClick(): Boolean {
        val rec = transcriptViewModel.recording ?: return false
        val transcript = transcriptViewModel.transcript.value ?: return false
        // Returning false when the developer setting is off leaves the long press unconsumed; true
        // consumes it.
        if (!requireContext().getSetting(Settings.DevSpeakerIdDeletable).get()) return false
        SpeakerIdDeleteLauncher(this, transcript, rec).invoke()
        return true
    }

    private fun onSummaryClick() {
        val rec = transcriptViewModel.recording ?: return
        val transcript: Transcript = transcriptViewModel.transcript.value ?: return
        // A running or finished summary opens the summary screen; Ready, or no tag yet, starts the
        // summarize checks in the view's scope.
        when (binding.pbtnSummary.tag as? SummaryFragState) {
            is SummaryFragState.Done, is SummaryFragState.Processing ->
                events.tryEmit(TranscriptEvent.ViewSummary)
            else -> viewLifecycleOwner.lifecycleScope.launch {
                SummarizeCheckAction(transcript, this@TranscriptFileFragment, rec).run()
            }
        }
    }

    private fun onSummaryLongClick(): Boolean {
        val rec = transcriptViewModel.recording ?: return false
        // Deleting summaries by long press works only with the developer setting turned on.
        if (!requireContext().getSetting(Settings.DevSummaryDeletable).get()) return false
        viewLifecycleOwner.lifecycleScope.launch { DeleteSummariesAction(rec, this@TranscriptFileFragment).run() }
        return true
    }

    /** The speaker chip of a sentence group: pick another speaker for it, or rename. */
    private fun showSpeakerPopup(anchor: View, sentences: List<Sentence>) {
        // Only one speaker popup is open at a time.
        speakerPopup?.dismiss()
        val popupView = SpeakerChangeView(requireContext())
        val colors = transcriptViewModel.speakerColors.value
        // The group's current speaker is taken from its first sentence; it is null for an empty
        // group.
        val current = sentences.firstOrNull()?.voiceId
        popupView.setSpeaker(current)
        // Every other known speaker is offered, with a fallback color when none is assigned.
        transcriptViewModel.distinctSpeakers.value
            .filter { it != current }
            .forEach { popupView.addExtraSpeaker(it, colors[it] ?: GroupedTranscriptAdapter.UNKNOWN_SPEAKER_COLOR) }
        // A focusable popup takes input, and a tap outside dismisses it.
        val popup = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupView.speakerClickListener = { speaker ->
            transcriptViewModel.updateVoiceId(sentences, speaker)
            popup.dismiss()
        }
        // The popup closes first, then the sentences are stored in the view model so the rename
        // dialog can find them.
        popupView.renameClickListener = {
            popup.dismiss()
            transcriptViewModel.setRenamingSpeakerOfSentences(sentences)
            SpeakerRenameDialog().show(parentFragmentManager, SpeakerRenameDialog.TAG)
        }
        speakerPopup = popup
        popup.showAsDropDown(anchor)
    }

    internal fun launchSummaryActivity(format: Int) {
        // Does nothing until the recording has loaded.
        val rec = transcriptViewModel.recording ?: return
        startActivity(SummaryActivity.createIntent(requireContext(), rec.id, format = format))
    }

    internal fun showLanguageDownloadDialog(actionOfAgree: () -> Unit) {
        // Cancel only closes the dialog; actionOfAgree runs only on OK.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_download_language_model)
            .setMessage(R.string.translate_need_to_download_model_dialog)
            .setPositiveButton(android.R.string.ok) { _, _ -> actionOfAgree() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    /** "Downloading..." with 0.42 gives "Downloading 42%"; without a progress the text stays. */
    private fun progressText(strResId: Int, progress: Float?): String =
        getString(strResId).let { text ->
            progress?.let { text.trimEnd('.').trimEnd('…') + " ${(it * 100).toInt()}%" } ?: text
        }
}
