/*
 * Shows playback of one recording: a waveform with seeking, a running time label, the total
 * duration and a tag list, with all state read from the activity-scoped PlayerViewModel. While the
 * user drags the waveform, the drag position is stored in the view model's control progress under
 * this fragment's TAG. On release the player seeks there and the control is cleared. Displayed
 * progress prefers that control value over the player's own progress. When another owner holds the
 * control, touches on the waveform are swallowed. Analytics events are sent when a recording is
 * entered, seeked by waveform or tag, and when a tag is removed.
 */
package com.teltario.soundrecorder.player_page

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.ui.TagListAdapter
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.databinding.FragmentPlayerGeneralBinding
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn

class PlayerMainFragment : Fragment() {

    companion object {
        private const val TAG = "PlayerMainFragment"
    }

    /**
     * Scoped to the activity, so other screens observe and compete for the same control progress
     * and tag.
     */
    private val playerViewModel: PlayerViewModel by activityViewModels()
    lateinit var binding: FragmentPlayerGeneralBinding

    /**
     * Lazy because requireContext only works once the fragment is attached; it is first read from
     * updateProgressUI.
     */
    private val timerColor by lazy { requireContext().getColor(R.color.colorPrimary) }

    /**
     * Reads the current value once and does not observe it; the same holds for playerState below.
     */
    private val playerRecording
        get() = playerViewModel.lastPlayedItem.value

    private val playerState
        get() = playerViewModel.playerState.value

    private val progressChangeListener = object : ProgressChangeListener {
        override fun onProgressChanged(view: View, progress: Int, fromUser: Boolean) {
            // Only user-driven changes claim the control progress; any other change is ignored
            // here.
            if (!fromUser) return

            playerViewModel.setCtlProgress(TAG, progress)
        }

        override fun onStartTrackingTouch(view: View) {
        }

        override fun onStopTrackingTouch(view: View) {
        }

        override fun onStopProgressControl(view: View) {
            // If another owner holds the control, this fragment must not seek or release it on
            // that owner's behalf.
            if (playerViewModel.ctlProgressTag.value != TAG) return
            playerViewModel.ctlProgressMillis.value?.let { progress ->
                playerViewModel.seekTo(progress)
                // Clearing the control makes the combined progress flow fall back to the player's
                // own progress.
                playerViewModel.setCtlProgress(TAG, null)
                playerRecording?.let {
                    FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_WAVEFORM_SEEK)
                        .putString(Fb.Label.RECORD_TYPE, it.firebaseRecordType())
                        .send()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPlayerGeneralBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.waveform.progressChangeListener = progressChangeListener

        val tagAdapter = TagListAdapter()
        binding.rcv.layoutManager = LinearLayoutManager(requireContext())
        binding.rcv.adapter = tagAdapter
        tagAdapter.listener = object : TagListAdapter.Listener {
            override fun onClick(millisecond: Long) {
                val recording = playerViewModel.item.value ?: return
                AsusLog.d(TAG, "TagAdapter.onClick(): millisecond = [$millisecond]")
                // Snaps the tag time to the nearest 200 ms step, for example 1,290 gives 6.45,
                // then 6, then 1,200. And 1,300 gives 6.5, which rounds to 7, then 1,400.
                val p = (millisecond.toFloat() / 200).roundToInt()
                val progress = p * 200
                playerViewModel.seekTo(progress)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_TAG_SEEK)
                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                    .send()
            }

            override fun onDeleteButtonClicked(millisecond: Long) {
                val recording = playerViewModel.item.value ?: return
                AsusLog.d(
                    TAG,
                    "TagAdapter.onDeleteButtonClicked(): millisecond = [$millisecond]"
                )
                playerViewModel.removeTag(millisecond)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_TAG_REMOVE)
                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                    .send()
            }
        }

        // The control value wins while it is non-null. The initial -1 is shown until both sources
        // emit, and updateProgressUI treats it as the full duration.
        val progressState = combine(
            playerViewModel.ctlProgressMillis,
            playerViewModel.playerProgressMillis
        ) { ctlProgress, playerProgress ->
            ctlProgress ?: playerProgress
        }.stateIn(viewLifecycleOwner.lifecycleScope, SharingStarted.WhileSubscribed(), -1)
        collectLatestOnStarted(progressState) {
            updateProgressUI(it)
        }

        collectLatestOnStarted(playerViewModel.ctlProgressTag) {
            // A listener that returns true consumes every touch, which blocks dragging while
            // another owner holds the control.
            if (it != null && it != TAG) binding.waveform.setOnTouchListener { _, _ -> true }
            else binding.waveform.setOnTouchListener(null)
        }

        collectLatestOnStarted(playerViewModel.playerState) {
            binding.waveform.isRunning = it == PlayerState.Playing
        }

        // The time label flickers only while playback is paused and nobody is dragging.
        val showTimerFlickerAnimation = combine(
            playerViewModel.playerState, playerViewModel.ctlProgressTag
        ) { playerState, ctlProgressTag ->
            playerState == PlayerState.Paused && ctlProgressTag == null
        }.stateIn(viewLifecycleOwner.lifecycleScope, SharingStarted.WhileSubscribed(), false)
        collectLatestOnStarted(showTimerFlickerAnimation) {
            showTimerFlickerAnimation(it)
        }

        // Local to this view, so the once-per-recording work runs again after the view is
        // recreated.
        var lastPlayedItemId: Long? = null
        collectLatestOnStarted(playerViewModel.lastPlayedItem) { recording ->
            AsusLog.d(TAG, "lastPlayedItem.collectLatestOnStarted(): recording = [$recording]")
            binding.waveform.isEnabled = recording != null
            if (recording == null) return@collectLatestOnStarted
            binding.waveform.setTags(recording.tagList)

            // 確保同一項資料只會跑一次效果
            if (lastPlayedItemId != recording.id) {
                lastPlayedItemId = recording.id
                // The extractor is prepared once per recording and released in onDestroyView.
                binding.waveform.prepareMediaExtractor(recording)
                binding.tvDuration.text = Utils.formatDuration(recording.duration)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_ENTER)
                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                    .send()
            }
        }

        // 取得最新資料，並將新增的tag捲動至List上
        val item = playerViewModel.item
        collectLatestOnStarted(item.mapNotNull { it?.tagList }) {
            // Computed before the adapter list is replaced, so it finds the first tag that is new,
            // which is the one to scroll to. On the first emission the adapter is empty, so this
            // is the first tag.
            val prevNested = it.firstOrNull { !tagAdapter.tags.contains(it) }
            tagAdapter.tags = it
            prevNested?.let { tag ->
                binding.rcv.scrollToPosition(tagAdapter.tags.indexOf(tag))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.waveform.releaseExtractor()
    }

    private fun showTimerFlickerAnimation(show: Boolean) {
        // Checking for an existing animation keeps repeated true emissions from restarting the
        // fade.
        if (show && binding.tvTime.animation == null) {
            AlphaAnimation(1f, 0.1f).apply {
                duration = 700
                // A repeat count of -1 repeats forever, and repeat mode 2 reverses, so the label
                // fades from 1 to 0.1 and back, 700 ms each way.
                repeatCount = -1
                repeatMode = 2
            }.also {
                binding.tvTime.startAnimation(it)
            }
        } else if (!show && binding.tvTime.animation != null) {
            binding.tvTime.animation.cancel()
            binding.tvTime.clearAnimation()
        }
    }

    private fun updateProgressUI(progress: Int) {
        var p = progress
        // A negative progress, such as the initial -1, shows the full duration, or 0 when no
        // recording is known.
        if (p < 0) p = playerRecording?.duration ?: 0

        // Assigning only on change avoids redundant updates to the waveform.
        if (binding.waveform.progressMillis != p) binding.waveform.progressMillis = p

        val time = Utils.formatDuration(p)
        // This is the start index of the coloured span, which always ends at 8. Under an hour the
        // start is 3 from one minute on, and 6 below that. At 1 ms or less it is 8, an empty span,
        // unless playing. From one hour on the span starts at 0. For example, 30,000 ms colours
        // characters 6 to 8.
        val secondIndex = when {
            p < 3_600_000 -> {
                when {
                    p >= 60_000 -> 3
                    p > 1 -> 6
                    playerState == PlayerState.Playing -> 6
                    else -> 8
                }
            }
            else -> 0
        }
        // The view tag caches the text and index last applied, so the spannable is rebuilt only
        // when either changes.
        val prevString = binding.tvTime.tag as? String ?: ""
        val tagString = "$time-$secondIndex"
        if (prevString != tagString) {
            SpannableString(time).apply {
                setSpan(ForegroundColorSpan(timerColor), secondIndex, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }.also {
                binding.tvTime.setText(it, TextView.BufferType.SPANNABLE)
                binding.tvTime.tag = tagString
            }
        }
    }

}
