package com.teltario.soundrecorder.player_page

/**
 * Log tag for this file; it is private, so other files cannot use it.
 */
private const val TAG = "PlayerViewModel"
