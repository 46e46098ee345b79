/*
 * Shows a transcript in a RecyclerView by merging consecutive sentences from the same voice into
 * rows. Each row holds clickable text, a start time, an optional tag marker and a speaker chip.
 * setSentences groups the raw list, may append a processing row, and flags rows that contain tag
 * timestamps. It then hands the result to updateGroupedSentences, which diffs it against the
 * current rows. The highlight setter, setTags and showVoiceId also run DiffUtil passes over shared
 * fields that Holder.update reads at bind time, so each field must be set before dispatchUpdatesTo
 * runs.
 */
package com.teltario.soundrecorder.transcription

import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.databinding.ItemTranscriptionBinding
import com.teltario.soundrecorder.databinding.ItemTranscriptionProcessingBinding
import com.teltario.soundrecorder.repository.Sentence

class GroupedTranscriptAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TAG = "GroupedTranscriptAdapter"
        /**
         * Grey used for the speaker chip when the voice id has no entry in speakerColors, which
         * includes blank or missing ids.
         */
        const val UNKNOWN_SPEAKER_COLOR = 0xFF7F7F7F.toInt()
        /**
         * Marker appended as the last row while a voice is being detected. getItemViewType
         * compares a row's first sentence with this marker using == to choose the processing
         * layout.
         */
        val VOICE_DETECTED = Sentence(
            text = "VoIcE DeTeCtEd",
            startTimestamp = 1_000_000_000,
            endTimestamp = 1_000_000_000
        )
    }

    /**
     * One displayed row. tagged is true when a tag timestamp falls between this row's start and
     * the next row's start.
     */
    data class GroupedSentence(val list: List<Sentence>, val tagged: Boolean)

    var clickListener: ((Sentence) -> Unit)? = null
    var speakerIdClickListener: ((View, List<Sentence>) -> Unit)? = null

    var highlight: Sentence? = null
        set(value) {
            // The callback captures the old highlight before field is overwritten. Only rows whose
            // highlight index changes report new contents and get rebound.
            val diffCallback = DiffCallback(oldFocus = field, newFocus = value)
            field = value
            DiffUtil.calculateDiff(diffCallback, false).dispatchUpdatesTo(this)
        }


    /**
     * tags to show in the list.
     */
    private var tags: List<Long> = listOf()

    fun setTags(tags: List<Long>) {
        // An equal tag list returns early. Otherwise the current rows are re-flagged and the
        // existing colors are kept.
        if (tags == this.tags) return
        this.tags = tags
        val taggedSentences = groupedSentenceList.insertTag(tags)
        updateGroupedSentences(taggedSentences, speakerColors)
    }

    private var isVoiceDetected: Boolean = false
    private var groupedSentenceList: List<GroupedSentence> = emptyList()
    private var sentences: List<Sentence>? = null
    private var speakerColors: Map<String, Int> = emptyMap()

    /**
     * The defaults snapshot the adapter's current fields. A callback built without arguments
     * therefore compares the current rows with themselves, and it can differ only through
     * showVoiceIdChanged.
     */
    private inner class DiffCallback(
        private val oldList: List<GroupedSentence> = groupedSentenceList,
        private val newList: List<GroupedSentence> = groupedSentenceList,
        private val oldFocus: Sentence? = highlight,
        private val newFocus: Sentence? = highlight,
        private val oldColors: Map<String, Int> = speakerColors,
        private val newColors: Map<String, Int> = speakerColors,
        private val showVoiceIdChanged: Boolean = false,
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows are matched by the start time of their first sentence. An empty row would match
            // any other empty row, because null == null.
            val oldStartTimestamp = oldList[oldItemPosition].list.firstOrNull()?.startTimestamp
            val newStartTimestamp = newList[newItemPosition].list.firstOrNull()?.startTimestamp
            return oldStartTimestamp == newStartTimestamp
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]
            // The highlight index is -1 on both sides when it is absent from a row. Any change in
            // colors or voice-id visibility marks every row as changed.
            return old == new &&
                    old.list.indexOf(oldFocus) == new.list.indexOf(newFocus) &&
                    oldColors == newColors &&
                    !showVoiceIdChanged
        }
    }

    private fun updateGroupedSentences(groupedSentences: List<GroupedSentence>, speakerColors: Map<String, Int>) {
        // The old colors are read before the field is overwritten. The fields are updated before
        // dispatch because rebinding reads groupedSentenceList and speakerColors, not the
        // callback.
        val diffCallback = DiffCallback(groupedSentenceList, groupedSentences, oldColors = this@GroupedTranscriptAdapter.speakerColors, newColors = speakerColors)
        this@GroupedTranscriptAdapter.speakerColors = speakerColors
        groupedSentenceList = groupedSentences
        DiffUtil.calculateDiff(diffCallback, false).dispatchUpdatesTo(this)
    }

    fun setSentences(sentences: List<Sentence>, speakerColors: Map<String, Int>, isVoiceDetected: Boolean) {
        // Tags are not part of this check, because setTags handles them on its own.
        if (sentences == this.sentences && isVoiceDetected == this.isVoiceDetected && speakerColors == this.speakerColors) {
            return
        }

        this.sentences = sentences
        this.isVoiceDetected = isVoiceDetected

        val grouped = mutableListOf<GroupedSentence>()
        sentences.forEach { sentence ->
            val lastGroupSpeakerId = grouped.lastOrNull()?.list?.first()?.voiceId
            val lastGroupStartTimestamp = grouped.lastOrNull()?.list?.first()?.startTimestamp
            // group sentences which have the same voiceId and start no more than 10s after the group's start.
            if (lastGroupSpeakerId != sentence.voiceId || lastGroupStartTimestamp == null || sentence.startTimestamp - lastGroupStartTimestamp > 10 * 1000) {
                grouped.add(GroupedSentence(list = listOf(sentence), tagged = false))
            } else {
                val lastGroup = grouped.last()
                grouped[grouped.lastIndex] = GroupedSentence(list = lastGroup.list + sentence, tagged = false)
            }
        }

        if (isVoiceDetected) {
            // The marker is added after grouping, so it is always last and never merged. insertTag
            // still treats it as a row, so the last real row's tag range ends at 1_000_000_000.
            grouped.add(GroupedSentence(list = listOf(VOICE_DETECTED), tagged = false))
        }

        val taggedSentences = grouped.insertTag(tags)
        updateGroupedSentences(taggedSentences, speakerColors)
    }

    /**
     * A linear scan that returns the row index containing the sentence, or -1.
     */
    fun getSentencePosition(sentence: Sentence): Int {
        groupedSentenceList.forEachIndexed { index, g ->
            if (sentence in g.list) {
                return index
            }
        }
        return -1
    }

    /**
     * Each row's range runs from its own start up to, but not including, the next row's start. A
     * tag before the first row marks nothing. The last row counts only tags strictly after its
     * start. With rows at 0 and 5000 and a tag at 5000, only the second row is tagged. Every row
     * must be non-empty because of first().
     */
    private fun List<GroupedSentence>.insertTag(tags: List<Long>): List<GroupedSentence> {
        return if (tags.isEmpty()) {
            this.map { it.copy(tagged = false) }
        } else {
            this.toMutableList().apply {
                // windowed builds every pair before the loop runs, so the writes below do not
                // change later pairs.
                this@apply.windowed(2).forEachIndexed { index, (s1, s2) ->
                    val range = s1.list.first().startTimestamp until s2.list.first().startTimestamp
                    val tagged = tags.any { it in range }
                    // Only tagged changes here. Each row keeps its own sentences.
                    this@apply[index] = s1.copy(tagged = tagged)
                }
                // This also runs for a single row, which windowed(2) skips. An empty list gives
                // null and is left untouched.
                this@apply.lastOrNull()?.let { g ->
                    val d = g.list.first().startTimestamp
                    set(this@apply.lastIndex, g.copy(tagged = tags.any { it > d }))
                }
            }.toList()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns 1 for the marker row and 0 for sentence rows. onCreateViewHolder branches on
        // exactly these values.
        return if (VOICE_DETECTED == groupedSentenceList[position].list[0]) {
            1
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val binding = ItemTranscriptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return Holder(binding)
        } else {
            val binding = ItemTranscriptionProcessingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // The dot is tinted once at creation, since ProcessingHolder is never bound.
            Utils.changeLayersColor(binding.processingDot, R.color.transcript_processing_dot)
            return ProcessingHolder(binding)
        }
    }

    override fun getItemCount(): Int = groupedSentenceList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Processing rows have nothing to bind.
        if (holder is Holder) {
            holder.update()
        }
    }

    private var isShowVoiceId = true
    fun showVoiceId(show: Boolean) {
        if (isShowVoiceId == show) return
        isShowVoiceId = show
        // The default arguments make every row report new contents, so all visible rows rebind
        // with the new visibility.
        val diffCallback = DiffCallback(showVoiceIdChanged = true)
        DiffUtil.calculateDiff(diffCallback, false).dispatchUpdatesTo(this)
    }

    inner class Holder(val binding: ItemTranscriptionBinding) : RecyclerView.ViewHolder(binding.root) {

        fun update() {
            // The position is read at bind time, so the row's data comes from the list as it
            // stands at that moment.
            val g = groupedSentenceList[bindingAdapterPosition]
            val sb = SpannableStringBuilder()
            g.list.forEach { sentence ->
                val fgSpan = if (sentence == this@GroupedTranscriptAdapter.highlight) {
                    ForegroundColorSpan(binding.root.context.getColor(R.color.colorPrimary))
                } else {
                    ForegroundColorSpan(binding.root.context.getColor(R.color.colorOnBackground))
                }

                // A new span is built for each sentence, so a tap reports exactly the sentence
                // that was touched.
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        AsusLog.d(TAG, "onClick: $sentence")
                        clickListener?.invoke(sentence)
                    }

                    // The override is left empty so the link color and underline that
                    // ClickableSpan applies by default are skipped, and the foreground span's
                    // color shows instead.
                    override fun updateDrawState(ds: TextPaint) {}
                }
                SpannableString(sentence.text).apply {
                    setSpan(fgSpan, 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(clickableSpan, 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }.also {
                    sb.append(it)
                }
            }
            binding.message.text = sb
            // Without LinkMovementMethod, taps would not reach the ClickableSpans.
            binding.message.movementMethod = LinkMovementMethod.getInstance()

            binding.timestamp.text = Utils.formatDuration(g.list.first().startTimestamp)
            binding.tag.isVisible = g.tagged
            binding.voiceId.isGone = !isShowVoiceId
            if (isShowVoiceId) {
                // A blank id is treated as missing. It shows the other-speakers label and, when
                // the color is looked up with null, falls back to grey.
                val voiceId = g.list.first().voiceId?.takeIf { it.isNotBlank() }
                binding.voiceId.text = voiceId ?: binding.root.context.getString(R.string.other_speakers)
                binding.voiceId.backgroundTintList = ColorStateList.valueOf(speakerColors[voiceId] ?: UNKNOWN_SPEAKER_COLOR)
                binding.voiceId.setOnClickListener {
                    // If the highlighted sentence is in this row, only that sentence is passed.
                    // Otherwise the whole row is passed.
                    val sentences = highlight?.let { if (g.list.contains(it)) listOf(it) else g.list } ?: g.list
                    speakerIdClickListener?.invoke(binding.voiceId, sentences)
                }
            }
        }
    }

    inner class ProcessingHolder(val binding: ItemTranscriptionProcessingBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        /**
         * The custom animator is installed only while the adapter is attached and is cleared on
         * detach.
         */
        recyclerView.itemAnimator = AnimateAdapter()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.itemAnimator = null
    }

    private class AnimateAdapter : DefaultItemAnimator() {
        /**
         * Reusing the same holder makes content updates rebind in place instead of crossfading
         * between two holders.
         */
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>): Boolean = true
    }
}
