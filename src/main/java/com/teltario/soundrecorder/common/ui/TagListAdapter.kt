/*
 * Shows a list of tag times, given in milliseconds, as numbered hh:mm:ss rows and passes each
 * row's delete and row clicks to a listener. Setting tags computes a diff against the current
 * list, stores the new list, then sends the changes to the RecyclerView. Binding reads tags by
 * position, and each holder looks up its tag again at click time from its current adapter
 * position.
 */
package com.teltario.soundrecorder.common.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.databinding.ItemTagBinding

class TagListAdapter: RecyclerView.Adapter<TagListAdapter.TagHolder>() {
    interface Listener {
        fun onDeleteButtonClicked(millisecond: Long)
        /**
         * Has an empty default body, so an implementer only has to handle delete.
         */
        fun onClick(millisecond: Long) {}
    }

    var tags: List<Long> = emptyList()
        /**
         * @param newTags milliseconds
         */
        set(newTags) {
            // The diff is computed before field is assigned, so inside the callback tags still
            // returns the old list.
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = tags.size

                override fun getNewListSize(): Int = newTags.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return tags[oldItemPosition] == newTags[newItemPosition]
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Position is also compared because the row number shown comes from the
                    // position, so a tag that moves is rebound with its new number.
                    return tags[oldItemPosition] == newTags[newItemPosition] &&
                            oldItemPosition == newItemPosition
                }
            }).let {
                // Must be assigned before dispatching, because the dispatch can cause rows to be
                // rebound, and binding reads tags.
                field = newTags
                it.dispatchUpdatesTo(this)
            }
        }

    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder {
        val binding = ItemTagBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TagHolder(binding)
    }

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        // For example, 3725000 ms gives 3725 s, which is shown as 01:02:05 (3725/3600=1,
        // 3725/60%60=2, 3725%60=5).
        val second = (tags[position] / 1000).toInt()
        holder.binding.tvSeq.text = String.format("%02d", position + 1)
        holder.binding.tvTime.text = String.format(
            "%02d:%02d:%02d",
            second / 60 / 60,
            second / 60 % 60,
            second % 60,
        )
    }

    override fun getItemCount(): Int = tags.size

    inner class TagHolder(val binding: ItemTagBinding): RecyclerView.ViewHolder(binding.root) {
        init {
            binding.ivDelete.setOnClickListener {
                getTag()?.let { listener?.onDeleteButtonClicked(it) }
            }
            itemView.setOnClickListener {
                getTag()?.let { listener?.onClick(it) }
            }
        }
        /**
         * When the holder has no bound position, getOrNull gets -1 and returns null, so the click
         * is ignored.
         */
        private fun getTag(): Long? = tags.getOrNull(bindingAdapterPosition)
    }
}
