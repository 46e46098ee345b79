/*
 * Holds the action strings used for the app's broadcasts. The S2C group names call-recording
 * lifecycle events, and AsusBroadcastHelper sends six of them under the recording permission.
 * Senders and receivers match on the exact string, so editing a value stops delivery to any
 * receiver still filtering on the old one.
 */
package com.teltario.soundrecorder.common

object BroadcastMessage {
    const val SOUND_TO_AUDIO_WIZARD_MODE = "com.teltario.soundrecorder.to_audiowizard_mode"

    // Smart key toasts shown by system UI
    const val SMARTKEY_SYSTEMUI_TOAST = "com.teltario.smartkey.toast"
    /**
     * AsusBroadcastHelper does not send these two; it uses only SMARTKEY_SYSTEMUI_TOAST, with a
     * vibrate flag.
     */
    const val SMARTKEY_SYSTEMUI_STARTTOAST = "com.teltario.smartkey.starttoast"
    const val SMARTKEY_SYSTEMUI_STOPTOAST = "com.teltario.smartkey.stoptoast"

    const val CAMERA_STOP_RECORD = "com.teltario.camera.stopsoundrecord"

    const val SET_WINDOW_ATTRIBUTE = "com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE"

    // From sound recorder to call recorder
    const val S2C_CALLRECORDING_ENTERMANAGER = "ASUS.SOUNDRECORDER.CALLRECORDING.ENTER"
    const val S2C_CALLRECORDING_START = "ASUS.SOUNDRECORDER.CALLRECORDING.START"
    const val S2C_CALLRECORDING_STOP = "ASUS.SOUNDRECORDER.CALLRECORDING.STOP"
    const val S2C_CALLRECORDING_CANCEL = "ASUS.SOUNDRECORDER.CALLRECORDING.CANCEL"
    const val S2C_CALLRECORDING_PAUSE = "ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE"
    const val S2C_CALLRECORDING_RESUME = "ASUS.SOUNDRECORDER.CALLRECORDING.RESUME"
    const val S2C_CALLRECORDING_FAIL = "ASUS.SOUNDRECORDER.CALLRECORDING.FAIL"
}
