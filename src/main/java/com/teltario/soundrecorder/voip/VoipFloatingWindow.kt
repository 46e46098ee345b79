package com.teltario.soundrecorder.voip

/**
 * Log tag for this file.
 */
private const val TAG = "VoipFloatingWindow"
