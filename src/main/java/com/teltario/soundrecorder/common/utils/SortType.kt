/*
 * Lists the sort orders offered for recordings, each pairing a label string resource with a sort
 * key string.
 */
package com.teltario.soundrecorder.common.utils

import com.teltario.soundrecorder.R

enum class SortType(
    val stringRes: Int,
    val sortKey: String,
) {
    TIME(
        R.string.sort_time_record,
        "lastModified"
    ),

    CONTACT(
        R.string.sort_contacts,
        "sortKeyCaller"
    ),

    NAME(
        R.string.sort_name,
        "sortKeyTitle"
    ),
}
