/*
 * Selects the recording backend: AMR and AAC go through MediaRecorder, while PCM goes through
 * AudioRecord into a WAV file.
 */
package com.teltario.soundrecorder;

public enum AsusMediaRecorderType
{
  AMR, AAC, PCM;
}
