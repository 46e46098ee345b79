/*
 * Applies each emitted recording to the player screen and keeps change tracking in Ref holders
 * owned by the caller, which must last across calls. The title, seekbar maximum and duration text
 * update only when the recording id changes. The first tab gets a badge when the tag string grows
 * while the pager is away from page 0. The tag list always goes to the transcript view model.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import kotlin.jvm.internal.Ref

internal class RecordingUiUpdater(
    private val lastTagStrLength: Ref.ObjectRef<Int?>,
    private val lastRecording: Ref.ObjectRef<Recording?>,
    private val activity: PlayerActivity,
    private val tagBadgeNotified: Ref.BooleanRef
) {
    suspend operator fun invoke(recording: Recording) {
        val tags = recording.tag ?: "[]"
        AsusLog.d("PlayerActivity", "viewModel.recordingFlow.collectLatestOnStarted(): recording = $recording, tags = $tags")
        val newTagStrLength = recording.tag.orEmpty().length
        // Reads the previous length and stores the new one; on the first call the previous length
        // is null, so no growth is reported.
        val oldTagStrLength =
            lastTagStrLength.element
                .also {
                    lastTagStrLength.element = newTagStrLength
                }
        // Growth is judged by raw string length: going from 10 to 18 counts as growth.
        val isTagListGrow = oldTagStrLength != null && oldTagStrLength < newTagStrLength
        val isRecordingUpdated =
            (lastRecording.element?.id != recording.id)
                .also {
                    if (it) lastRecording.element = recording
                }
        if (isRecordingUpdated) {
            activity.supportActionBar?.title = recording.title
            activity.binding.seekbar.max = recording.duration
            activity.binding.tvDuration.text = Utils.formatDuration(recording.duration)
        }
        val isTagListNotified = tagBadgeNotified.element
        if (!isTagListNotified && isTagListGrow) {
            val isTranscriptionPageSentenceListVisible = activity.binding.pager.currentItem == 0
            if (!isTranscriptionPageSentenceListVisible) {
                // This latches to true, so the badge is shown at most once.
                tagBadgeNotified.element = true
                val badgeColor = activity.getColor(R.color.colorPrimary)
                val sentenceListTabBadge = activity.binding.tlTranscription.getTabAt(0)?.orCreateBadge?.apply {
                    backgroundColor = badgeColor
                }
                sentenceListTabBadge?.isVisible = true
            }
        }
        activity.transcriptViewModel.setTags(recording.tagList)
    }
}
