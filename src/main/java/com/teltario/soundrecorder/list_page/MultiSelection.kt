/*
 * Holds a selection over a list of total items as either all selected except the outliers or none
 * selected except the outliers, so select-all needs no id list. Plus and minus return new copies
 * and use the flag to decide whether ids join or leave the outliers. Contains and selectedCount
 * read that same flag.
 */
package com.teltario.soundrecorder.list_page

data class MultiSelection(
    val allSelected: Boolean,
    val outliers: Set<Long>,
    val total: Int
) {
    operator fun contains(id: Long): Boolean {
        return if (allSelected) {
            id !in outliers
        } else {
            id in outliers
        }
    }

    operator fun plus(ids: Collection<Long>): MultiSelection {
        return if (allSelected) {
            MultiSelection(true, outliers - ids, total)
        } else {
            MultiSelection(false, outliers + ids, total)
        }
    }

    operator fun plus(id: Long): MultiSelection {
        return this + setOf(id)
    }

    operator fun minus(ids: Collection<Long>): MultiSelection {
        return if (allSelected) {
            MultiSelection(true, outliers + ids, total)
        } else {
            MultiSelection(false, outliers - ids, total)
        }
    }

    operator fun minus(id: Long): MultiSelection {
        return this - setOf(id)
    }

    fun selectedCount(): Int {
        return if (allSelected) {
            // In all-selected mode the outliers are the unselected ids, so with total 10 and
            // outliers {3, 7} the count is 8.
            total - outliers.size
        } else {
            outliers.size
        }
    }

    fun totalCount(): Int {
        return total
    }

    companion object {
        fun empty(total: Int = 0): MultiSelection {
            return MultiSelection(false, emptySet(), total)
        }
    }
}
