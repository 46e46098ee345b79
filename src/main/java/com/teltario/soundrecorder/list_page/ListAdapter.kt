/*
 * Shows recordings in a paged RecyclerView, where one focused row is expanded to show play
 * controls, a seek bar and transcription state. The adapter keeps the player, selection, checkbox,
 * collapse and transcription state in its own fields. Public update methods change that state and
 * then push it only to the bound holders it affects, which are found through findHolder. bind
 * applies the same state again whenever a holder is reused. Each bind starts a coroutine on the
 * lifecycle owner's scope that watches the recording's transcripts; the job is stored under the
 * holder's jobKey so the next bind or a recycle can cancel it. User actions reach the Listener
 * with the recording at the holder's current position, and release drops every outside reference.
 */
package com.teltario.soundrecorder.list_page

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.AsusCommon
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.databinding.ItemRecordingBinding
import com.teltario.soundrecorder.list_page.ui.ChangeColor
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The context is held only weakly. When lifecycleOwner is null, bind starts no transcript
 * observation.
 */
class ListAdapter(context: Context, private var lifecycleOwner: LifecycleOwner?, var listener: Listener?) :
    PagingDataAdapter<Recording, ListAdapter.ViewHolder>(UiItemDiffCallback()) {
    /**
     * Set on attach and cleared on detach and release; transitions, scrolling and collapse changes
     * are skipped while it is null.
     */
    private var rcv: RecyclerView? = null
    private val contextRef = WeakReference(context)
    /**
     * Bound holders mapped to the item they last bound. Entries are removed on recycle and cleared
     * on detach and release. Only the keys serve as the set of live holders; lookups resolve ids
     * from each holder's current position, not from these stored values.
     */
    private val holders = mutableMapOf<ViewHolder, Recording>()
    /**
     * Keyed by the holder's jobKey. The job is cancelled when that holder is recycled or rebound.
     */
    private val transcriptObservingJobs = mutableMapOf<Int, Job?>()
    /**
     * Incremented once per created ViewHolder, so every holder gets its own key into
     * transcriptObservingJobs.
     */
    private var nextJobKey = 0

    /**
     * File size is shown only on lower-density screens; for example a scaledDensity of 2.75 shows
     * it and 3.0 hides it.
     */
    private val isShowFileSize = context.resources.displayMetrics.scaledDensity < 3
    private val dividerColor = context.getColor(R.color.list_item_separator)
    private val primaryColor = context.getColor(R.color.colorPrimary)
    private val primaryColorList = ColorStateList.valueOf(primaryColor)
    /**
     * Read once here; collapseWidget later updates both the stored setting and this field.
     */
    private var isCollapseWidget = context.getSetting(Settings.CollapseWidget).get()
    private var selectedRecordingIds = MultiSelection.empty()
    private var transcribingRecordingIds = setOf<Long>()
    /**
     * Id of the expanded row. It changes only through setFocus and is compared in bind, the play
     * button handler and the divider logic.
     */
    var focusRecordingId: Long? = null
        private set

    /**
     * Shared by all holders. While the user drags a seek bar, setProgress stops moving the bar but
     * still updates the position text.
     */
    private var isTrackingTouching = false
    /**
     * Last player state and progress. Only the focused row shows them; other rows are drawn as
     * Finished with progress 0.
     */
    private var playerState =
        com.teltario.soundrecorder.common.player.PlayerState.Finished
    private var playProgress = 0
    private var isCheckboxVisible = false


    private fun getContext(): Context? = contextRef.get()

    /**
     * Returning true makes change animations reuse the same ViewHolder rather than a copy, so the
     * holders map keeps pointing at the view on screen.
     */
    private val itemAnimator = object : DefaultItemAnimator() {
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return true
        }

        override fun canReuseUpdatedViewHolder(
            viewHolder: RecyclerView.ViewHolder,
            payloads: MutableList<Any>
        ): Boolean {
            return true
        }

        override fun onRemoveStarting(item: RecyclerView.ViewHolder) {
            super.onRemoveStarting(item)
            // After a removal the row above the removed one may now border the focused row or
            // become the last row, so its divider is recalculated with a color transition. For
            // example, removing position 5 updates the holder at position 4.
            findHolder((item as? ViewHolder)?.let { holder -> holder.latestPosition - 1 } ?: -1)?.let {
                rcv?.let { rcv -> TransitionManager.beginDelayedTransition(rcv, ChangeColor()) }
                it.updateDividerByFocus()
            }
        }
    }


    // region public api

    fun setFocus(recordingId: Long?) {
        // Both holders are looked up before focusRecordingId changes. Transitions begin before the
        // views change so TransitionManager can capture the start state. Passing null only clears
        // the focus.
        val oldHolder = this@ListAdapter.focusRecordingId?.let { findHolder(it) }
        val newHolder = recordingId?.let { findHolder(it) }

        focusRecordingId = recordingId

        rcv?.let { rcv ->
            oldHolder?.createFocusTransition(false)?.let { TransitionManager.beginDelayedTransition(rcv, it) }
            newHolder?.createFocusTransition(true)?.let { TransitionManager.beginDelayedTransition(rcv, it) }
        }

        oldHolder?.setFocus(false)
        newHolder?.setFocus(true)
    }

    fun setSelectedRecordings(selected: MultiSelection) {
        // Only holders whose membership actually changed are touched. setCheck mutes the checkbox
        // listener, so these updates never call onCheckChange.
        val oldHolders = holders.filter { selectedRecordingIds.contains(it.value.id) }.keys
        selectedRecordingIds = selected
        val newHolders = holders.filter { selected.contains(it.value.id) }.keys

        oldHolders.minus(newHolders).forEach { it.setCheck(false) }
        newHolders.minus(oldHolders).forEach { it.setCheck(true) }
    }

    fun updateTranscribingRecordingIds(recordings: Set<Long>) {
        // Ids without a bound holder are skipped; bind reads transcribingRecordingIds when such
        // rows appear later.
        val oldHolders = transcribingRecordingIds.mapNotNull { findHolder(it) }.toSet()
        transcribingRecordingIds = recordings
        val newHolders = recordings.mapNotNull { findHolder(it) }.toSet()

        oldHolders.minus(newHolders).forEach { it.setIsTranscribing(false) }
        newHolders.minus(oldHolders).forEach { it.setIsTranscribing(true) }
    }

    fun updatePlayState(playerState: com.teltario.soundrecorder.common.player.PlayerState) {
        this.playerState = playerState

        // Only the focused holder reflects the player; other rows stay in the Finished look.
        focusRecordingId?.let { findHolder(it)?.setPlayState(playerState) }
    }

    fun updateProgress(progress: Int) {
        // Stored so a focused row that is bound later starts at the current position.
        playProgress = progress
        focusRecordingId?.let { findHolder(it)?.setProgress(progress) }
    }

    fun showCheckbox(show: Boolean) {
        this.isCheckboxVisible = show
        // Also hides the play button and spinner while shown, and restores them when hidden.
        holders.keys.forEach { it.setShowCheckbox(show) }
    }

    fun collapseWidget(collapse: Boolean) {
        // The setting is persisted only while the context is still reachable. Only the focused row
        // animates; other rows take the value when next bound or focused.
        getContext()?.let { it.getSetting(Settings.CollapseWidget)?.put(collapse) }
        isCollapseWidget = collapse
        this@ListAdapter.focusRecordingId?.let { findHolder(it)?.setCollapseWidget(collapse, animation = true) }
    }

    fun scrollToFocus() {
        val id = focusRecordingId ?: return
        val rcv = rcv ?: return
        // Does nothing if the focused row has no bound holder.
        findHolder(id)?.let { rcv.scrollToPosition(it.bindingAdapterPosition) }
    }

    fun release() {
        // After this, bind leaves dates empty and starts no transcript jobs.
        contextRef.clear()
        holders.clear()
        rcv = null
        listener = null
        lifecycleOwner = null
    }

    // endregion

    private fun findHolder(recordingId: Long): ViewHolder? {
        // Linear scan over bound holders. A match is made on the item at each holder's current
        // position, so a holder whose position has shifted still resolves to the right id. Holders
        // at NO_POSITION are skipped.
        return holders.keys.firstOrNull { holder ->
            val position = holder.bindingAdapterPosition
            if (position < 0) return@firstOrNull false
            val item = getItem(position) ?: return@firstOrNull false
            item.id == recordingId
        }
    }

    private fun findHolder(position: Int): ViewHolder? {
        return holders.keys.firstOrNull { holder -> holder.bindingAdapterPosition == position }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemRecordingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holders.remove(holder)
        // Cancelling keeps a recycled holder from receiving the transcript state of the recording
        // it showed before.
        transcriptObservingJobs.remove(holder.jobKey)?.cancel()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem returns null for placeholders; such a holder is neither registered nor bound.
        val item = getItem(position) ?: return
        holders[holder] = item
        // Kept because bindingAdapterPosition becomes NO_POSITION once the item is removed.
        // onRemoveStarting relies on this value.
        holder.latestPosition = position
        holder.bind(item)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The custom animator is installed here and removed again on detach.
        recyclerView.itemAnimator = itemAnimator
        rcv = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.itemAnimator = null
        rcv = null
        // Every holder is forgotten on detach, so updates reach no views until rows are bound
        // again.
        holders.clear()
    }

    /**
     * Inner class so the holder can read the adapter's shared state and findHolder.
     */
    inner class ViewHolder(val binding: ItemRecordingBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Stays -1 until the first bind.
         */
        var latestPosition = -1
        val jobKey = nextJobKey++
        val item: Recording?
            get() {
                val position = bindingAdapterPosition
                if (position < 0 || position >= itemCount) return null
                return getItem(position)
            }


        private val longClickListener = View.OnLongClickListener {
            item?.let { listener?.onLongClick(it) }
            // Returning true consumes the long press.
            true
        }

        private val checkboxListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            item?.let { listener?.onCheckChange(it, isChecked) }
        }

        private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags are reported; progress set by setProgress does not call the listener.
                if (fromUser) {
                    item?.let { listener?.onProgressChange(it, progress) }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                this@ListAdapter.isTrackingTouching = true
                item?.let { listener?.onStartTrackingTouch(it) }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                this@ListAdapter.isTrackingTouching = false
                // Reports the position where the drag ended.
                item?.let { record -> listener?.onStopTrackingTouch(record, seekBar.progress) }
            }
        }

        init {
            binding.clickReceiver.setOnClickListener {
                val item = item ?: return@setOnClickListener
                // In selection mode a tap toggles the checkbox, which calls onCheckChange through
                // checkboxListener; otherwise it is a normal item click.
                if (isCheckboxVisible) {
                    binding.checkbox.isChecked = !binding.checkbox.isChecked
                } else {
                    listener?.onItemClick(item)
                }
            }
            binding.ivPlay.setOnClickListener {
                val item = item ?: return@setOnClickListener
                // Pause is sent only for the focused row while it is playing. Any other case,
                // including Paused or Preparing, sends play.
                if (item.id == focusRecordingId && playerState == PlayerState.Playing) {
                    listener?.onPauseClick(item)
                } else {
                    listener?.onPlayClick(item)
                }
            }

            binding.ivCollapse.setOnClickListener {
                // Passes the container's visibility before the toggle; isShown is true only if the
                // container and all its ancestors are visible.
                item?.let { listener?.onCollapseWidgetClick(it, binding.collapsableContainer.isShown) }
            }

            binding.ivDelete.setOnClickListener { item?.let { listener?.onDeleteClick(it) } }
            binding.ivRename.setOnClickListener { item?.let { listener?.onRenameClick(it) } }
            binding.ivShare.setOnClickListener { item?.let { listener?.onShareClick(it) } }
            binding.ivTranscription.setOnClickListener { item?.let { listener?.onTranscriptionClick(it) } }

            binding.checkbox.setOnCheckedChangeListener(checkboxListener)
        }

        /**
         * Data fields are set first, then the focus-dependent state, and then the divider after
         * focus so it sees the final focus.
         */
        fun bind(uiItem: Recording) {
            val isFocus = uiItem.id == focusRecordingId
            this.binding.tvFilename.text = uiItem.title
            this.binding.tvDate.text =
                getContext()?.let { context -> AsusCommon.formatDateString(context, uiItem.lastModified, true) }

            this.binding.tvFileSize.visibility = if (isShowFileSize) View.VISIBLE else View.GONE
            if (isShowFileSize) {
                // File.length reads the size from disk during binding and gives 0 for a missing
                // file.
                this.binding.tvFileSize.text = AsusCommon.calcFileSize(uiItem.file.length())
            }
            this.setDuration(uiItem.duration)
            this.setTag(uiItem.tag.isNullOrEmpty().not())
            this.updateAppIcon(uiItem)

            this.setFocus(isFocus)
            // Non-focused rows are reset to 0 because reused holders may still carry another row's
            // progress.
            this.setProgress(if (isFocus) playProgress else 0)
            this.setShowCheckbox(isCheckboxVisible)
            this.setCollapseWidget(isCollapseWidget, animation = false)
            this.updateDividerByFocus()
            this.setIsTranscribing(transcribingRecordingIds.contains(uiItem.id))
            this.updateDescription(uiItem)

            when (val owner = this@ListAdapter.lifecycleOwner) {
                null -> return
                else -> owner.lifecycleScope?.let { scope ->
                    transcriptObservingJobs[jobKey]?.cancel()
                    val job = scope.launch {
                        val hasTranscription =
                            TranscriptRepository.queryTranscriptFlowByRecordingId(recordingId = uiItem.id).map {
                                // A transcript counts as done when a first entry exists and its
                                // progress is null. An empty list, or a first entry with progress
                                // 40, gives false.
                                it.isNotEmpty() && it.first().progress == null
                            }.stateIn(this)

                        hasTranscription.collectLatest {
                            setHasTranscription(it)
                        }
                    }
                    transcriptObservingJobs[jobKey] = job
                }
            }
        }

        /**
         * Returns null when detached. The transition targets this row's views, the divider of the
         * row above and every child of the list, so neighbouring rows animate together as the
         * height changes.
         */
        fun createFocusTransition(focus: Boolean): Transition? {
            val rcv = rcv ?: return null
            val prevHolder = findHolder(bindingAdapterPosition - 1)
            val transition = AutoTransition().addTransition(ChangeColor())
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setStartDelay(100)
                .setDuration(400)
                .addTarget(binding.divider)
                .addTarget(binding.card)
                .addTarget(binding.expandContainer)
            if (!focus) {
                // The background is animated only when losing focus.
                transition.addTarget(binding.background)
            }
            prevHolder?.let { holder -> transition.addTarget(holder.binding.divider) }
            for (i in 0..<rcv.childCount) transition.addTarget(rcv.getChildAt(i))
            return transition
        }

        fun setFocus(focus: Boolean) {
            // Reapplies the collapse state without animation because the caller already started a
            // focus transition.
            setCollapseWidget(isCollapseWidget, false)
            this.setPlayState(
                if (focus) playerState
                else com.teltario.soundrecorder.common.player.PlayerState.Finished
            )
            binding.tvFilename.isSelected = focus
            // A marquee scrolls only while the view is selected, so only the focused row scrolls
            // long text; other rows end with an ellipsis.
            binding.tvFilename.ellipsize = if (focus) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            binding.tvDescription.isSelected = focus
            binding.tvDescription.ellipsize = if (focus) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            binding.mainContainer.setRippleEnable(!focus)
            // Only the focused row listens, so only it reports seeks and changes
            // isTrackingTouching.
            binding.seekbar.setOnSeekBarChangeListener(if (focus) seekBarChangeListener else null)
            // The divider of the row above depends on focus too, so it is refreshed as well.
            findHolder(bindingAdapterPosition - 1)?.updateDividerByFocus()
            updateDividerByFocus()
            binding.expandContainer.visibility = if (focus) View.VISIBLE else View.GONE
            binding.ivPlay.imageTintList = if (focus) primaryColorList else null
            binding.background.visibility = if (focus) View.VISIBLE else View.GONE
        }

        fun setPlayState(playerState: com.teltario.soundrecorder.common.player.PlayerState) {
            // Preparing only disables the seek bar and leaves the icon as it is. Unlisted states
            // change nothing here, but the visibilities below are still recomputed.
            when (playerState) {
                com.teltario.soundrecorder.common.player.PlayerState.Preparing -> {
                    binding.seekbar.isEnabled = false
                }

                com.teltario.soundrecorder.common.player.PlayerState.Playing -> {
                    binding.ivPlay.setImageResource(R.drawable.ic_icon_pause)
                    // The tag records which drawable is currently shown.
                    binding.ivPlay.tag = R.drawable.ic_icon_pause
                    binding.seekbar.isEnabled = true
                }

                com.teltario.soundrecorder.common.player.PlayerState.Finished,
                com.teltario.soundrecorder.common.player.PlayerState.Paused -> {
                    binding.ivPlay.setImageResource(R.drawable.ic_icon_play)
                    binding.ivPlay.tag = R.drawable.ic_icon_play
                    binding.seekbar.isEnabled = true
                }

                else -> {}
            }

            // The spinner shows only while preparing outside selection mode. INVISIBLE keeps the
            // play button's space so the layout does not shift.
            binding.progressBar.visibility =
                if (playerState == com.teltario.soundrecorder.common.player.PlayerState.Preparing && !isCheckboxVisible) View.VISIBLE else View.GONE
            binding.ivPlay.visibility =
                if (playerState != com.teltario.soundrecorder.common.player.PlayerState.Preparing && !isCheckboxVisible)
                    View.VISIBLE else View.INVISIBLE
        }

        fun setProgress(progressN: Int) {
            // A negative value is treated as the end; for example -1 with a max of 5000 shows
            // 5000.
            val progress = if (progressN < 0) binding.seekbar.max else progressN
            if (!isTrackingTouching) {
                binding.seekbar.progress = progress
            }
            binding.tvSeekbarPosition.text = Utils.formatDuration(progress)
        }

        fun setDuration(duration: Int) {
            // The seek bar's max is the duration, so progress uses the same units.
            binding.seekbar.max = duration
            val durationTxt = Utils.formatDuration(duration)
            binding.tvDuration.text = durationTxt
            binding.tvSeekbarDuration.text = durationTxt
        }

        fun setTag(show: Boolean) {
            binding.ivTag.visibility = if (show) View.VISIBLE else View.GONE
        }

        /**
         * Non-GENERAL recordings show the caller, or else the number. When both are empty the view
         * becomes INVISIBLE to keep the row height, and its old text is left hidden.
         */
        fun updateDescription(item: Recording) {
            if (item.folder == RecordFolder.GENERAL) {
                binding.tvDescription.visibility = View.GONE
            } else {
                val caller = when {
                    item.caller.isNullOrEmpty().not() -> item.caller
                    item.number.isNullOrEmpty().not() -> item.number
                    else -> null
                }
                binding.tvDescription.visibility = if (caller.isNullOrEmpty().not()) View.VISIBLE else View.INVISIBLE
                caller?.let { binding.tvDescription.text = it }
            }
        }

        fun updateAppIcon(uiItem: Recording) {
            if (uiItem.folder == RecordFolder.GENERAL) {
                binding.ivApp.visibility = View.GONE
            } else {
                binding.ivApp.visibility = View.VISIBLE
                // Falls back to the phone-call icon when no VoIP app is set.
                binding.ivApp.setImageResource(
                    uiItem.voipApp?.resId ?: R.drawable.voip_ic_phonecall
                )
            }
        }

        fun setCheck(check: Boolean) {
            // The listener is detached so that setting the check from code does not call
            // onCheckChange.
            binding.checkbox.setOnCheckedChangeListener(null)
            binding.checkbox.isChecked = check
            binding.checkbox.setOnCheckedChangeListener(checkboxListener)
        }

        fun setShowCheckbox(show: Boolean) {
            binding.checkbox.visibility = if (show) View.VISIBLE else View.GONE
            // Visibility is set even without an item; the rest needs the recording's id.
            val item = item ?: return

            if (show) {
                this.setCheck(selectedRecordingIds.contains(item.id))
                // Skips the check animation so reused rows show the right state at once.
                binding.checkbox.jumpDrawablesToCurrentState()
                binding.ivPlay.visibility = View.INVISIBLE
                binding.progressBar.visibility = View.GONE
            } else {
                // Restores the play button and spinner that were hidden while the checkbox was
                // shown.
                this.setPlayState(if (item.id == focusRecordingId) playerState else com.teltario.soundrecorder.common.player.PlayerState.Finished)
            }

            // Long press is disabled in selection mode.
            binding.clickReceiver.setOnLongClickListener(if (show) null else longClickListener)
        }

        fun setCollapseWidget(collapse: Boolean, animation: Boolean) {
            // Nothing is applied while the adapter is not attached.
            val recycler = rcv ?: return
            if (animation) {
                val transition = AutoTransition()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .setDuration(250)
                    .addTarget(binding.card)
                    .addTarget(binding.background)
                    .addTarget(binding.expandContainer)
                    .addTarget(binding.ivCollapse)
                    .addTarget(binding.collapsableContainer)
                // All children are targeted so rows below slide with the height change.
                for (i in 0..<recycler.childCount) transition.addTarget(recycler.getChildAt(i))
                TransitionManager.beginDelayedTransition(recycler, transition)
            }
            // The arrow is turned 180 degrees when collapsed.
            binding.ivCollapse.rotation = if (collapse) 180f else 0f
            binding.collapsableContainer.visibility = if (collapse) View.GONE else View.VISIBLE
        }

        fun updateDividerByFocus() {
            val position = bindingAdapterPosition
            val focusPosition = focusRecordingId?.let { findHolder(it)?.bindingAdapterPosition } ?: -1
            // For example, with focus at 3 and 10 items, positions 2, 3 and 9 hide the divider.
            // With no focus, focusPosition is -1, so only the last row hides it.
            val showDivider = position != focusPosition && position != focusPosition - 1 && position < itemCount - 1
            // Clearing the alpha bits hides the divider without changing the layout
            binding.divider.setBackgroundColor(if (showDivider) dividerColor else dividerColor and 0xFFFFFF)
        }

        /**
         * A spinner takes the place of the transcription button while transcribing; INVISIBLE
         * keeps its space.
         */
        fun setIsTranscribing(it: Boolean) {
            binding.ivTranscription.visibility = if (it) View.INVISIBLE else View.VISIBLE
            binding.progressBarTranscription.visibility = if (it) View.VISIBLE else View.GONE
        }

        /**
         * A finished transcript shows the tag and dims and disables the transcription button.
         */
        fun setHasTranscription(it: Boolean) {
            binding.ivTranscriptionTag.visibility = if (it) View.VISIBLE else View.GONE
            binding.ivTranscription.isEnabled = !it
            binding.ivTranscription.alpha = if (it) 0.5f else 1f
        }
    }

    /**
     * Every callback receives the recording currently at the holder's position.
     */
    interface Listener {
        fun onStartTrackingTouch(recording: Recording)
        fun onStopTrackingTouch(recording: Recording, progress: Int)
        fun onProgressChange(recording: Recording, progress: Int)
        fun onCheckChange(recording: Recording, isChecked: Boolean)
        fun onPlayClick(recording: Recording)
        fun onPauseClick(recording: Recording)
        fun onShareClick(recording: Recording)
        fun onDeleteClick(recording: Recording)
        fun onRenameClick(recording: Recording)
        fun onCollapseWidgetClick(recording: Recording, isCollapsableContainerShow: Boolean)
        fun onTranscriptionClick(recording: Recording)
        fun onLongClick(recording: Recording)
        fun onItemClick(recording: Recording)
    }
}
