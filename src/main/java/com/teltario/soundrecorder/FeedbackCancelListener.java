/*
 * Negative-button listener for the feedback dialog that only dismisses it, ignoring the helper it
 * is given.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnClickListener {

    FeedbackCancelListener(FeedbackHelper feedbackHelper) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
