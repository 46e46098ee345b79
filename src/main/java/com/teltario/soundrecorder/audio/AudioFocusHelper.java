/*
 * Static helpers that request and release audio focus for a listener the caller supplies.
 */
package com.teltario.soundrecorder.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper {
	public static void requestAudioFoucs(Context context,AudioManager.OnAudioFocusChangeListener listenr){
		AudioManager am =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Asks for full, lasting focus on the music stream; abandonAudioFocus releases it only
		// when given the same listener instance.
		am.requestAudioFocus(listenr, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public static void abandonAudioFocus(Context context,AudioManager.OnAudioFocusChangeListener listenr){
		AudioManager am =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(listenr);
	}
}
