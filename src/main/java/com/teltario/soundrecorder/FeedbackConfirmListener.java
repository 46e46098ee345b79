/*
 * Handles OK on the feedback dialog by recording the skip checkbox state under
 * skipMessageFeedback, where FeedbackHelper reads it to decide whether to show the dialog next
 * time. It then initializes UserVoice, calls e_2.K and dismisses the dialog.
 */
package com.teltario.soundrecorder;

import android.content.Context;
import android.content.DialogInterface;

import com.teltario.soundrecorder.receiver.UserVoiceApplication;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.uservoice.uservoicesdk.e_2;

final class FeedbackConfirmListener implements DialogInterface.OnClickListener {

    private FeedbackHelper feedbackHelper;

    private Context context;

    FeedbackConfirmListener(FeedbackHelper feedbackHelper, Context context) {
        this.feedbackHelper = feedbackHelper;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        String ckb;

        // Reads the checkbox that FeedbackHelper stored on itself when it built the dialog.
        if (feedbackHelper.feedbackCheckBox.isChecked()) {
            ckb = "checked";
        } else {
            ckb = "NOT checked";
        }

        UserVoiceApplication.initUserVoice(context);

        PrefsUtil.getInstance(context);
        PrefsUtil.putString("skipMessageFeedback", ckb);
        e_2.K(context);

        dialog.dismiss();
    }
}
