package com.teltario.soundrecorder.list_page

/**
 * Private to this file, so other files can declare their own TAG without a clash.
 */
private const val TAG = "ListViewModel"
