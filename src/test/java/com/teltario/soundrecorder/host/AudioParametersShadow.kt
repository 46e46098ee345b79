package com.teltario.soundrecorder.host

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/**
 * The device's audio HAL takes "KEY=VALUE" with or without the closing ';' that Robolectric's own
 * AudioManager insists on (robolectric.properties).
 */
@Implements(AudioManager::class)
class AudioParametersShadow : ShadowAudioManager() {
    @Implementation
    override fun setParameters(keyValuePairs: String) {
        super.setParameters(if (keyValuePairs.endsWith(";")) keyValuePairs else "$keyValuePairs;")
    }
}
