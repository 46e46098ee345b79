/*
 * Holds the fixed integer ids and channel id strings used when posting notifications; each id is
 * distinct, so posting under one replaces only the notification of that kind.
 */
package com.teltario.soundrecorder.common.notification

object NotificationConstants {

    /**
     * Ids 1 to 9 are all different, so a notify under one of them never overwrites another kind.
     */
    const val ID_RECORDER: Int = 1
    const val ID_PLAYING: Int = 2
    const val ID_FILE_SAVED: Int = 3
    const val ID_TRANSCRIPTION: Int = 4
    const val ID_SUMMARY: Int = 5
    const val ID_TRANSCRIPT_DONE: Int = 6
    const val ID_SUMMARY_DONE: Int = 7
    const val ID_SPEAKER_DIARIZATION: Int = 8
    const val ID_SPEAKER_DIARIZATION_DONE: Int = 9

    /**
     * A channel id names a platform channel, so changing a string points at a different channel,
     * and user settings made on the old one do not carry over.
     */
    const val CHANNEL_PLAYER ="asus_soundrecorder_player"
    const val CHANNEL_RECORDER = "asus_soundrecorder_recorder"
    const val CHANNEL_TRANSCRIPT = "asus_soundrecorder_transcription"
    const val CHANNEL_SUMMARY = "asus_soundrecorder_summary"
    const val CHANNEL_TRANSCRIPT_DONE = "asus_soundrecorder_transcript_done"
    const val CHANNEL_SUMMARY_DONE =  "asus_soundrecorder_summary_done"
    const val CHANNEL_FILE_SAVED = "asus_soundrecorder_file_saved"
    const val CHANNEL_SPEAKER_DIARIZATION = "asus_soundrecorder_speaker_diarization"
    const val CHANNEL_SPEAKER_DIARIZATION_DONE =  "asus_soundrecorder_speaker_diarization_done"
    const val CHANNEL_TRANSLATE =  "asus_soundrecorder_translate"
    const val CHANNEL_TRANSLATE_DONE =  "asus_soundrecorder_translate_done"
}
