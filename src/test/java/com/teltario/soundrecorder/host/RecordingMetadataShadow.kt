package com.teltario.soundrecorder.host

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The host's media framework reads an audio file's duration when the app opens it by path, as the
 * device does, so a file renamed or written a moment ago is known at once (robolectric.properties).
 * A duration a test registered for a path is kept.
 */
@Implements(MediaMetadataRetriever::class)
class RecordingMetadataShadow : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        if (path in readFromFile || extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            readFromFile += path
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, HostDevice.durationOf(path).toString())
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        }
    }

    private companion object {
        val readFromFile: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    }
}
