/*
 * Dialog button handler that saves the skip checkbox as the string checked or NOT checked under
 * skipMessage, then initializes the recorder and closes the dialog.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

import com.teltario.soundrecorder.utils.common.PrefsUtil;

final class SkipMessageListener implements DialogInterface.OnClickListener {
    private SoundRecorder recorder;

    SkipMessageListener(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onClick(DialogInterface mydialog, int which) {
        String ischecked = (recorder.skipCheckBox.isChecked() ? "checked" : "NOT checked");
        PrefsUtil.init(recorder);
        PrefsUtil.putString("skipMessage", ischecked);
        recorder.initRecorder();
        mydialog.dismiss();
    }
}
