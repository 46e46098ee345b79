/*
 * Wraps speaker-ID deletion as a plain no-argument callback that starts the work in a coroutine.
 */
package com.teltario.soundrecorder.transcription

import androidx.lifecycle.lifecycleScope
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import kotlinx.coroutines.launch

internal class SpeakerIdDeleteLauncher(
    private val fragment: TranscriptFileFragment,
    private val transcript: Transcript,
    private val recording: Recording
) : () -> Unit {

    override fun invoke() {
        // The view lifecycle scope cancels the work when the fragment's view is destroyed, and
        // reading viewLifecycleOwner throws if no view exists.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            SpeakerIdDeleteBlock(transcript, fragment, recording).invoke()
        }
    }
}
