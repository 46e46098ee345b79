/*
 * Picks the sort orders a folder offers, with time first; the when must cover every folder value.
 */
@file:JvmName("SortTypeKt")

package com.teltario.soundrecorder.common.utils

import com.teltario.soundrecorder.common.recorder.RecordFolder

fun RecordFolder.getAvailableSortTypes(): List<SortType> = when (this) {
    RecordFolder.CALL -> listOf(SortType.TIME, SortType.CONTACT)
    RecordFolder.GENERAL -> listOf(SortType.TIME, SortType.NAME)
}
