/*
 * Passes the selection through only when enabled, otherwise returns null.
 */
package com.teltario.soundrecorder.list_page

suspend fun selectionIfEnabled(enabled: Boolean, selection: MultiSelection) =
    if (!enabled) {
        null
    } else {
        selection
    }
