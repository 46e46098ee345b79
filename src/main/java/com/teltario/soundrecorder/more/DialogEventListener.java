/*
 * Callback a dialog's host implements to learn that the dialog was dismissed.
 */
package com.teltario.soundrecorder.more;

public interface DialogEventListener {
    void onDialogDismissed();
}
