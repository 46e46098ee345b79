package com.teltario.soundrecorder.list_page

import androidx.recyclerview.widget.DiffUtil
import com.teltario.soundrecorder.repository.Recording

/**
 * Rows are the same recording when their ids match; a renamed, retagged or re-timed recording is
 * the same row with changed contents.
 */
class UiItemDiffCallback : DiffUtil.ItemCallback<Recording>() {
    override fun areItemsTheSame(oldItem: Recording, newItem: Recording): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Recording, newItem: Recording): Boolean {
        return oldItem == newItem
    }
}
