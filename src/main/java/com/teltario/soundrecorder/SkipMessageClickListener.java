/*
 * Saves the dialog's skip checkbox as the skipMessage preference, then starts recording and
 * dismisses the dialog.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

import com.teltario.soundrecorder.utils.common.PrefsUtil;

final class SkipMessageClickListener implements android.content.DialogInterface.OnClickListener {
    private RecordMainFragment fragment;

    SkipMessageClickListener(RecordMainFragment recordMainFragment) {
        fragment = recordMainFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String ckb;
        if(fragment.skipMessageCheckBox.isChecked()) {
            ckb = "checked";
        } else {
            ckb = "NOT checked";
        }

        PrefsUtil.getInstance(fragment.mContext);
        PrefsUtil.putString("skipMessage", ckb);

        // A failure to start recording is only printed, so the dialog is dismissed and the
        // preference stays saved either way.
        try {
            fragment.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
