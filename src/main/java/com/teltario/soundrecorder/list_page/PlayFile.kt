/*
 * Starts playback of the recording stored at the given path; an unknown path does nothing.
 */
package com.teltario.soundrecorder.list_page

import com.teltario.soundrecorder.repository.RecordingRepository

suspend fun ListActivity.playFile(fileToPlay: String) {
    val recording = RecordingRepository.queryByPath(fileToPlay) ?: return
    playerViewModel.start(recording)
}
