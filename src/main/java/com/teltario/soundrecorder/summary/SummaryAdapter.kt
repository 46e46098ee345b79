/*
 * Shows a summary as a RecyclerView list where each timestamp-headed group of original bullets is
 * followed by that group's translated bullets, plus an optional processing row.
 * updateSummarySegments and the isProcessing setter both build a new flat list of Item values and
 * assign it to _items. The _items setter diffs that list against the old one and dispatches the
 * changes to the adapter. SummarySegmentHolder reads _items by adapter position and picks a
 * translated row's background from the isTranslate flags of its neighbours, so DiffCallback
 * compares neighbours too. Translated timestamp rows stay in the list but are bound as GONE.
 */
package com.teltario.soundrecorder.summary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.databinding.ItemSummaryBinding
import com.teltario.soundrecorder.databinding.ItemTranscriptionProcessingBinding
import com.teltario.soundrecorder.repository.SummarySegment

class SummaryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_SUMMARY_SEGMENT = 0
        private const val TYPE_PROCESSING = 1
    }

    /**
     * Switching on appends one Processing row to the current list, and switching off removes it;
     * assigning the value it already holds leaves the list untouched. updateSummarySegments reads
     * this flag to decide whether and where to insert the row.
     */
    var isProcessing: Boolean = false
        set(value) {
            if (value && !field) {
                _items = (_items.plus(Item.Processing))
            } else if (!value && field) {
                // Drops every Processing entry, wherever it sits in the list; an all-Processing
                // list becomes empty.
                val lastIndex = _items.indexOfLast { it !is Item.Processing }
                _items = (
                    if (lastIndex == -1) {
                        emptyList()
                    } else {
                        _items.filter { it !is Item.Processing }
                    }
                )
            }

            field = value
        }

    private var _items = emptyList<Item>()
        /**
         * The diff runs without move detection. The field is assigned before dispatchUpdatesTo
         * because the binds that dispatch triggers read _items, and they must see the new list.
         */
        private set (value) {
            val diffResult =
                DiffUtil.calculateDiff(
                    DiffCallback(_items, value),
                    false,
                )

            field = value

            diffResult.dispatchUpdatesTo(this)
        }

    /**
     * Rebuilds the whole list from the two segment lists, replacing whatever was shown, so callers
     * pass the full current summary each time rather than a delta.
     */
    fun updateSummarySegments(
        originalSegments: List<SummarySegment>,
        translatedSegments: List<SummarySegment>? = null,
        showTranslation: Boolean,
    ) {
        // Blank segments are dropped before pairing, so an original and a translation are paired
        // by their position after filtering, not by their timestamps.
        val segments = originalSegments.filter { summary -> summary.text.isNotBlank() }
        val translates = translatedSegments?.filter { summary -> summary.text.isNotBlank() } ?: emptyList()

        val items = mutableListOf<Item>()

        // A timestamp header opens a new group at most every third segment
        var group = 0

        val largerList = maxOf(segments.size, translates.size)

        // Pads the shorter list with nulls so zip visits every segment. For example, 3 originals
        // and 5 translations give 5 pairs, and the last two have a null original.
        val paddedSegments = segments + arrayOfNulls<SummarySegment?>(largerList - segments.size)
        val paddedTranslates = translates + arrayOfNulls<SummarySegment?>(largerList - translates.size)

        val translateItemList = mutableListOf<Item>()

        // With five timestamped pairs, group runs 2, 1, 0, 2, 1. Headers open at pairs 0 and 3,
        // giving two groups of three and two. A header is only opened while group is exactly 0.
        paddedSegments.zip(paddedTranslates).forEach { (segment, translate) ->
            if (group == 0 &&
                (segment != null && segment.timestamp >= 0 || translate != null && translate.timestamp >= 0)
            ) {
                group = 2
                // Flushes the previous group's queued translated rows before the next original
                // header, so each group's translations sit directly after its originals.
                items.addAll(translateItemList)
                translateItemList.clear()
                segment?.let {
                    items.add(Item.Timestamp(it.timestamp, false))
                }
                translate?.let {
                    // The translated header is queued rather than added, so it leads the
                    // translated block that is flushed later.
                    translateItemList.add(Item.Timestamp(it.timestamp, true))
                }
            } else {
                group--
            }

            segment?.let {
                items.add(
                    Item.Bullet(
                        text = it.text,
                        translate = false,
                        timestamp = it.timestamp,
                    ),
                )
            }
            translate?.let {
                translateItemList.add(
                    Item.Bullet(
                        text = it.text,
                        translate = true,
                        timestamp = it.timestamp,
                    ),
                )
            }
        }

        // Flushes the translated rows of the last group, which no following header would flush.
        items.addAll(translateItemList)

        if (isProcessing) {
            if (showTranslation) {
                // The position of the last translated bullet, or -1 when no translation has
                // arrived yet.
                val lastTranslatedIndex = items.indexOfLast { it is Item.Bullet && it.isTranslate }

                val translatedTimestampIndices =
                    items.mapIndexedNotNull { index, item ->
                        if (item is Item.Timestamp && !item.isTranslate) index else null
                    }

                val secondTranslatedTimestampIndex = translatedTimestampIndices.getOrNull(1)

                // With no translated bullets yet, the processing row goes just before the second
                // original header, which is the end of the first group, or at the very end if
                // there is only one group. Otherwise it goes right after the last translated
                // bullet.
                if (secondTranslatedTimestampIndex != null && lastTranslatedIndex == -1) {
                    items.add(secondTranslatedTimestampIndex, Item.Processing)
                } else if (secondTranslatedTimestampIndex == null && lastTranslatedIndex == -1) {
                    items.add(Item.Processing)
                } else {
                    items.add(lastTranslatedIndex + 1, Item.Processing)
                }
            } else {
                items.add(Item.Processing)
            }
        }

        _items = items
    }

    /**
     * Compares items by data-class equality. Each Item subclass is a data class or data object, so
     * rows with equal fields count as the same item.
     */
    private class DiffCallback(
        private val oldItems: List<Item> = emptyList(),
        private val newItems: List<Item> = emptyList(),
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int,
        ) = oldItems[oldItemPosition] == newItems[newItemPosition]

        override fun areContentsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int,
        ) =
            oldItems[oldItemPosition] == newItems[newItemPosition] &&
                oldItems.getOrNull(oldItemPosition - 1)?.isTranslate ==
                newItems.getOrNull(newItemPosition - 1)?.isTranslate &&
                oldItems.getOrNull(oldItemPosition + 1)?.isTranslate ==
                newItems.getOrNull(newItemPosition + 1)?.isTranslate
    }

    /**
     * Returns the position of the first bullet with a matching translate flag and timestamp, or -1
     * if none matches. Timestamp and Title rows are skipped.
     */
    fun findItemIndex(
        timestamp: Int,
        translate: Boolean,
    ): Int {
        var index = 0
        _items.forEach { item ->
            if (item is Item.Bullet && item.isTranslate == translate && item.timestamp == timestamp) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Every item except Processing shares the summary layout; SummarySegmentHolder.update shows or
     * hides its parts per item type.
     */
    override fun getItemViewType(position: Int): Int =
        when (_items[position]) {
            is Item.Processing -> TYPE_PROCESSING
            else -> TYPE_SUMMARY_SEGMENT
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_SUMMARY_SEGMENT -> {
                val binding = ItemSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SummarySegmentHolder(binding)
            }

            TYPE_PROCESSING -> {
                val binding = ItemTranscriptionProcessingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                // The dot is recoloured once at inflation; ProcessingHolder has no bind step, so
                // the colour is never reset.
                Utils.changeLayersColor(binding.processingDot, R.color.transcript_processing_dot)
                ProcessingHolder(binding)
            }

            else -> throw IllegalArgumentException("Unknown viewType: $viewType")
        }

    override fun getItemCount() = _items.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // Only summary rows bind data. The processing row's content is fixed at creation.
        when (holder) {
            is SummarySegmentHolder -> holder.update()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Installs the reusing animator only while attached, and detaching clears it from that
        // RecyclerView.
        recyclerView.itemAnimator = AnimateAdapter()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.itemAnimator = null
    }

    inner class SummarySegmentHolder(
        val binding: ItemSummaryBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun update() {
            // Recycled views may have been hidden earlier by a translated timestamp, so visibility
            // is reset before each bind.
            binding.root.visibility = View.VISIBLE

            val item = _items[bindingAdapterPosition]

            binding.message.text =
                when (item) {
                    is Item.Title -> item.title

                    is Item.Bullet -> item.text

                    else -> null
                }

            binding.message.visibility =
                if (item is Item.Title || item is Item.Bullet) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            binding.hyphen.visibility =
                if (item is Item.Bullet) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            binding.groupTimestamp.visibility =
                if (item is Item.Timestamp) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            binding.timestamp.text = (item as? Item.Timestamp)?.timestamp?.let { Utils.formatDuration(it) }

            // Translated rows get 12 dp side padding and a joined background. A translated
            // timestamp hides its whole row, so translated blocks show no header.
            if (item.isTranslate) {
                if (item is Item.Timestamp) {
                    binding.root.visibility = View.GONE
                }

                binding.groupTimestamp.visibility = View.GONE

                binding.root.setPadding(
                    (12 * binding.root.resources.displayMetrics.density).toInt(),
                    binding.root.paddingTop,
                    (12 * binding.root.resources.displayMetrics.density).toInt(),
                    binding.root.paddingBottom,
                )

                binding.root.setBackgroundResource(
                    getItemBackground(
                        _items.getOrNull(
                            bindingAdapterPosition - 1,
                        ),
                        _items.getOrNull(bindingAdapterPosition + 1),
                    ),
                )
            } else {
                binding.root.setPadding(
                    0,
                    binding.root.paddingTop,
                    0,
                    binding.root.paddingBottom,
                )
                // Resource 0 clears any background left by an earlier translated bind of this
                // recycled view.
                binding.root.setBackgroundResource(0)
            }

            var addTitlePadding = false

            // Original headers after the first row get 14 dp of top padding and margin. At a
            // density of 2.0 that is 28 px each.
            if (item is Item.Timestamp && bindingAdapterPosition > 0 && !item.isTranslate) {
                addTitlePadding = true
            }

            binding.root.setPadding(
                binding.root.paddingLeft,
                if (addTitlePadding) {
                    (binding.root.resources.displayMetrics.density * 14).toInt()
                } else {
                    0
                },
                binding.root.paddingRight,
                binding.root.paddingBottom,
            )

            // New layout params are set on every bind, so a margin from an earlier bind does not
            // carry over to a recycled view.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(
                0,
                if (addTitlePadding) {
                    (binding.root.resources.displayMetrics.density * 14).toInt()
                } else {
                    0
                },
                0,
                0,
            )
            binding.root.layoutParams = params
        }

        private fun getItemBackground(
            itemAbove: Item?,
            itemBelow: Item?,
        ): Int {
            // A translated timestamp above does not count as joined because that row is hidden. So
            // in a hidden header, bullet, bullet sequence the first bullet gets the top shape, the
            // next gets middle or bottom, and a single bullet gets lonely.
            val translateAbove = itemAbove?.isTranslate == true && itemAbove !is Item.Timestamp
            val translateBelow = itemBelow?.isTranslate == true
            return when {
                translateAbove && translateBelow ->
                    R.drawable.widget_translate_bullet_middle
                translateBelow ->
                    R.drawable.widget_translate_bullet_top
                translateAbove ->
                    R.drawable.widget_translate_bullet_bottom
                else -> R.drawable.widget_translate_bullet_lonely
            }
        }
    }

    inner class ProcessingHolder(
        val binding: ItemTranscriptionProcessingBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    private class AnimateAdapter : DefaultItemAnimator() {
        /**
         * Returning true lets change animations rebind the existing holder instead of cross-fading
         * a copy of it.
         */
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true

        override fun canReuseUpdatedViewHolder(
            viewHolder: RecyclerView.ViewHolder,
            payloads: MutableList<Any?>,
        ): Boolean = true
    }

    /**
     * isTranslate is held on the base class so that the neighbour checks in DiffCallback and
     * getItemBackground work on any item type.
     */
    private sealed class Item(
        val isTranslate: Boolean,
    ) {
        data class Title(
            val title: String,
            val translate: Boolean,
        ) : Item(translate)

        data class Timestamp(
            val timestamp: Int,
            val translate: Boolean,
        ) : Item(translate)

        data class Bullet(
            val text: String,
            val translate: Boolean,
            val timestamp: Int,
        ) : Item(translate)

        /**
         * The processing row is never translated, so it never joins a translated background block.
         */
        data object Processing : Item(false)
    }
}
