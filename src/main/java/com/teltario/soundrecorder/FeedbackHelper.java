/*
 * Either goes straight to the UserVoice path or first shows a feedback dialog, whose OK and Cancel
 * buttons are handled by FeedbackConfirmListener and FeedbackCancelListener. The dialog's checkbox
 * is kept in feedbackCheckBox so the OK listener can read it. The checkbox's saved state decides
 * which path the next call takes.
 */
package com.teltario.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.soundrecorder.receiver.UserVoiceApplication;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.uservoice.uservoicesdk.e_2;

public final class FeedbackHelper {

    /**
     * Created lazily by getInstance and shared by all callers, so feedbackCheckBox refers to the
     * most recently built dialog.
     */
    private static FeedbackHelper instance = null;

    CheckBox feedbackCheckBox;

    public static FeedbackHelper getInstance() {
        if (instance == null) {
            instance = new FeedbackHelper();
        }
        return instance;
    }

    /**
     * If the skip option is selected, routes directly to the UserVoice SDK,
     * otherwise displays the feedback dialog first.
     */
    public final void showFeedbackIfNeeded(Context context) {
        PrefsUtil.getInstance(context);
        // Only the exact value "checked" skips the dialog; a missing key defaults to "NOT
        // checked".
        if(PrefsUtil.getString2("skipMessageFeedback", "NOT checked").equals("checked")) {
            UserVoiceApplication.initUserVoice(context);
            e_2.K(context);
        }
        else {
            View feedbackView = LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null);
            feedbackCheckBox = (CheckBox)feedbackView.findViewById(R.id.checkboxskipMessageFeedback);
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_feedback)
                .setMessage(R.string.DIALOG_FEEDBACK)
                .setView(feedbackView)
                .setPositiveButton(R.string.text_ok, new FeedbackConfirmListener(this, context))
                .setNegativeButton(R.string.text_cancel, new FeedbackCancelListener(this))
                .setCancelable(true)
                .create();

            dialog.show();
        }
    }
}
