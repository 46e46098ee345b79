/*
 * Gates opening the UserVoice feedback screen behind a network-use consent dialog, and stores its
 * "don't show again" choice in shared preferences. A caller gets the shared helper from
 * getInstance and then calls showAllowAccessFeedbackDialog. If the stored value is "checked",
 * UserVoice launches straight away; otherwise the dialog asks first.
 */
package com.teltario.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.soundrecorder.receiver.SoundRecorderApplication;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.uservoice.uservoicesdk.UserVoice;

public class CTADialogHelper {

	private static CTADialogHelper instance = null;
	/**
	 * Overwritten by every getInstance call, so the dialog and the UserVoice launch use whichever
	 * context was passed most recently.
	 */
	private static Context mContext = null;

	/**
	 * The two values stored under the skip key; only an exact match with mChecked bypasses the
	 * dialog.
	 */
	private final String mChecked = "checked";
	private final String mNotChecked = "NOT checked";
	private final String mCheckFeedbackKey = "skipMessageFeedback";
	@SuppressWarnings("unused")
	private final String mCheckMessageRecordingKey = "skipMessageRecording";
	private CheckBox mDontShowAgainFeedback;

	public CTADialogHelper() {

	}

	public static CTADialogHelper getInstance(Context context) {
		mContext = context;
		if (instance == null)
			instance = new CTADialogHelper();
		return instance;
	}

	public void showAllowAccessFeedbackDialog() {
		final String isSkip = MySharePreferences.CreateInstance(mContext).getStringValue(
				mCheckFeedbackKey, mNotChecked);
		if (isSkip.equals(mChecked)) {
			SoundRecorderApplication.initUserVoice(mContext);
			UserVoice.launchUserVoice(mContext);
		} else {
			View eulaLayout = LayoutInflater.from(mContext)
					.inflate(R.layout.recorder_checkbox, null);
			mDontShowAgainFeedback = (CheckBox) eulaLayout.findViewById(R.id.skip);
			final AlertDialog mFeedbackDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.uf_sdk_feedback_and_help)
			.setMessage(R.string.cta_msg_use_network)
			.setView(eulaLayout)
			.setPositiveButton(R.string.cta_btn_allow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String checkBoxResult = mNotChecked;
					// With the box unticked, Allow stores "NOT checked", so the dialog shows again
					// next time; only the tick makes later calls skip it.
					if (mDontShowAgainFeedback.isChecked()) {
						checkBoxResult = mChecked;
					}
					// UserVoice is initialised right before launch on both paths.
					SoundRecorderApplication.initUserVoice(mContext);
					MySharePreferences.CreateInstance(mContext).setValue(mCheckFeedbackKey,
							checkBoxResult);
					UserVoice.launchUserVoice(mContext);
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cta_btn_deny, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deny stores nothing, so the dialog returns on the next call.
					dialog.dismiss();
				}
			}).setCancelable(true)
			.create();
			mFeedbackDialog.show();
		}
	}

}
