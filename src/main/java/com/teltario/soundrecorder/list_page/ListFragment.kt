/*
 * Shows the paged recordings of one folder (general or call) and links each row to playback,
 * selection and transcription state held in view models shared with the activity. The view model's
 * paging flow feeds ListAdapter, and the fragment collects focus, multi-select, player state and
 * progress, and the set of ongoing transcripts while started, pushing each into the adapter. Row
 * actions come back through itemListener, which drives PlayerViewModel, ListViewModel and
 * TranscriptFileViewModel and sends an analytics event. Focus follows playback: starting an item
 * updates the player's lastPlayedItem, which becomes the list's focus item, which then moves the
 * adapter's focus and scrolls to it. The adapter exists only between onViewCreated and
 * onDestroyView.
 */
package com.teltario.soundrecorder.list_page

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.transcriptor.OngoingTranscript
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog
import com.teltario.soundrecorder.common.ui.ShareBottomSheet
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.collectOnStarted
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.FragRecordingListBinding
import com.teltario.soundrecorder.player_page.PlayerActivity
import com.teltario.soundrecorder.player_page.PlayerViewEvent
import com.teltario.soundrecorder.player_page.PlayerViewModel
import com.teltario.soundrecorder.repository.InitializeState
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.transcription.LanguageSelectDialog
import com.teltario.soundrecorder.transcription.TranscriptFileViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

class ListFragment: Fragment() {

    companion object {
        /**
         * Stores the folder in the arguments bundle under "recordFolder", the key recordFolder
         * reads back, so the folder is restored when the system re-creates the fragment.
         */
        fun newInstance(recordFolder: RecordFolder): ListFragment {
            val fragment = ListFragment()
            fragment.arguments = bundleOf(
                "recordFolder" to recordFolder
            )
            return fragment
        }
    }
    /**
     * If the arguments or the key are missing, the folder falls back to GENERAL.
     */
    private val recordFolder by lazy { arguments?.getSerializable("recordFolder", RecordFolder::class.java) ?: RecordFolder.GENERAL}
    /**
     * Puts the folder in the log tag so lines from the general and call lists can be told apart.
     */
    private val TAG by lazy { "ListFragment($recordFolder)" }

    private lateinit var binding: FragRecordingListBinding
    /**
     * Nullable because onDestroyView clears it; the listener and scrollToFocus use safe calls, so
     * they do nothing once the view is gone.
     */
    private var adapter: ListAdapter? = null
    /**
     * Scoped to the activity, so every ListFragment in the same activity shares one instance and
     * its selection and focus.
     */
    private val listViewModel: ListViewModel by activityViewModels()

    internal val playerViewModel: PlayerViewModel by activityViewModels()

    internal val transcriptViewModel: TranscriptFileViewModel by activityViewModels()


    /**
     * Reads the player's current values on each access; nothing here observes them.
     */
    private val playerRecording
        get() = playerViewModel.item.value
    private val playerState
        get() = playerViewModel.playerState.value

    /**
     * Receives every row action from ListAdapter and routes it to the view models.
     */
    private val itemListener = object : ListAdapter.Listener {

        // Time of the last accepted play tap, in elapsedRealtime milliseconds.
        private var lastClickTime = 0L

        override fun onItemClick(recording: Recording) {
            // While an item is preparing, taps on other rows are dropped so playback doesn't
            // switch mid-prepare; tapping the preparing row still opens the player page.
            if(playerState == PlayerState.Preparing && recording != playerRecording) {
                AsusLog.w(TAG,"onItemClick(): player is preparing, ignore click.")
                return
            }

            AsusLog.d(TAG,"onItemClick(): recording = ${recording}")

            // A row that is already loaded and paused opens without calling play, so it stays
            // paused at its position; any other case starts or resumes it first.
            if(recording != playerRecording || playerState != PlayerState.Paused) play(recording)
            startActivity(PlayerActivity.createIntent(requireContext(), recording.id))

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_CLICK)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onTranscriptionClick(recording: Recording) {
            AsusLog.d(TAG,"onTranscriptionClick(): recording = ${recording}")

            // The callback gets the chosen service config; isOverMaxDuration is true past
            // 7,200,000 ms.
            AiServiceSelectionDialog.showAiServiceDialogIfNeedToTranscribe(this@ListFragment, isOverMaxDuration = recording.duration > 7_200_000) { config ->
                if (config.isOnline()) {
                    val context = requireContext()
                    // Recordings longer than two hours exceed the cloud service quota
                    if (recording.duration > 7_200_000) {
                        AlertDialog.Builder(context)
                            .setTitle(context.getString(com.teltario.soundrecorder.R.string.ai_cloud_service_quota_exceeded,
                                context.getString(com.teltario.soundrecorder.R.string.ai_cloud_service_quota)))
                            .setMessage(context.getString(com.teltario.soundrecorder.R.string.ai_cloud_service_quota_exceeded_content,
                                context.getString(com.teltario.soundrecorder.R.string.ai_cloud_service_quota),
                                context.getString(com.teltario.soundrecorder.R.string.privacy_protection_service)))
                            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                        return@showAiServiceDialogIfNeedToTranscribe
                    }
                }
                // Offline transcription needs the Whisper model; if it isn't ready, a download
                // starts and this tap ends without queuing a transcription, so the user must tap
                // again later.
                if(!config.isOnline() && !transcriptViewModel.whisperModelState.value.let(ModelState::isReady)) {
                    transcriptViewModel.downloadWhisper()
                    return@showAiServiceDialogIfNeedToTranscribe
                }

                // Transcription starts only after a language is picked, using the service chosen
                // above.
                LanguageSelectDialog.show(requireContext()) { language ->
                    transcriptViewModel.startTranscribe(recording, language, online = config.isOnline())
                    toast(com.teltario.soundrecorder.R.string.toast_transcribing)

                    FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_TRANSCRIBE)
                        .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                        .putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                        .send()
                }
            }
        }

        override fun onPlayClick(recording: Recording) {
            AsusLog.d(TAG,"onPlayClick(): recording = ${recording}")

            // Debounces taps against the last accepted tap: with one accepted at 1000 ms, a tap at
            // 1400 ms is ignored and one at 1700 ms is accepted.
            if (SystemClock.elapsedRealtime() - lastClickTime < 600) return
            lastClickTime = SystemClock.elapsedRealtime()

            play(recording)

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_PLAY)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onPauseClick(recording: Recording) {
            AsusLog.d(TAG,"onPauseClick(): recording = ${recording}")
            playerViewModel.pause()
        }

        override fun onProgressChange(recording: Recording, progress: Int) {

        }

        override fun onStartTrackingTouch(recording: Recording) {

        }

        override fun onStopTrackingTouch(recording: Recording, progress: Int) {
            AsusLog.d(TAG,"onStopTrackingTouch(): recording = ${recording}, progress = ${progress}")
            // Seeking happens only when the thumb is released, not while dragging.
            playerViewModel.seekTo(progress)

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_SEEKBAR_SEEK)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onDeleteClick(recording: Recording) {
            AsusLog.d(TAG,"onDeleteClick(): recording = ${recording}")
            // Delete and rename are sent as events to PlayerViewModel rather than handled here.
            playerViewModel.sendPlayerViewEvent(PlayerViewEvent.Delete(ids = listOf(recording.id)))

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_DELETE)
                .putString(Fb.Label.LIST_ITEM_LONGCLICK, "no")
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onRenameClick(recording: Recording) {
            AsusLog.d(TAG,"onRenameClick(): recording = ${recording}")
            playerViewModel.sendPlayerViewEvent(PlayerViewEvent.Rename(recording = recording))

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_RENAME)
                .putString(Fb.Label.LIST_ITEM_LONGCLICK, "no")
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onShareClick(recording: Recording) {
            AsusLog.d(TAG,"onShareClick(): recording = ${recording}")
            ShareBottomSheet.shareRecordings(this@ListFragment, items = listOf(recording), source = "list_item")

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_ITEM_SHARE)
                .putString(Fb.Label.LIST_ITEM_LONGCLICK, "no")
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .send()
        }

        override fun onCheckChange(recording: Recording, isCheck: Boolean) {
            AsusLog.d(TAG,"onCheckChange(): recording = ${recording}, isCheck = ${isCheck}")
            // The view model owns the selection; the adapter redraws checkboxes from
            // multiSelection.
            if(isCheck) listViewModel.addSelectedRecordingId(recording.id)
            else listViewModel.removeSelectedRecordingId(recording.id)
        }

        override fun onLongClick(recording: Recording) {
            AsusLog.d(TAG,"onLongClick(): recording = ${recording}")
            // A long press both enters multi-select mode and selects the pressed row.
            listViewModel.setMultiSelectMode(true)
            listViewModel.addSelectedRecordingId(recording.id)

            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_SELECT_MODE)
                .putString(Fb.Label.LIST_ITEM_LONGCLICK, "yes")
                .send()
        }

        override fun onCollapseWidgetClick(recording: Recording, collapse: Boolean) {
            AsusLog.d(TAG,"onCollapseWidgetClick(): recording = ${recording}, collapse = ${collapse}")
            adapter?.collapseWidget(collapse)
            // Only expanding scrolls, bringing the focused row back into view.
            if (!collapse) scrollToFocus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment manager attaches the returned root, so inflation must not attach it.
        return FragRecordingListBinding.inflate(inflater, container, /* attachToParent = */ false).also {
            this.binding = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AsusLog.d(TAG, "onViewCreated()")

        // If the fragment is no longer attached, setup is skipped.
        val context: Context = context ?: return
        val adapter = ListAdapter(context, viewLifecycleOwner, itemListener)

        with(binding) {

            rcvList.apply {
                // Reserves extra layout space so rows just off screen are laid out in advance.
                layoutManager = object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
                    val expandLayoutHeight =
                        this@ListFragment.resources.getDimensionPixelSize(com.teltario.soundrecorder.R.dimen.list_item_expand_height)

                    override fun calculateExtraLayoutSpace(
                        state: RecyclerView.State,
                        extraLayoutSpace: IntArray
                    ) {
                        // Keeps the default space and fills only sides left at zero: start and
                        // end, indexes 0 and 1. With defaults [0, 300] and an expand height of
                        // 240, the result is [240, 300].
                        super.calculateExtraLayoutSpace(state, extraLayoutSpace)
                        for (i in 0 until 2) {
                            if (extraLayoutSpace[i] == 0) {
                                extraLayoutSpace[i] = expandLayoutHeight
                            }
                        }
                    }
                }
            }

            // Consumes every touch; it is visible only while the repository isn't initialized, so
            // rows can't be used then.
            blockerView.setOnTouchListener { _, _ -> true }
            this@ListFragment.adapter = adapter
            rcvList.adapter = adapter
            adjustSwipeGestureTolerance()

            // Shows the empty-state text instead of the list when a page update leaves no items.
            adapter.addOnPagesUpdatedListener {
                tvNoRecord.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                rcvList.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
            }

            // The when must name every folder, so a new RecordFolder value needs a branch here.
            val recordingPagingFlow = when (recordFolder) {
                RecordFolder.GENERAL -> listViewModel.generalRecordingsPagingData
                RecordFolder.CALL -> listViewModel.callRecordingsPagingData
            }

            // collectLatest cancels an unfinished submitData when newer PagingData arrives.
            collectLatestOnStarted(recordingPagingFlow) { adapter.submitData(it) }

            collectLatestOnStarted(listViewModel.repositoryInitializeState) { initializeState ->
                AsusLog.d(TAG, "listViewModel.repositoryInitializeState.collectLatestOnStarted(): initializeState = [${initializeState}]")
                progressBar.visibility = if(initializeState != InitializeState.INITIALIZED) View.VISIBLE else View.GONE
                blockerView.visibility = if(initializeState != InitializeState.INITIALIZED) View.VISIBLE else View.GONE
            }

            collectLatestOnStarted(listViewModel.focusItem) { recording ->
                AsusLog.d(TAG, "listViewModel.focusItem.collectLatestOnStarted(): recording = [${recording}]")
                // An unchanged focus, including null to null, is skipped so re-emissions don't
                // scroll again.
                if(recording?.id == adapter.focusRecordingId) return@collectLatestOnStarted

                adapter.setFocus(recordingId = recording?.id)

                // Pushes the current player state and progress at once, since those collectors run
                // only when the values change.
                adapter.apply {
                    updatePlayState(playerViewModel.playerState.value)
                    updateProgress(playerViewModel.playerProgressMillis.value)
                }

                scrollToFocus()
            }

            collectLatestOnStarted(listViewModel.isMultiSelectMode) { isMultiSelectMode ->
                adapter.showCheckbox(show = isMultiSelectMode)
                // Entering multi-select also clears the player's last played item.
                if(isMultiSelectMode) playerViewModel.clearLastPlayedItem()
            }

            collectLatestOnStarted(listViewModel.multiSelection) { selectedRecordings ->
                adapter.setSelectedRecordings(selectedRecordings)
            }

            collectLatestOnStarted(playerViewModel.playerProgressMillis) { progress ->
                adapter.updateProgress(progress)
            }

            collectLatestOnStarted(playerViewModel.playerState) { state ->
                AsusLog.d(TAG, "playerViewModel.playerState.collectLatestOnStarted(): state = [${state}]")
                // Preparing is shown only after 200 ms; if another state arrives sooner,
                // collectLatest cancels the delay and a quick prepare never shows it.
                if(state == PlayerState.Preparing) delay(200)
                adapter.updatePlayState(state)
            }

            collectLatestOnStarted(playerViewModel.lastPlayedItem) { recording ->
                AsusLog.d(TAG, "playerViewModel.lastPlayedItem.collectLatestOnStarted(): recording = [${recording}]")
                // Keeps the list focus on whatever the player last played.
                listViewModel.setFocusRecording(recording)
            }

            // collectOnStarted rather than collectLatest, so each error toast is shown and none is
            // dropped for a newer one.
            collectOnStarted(playerViewModel.event.mapNotNull { it as? PlayerViewEvent.ErrorMessage }) { error ->
                AsusLog.d(TAG, "playerViewModel.event.collectOnStarted(): message = ${error}")
                // "isRecording" maps to a localized message; any other text is shown as it
                // arrives.
                if(error.message == "isRecording") toast(com.teltario.soundrecorder.R.string.can_play_message)
                else toast(error.message)
            }

            // Maps ongoing transcripts to a set of recording ids. Equal sets are not emitted
            // again, so changes that leave the ids the same don't reach the adapter.
            collectLatestOnStarted(transcriptViewModel.ongoingTranscripts.map { it.map(OngoingTranscript::recordingId).toSet() }.stateIn(lifecycleScope, SharingStarted.WhileSubscribed(), emptySet())) { transcribingRecordingIds ->
                adapter.updateTranscribingRecordingIds(transcribingRecordingIds)
            }

            AsusLog.d(TAG, "onViewCreated() done")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AsusLog.d(TAG, "onDestroyView()")

        // Releases the adapter before the reference is dropped; later listener calls then find
        // null.
        adapter?.release()
        adapter = null
    }

    /**
     * For the same item, unless finished, a paused player resumes and a playing or preparing one
     * is left alone. A different item, or the same one after Finished, starts from the beginning.
     */
    private fun play(recording: Recording) {
        if(recording.id == playerRecording?.id && playerState != PlayerState.Finished) {
            if(playerState == PlayerState.Paused) playerViewModel.resume()
        } else {
            playerViewModel.start(recording)
        }
    }

    private fun scrollToFocus() {
        // Runs in a coroutine on the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch {
            adapter?.scrollToFocus()
        }
    }

    /**
     * Prevent tapped touch from being intercepted by swipe/scroll recyclerView
     * */
    private fun adjustSwipeGestureTolerance() {
        // Decides per gesture whether the list's parent may take the touch.
        binding.rcvList.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Position of the previous intercepted event, used to measure each move.
            private var x = 0f
            private var y = 0f

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {

                when (e.action and MotionEvent.ACTION_MASK){
                    MotionEvent.ACTION_DOWN -> {
                        // On touch down, the parent is asked not to intercept, so the gesture
                        // starts with the list.
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The angle between the last two points is folded into 0–90 degrees from
                        // horizontal. dx=10, dy=3 gives 16.7; dx=-10, dy=3 gives 163.3, folded to
                        // 16.7; dx=3, dy=10 gives 73.3.
                        val angle = Math.toDegrees(atan2((e.y-y).toDouble(),(e.x-x).toDouble()))
                        val degree = min(abs(angle), (180.0 - abs(angle)))
                        // A mostly horizontal move, under 30 degrees, lets the parent intercept
                        // again for its own swipe; steeper moves stay with the list.
                        if (degree > 0 && degree < 30) {
                            rv.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
                x = e.x
                y = e.y
                // The list's own intercept result is unchanged; only the parent's permission is
                // adjusted.
                return super.onInterceptTouchEvent(rv, e)
            }
        })
    }
}
