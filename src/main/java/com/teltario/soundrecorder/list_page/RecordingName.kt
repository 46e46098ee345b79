/*
 * Title of the first id's recording; ids must not be empty, since first() throws otherwise.
 */
package com.teltario.soundrecorder.list_page

import com.teltario.soundrecorder.repository.RecordingRepository

suspend fun recordingName(ids: List<Long>): String? {
    return RecordingRepository.queryById(ids.first())?.title
}
