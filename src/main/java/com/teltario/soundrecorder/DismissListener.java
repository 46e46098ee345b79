/*
 * Dialog button handler that only dismisses the dialog; the SoundRecorder passed in is not kept.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(SoundRecorder recorder) {
    }

    @Override
    public final void onClick(DialogInterface mydialog, int which) {
        mydialog.dismiss();
    }
}
