/*
 * Enumerates three VoIP states: IDLE, RINGTONE and COMMUNICATION.
 */
package com.teltario.soundrecorder.voip

enum class VoipState {
    IDLE,
    RINGTONE,
    COMMUNICATION
}
