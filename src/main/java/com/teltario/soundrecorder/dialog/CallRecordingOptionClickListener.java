/*
 * Forwards a tap in the call-recording option list to the dialog's target fragment as result -1,
 * with the item index and the recording's list position stored as extras.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class CallRecordingOptionClickListener implements
		android.content.DialogInterface.OnClickListener {
	private CallRecordingDialogFragment fragment;

	CallRecordingOptionClickListener(
			CallRecordingDialogFragment paramCallRecordingDialogFragment) {
		fragment = paramCallRecordingDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Activity localActivity = fragment.getActivity();
		// The extras are written onto the hosting activity's own intent, so "which" and "position"
		// stay there and replace values left by earlier dialogs.
		Intent localIntent = localActivity.getIntent();
		localIntent.putExtra("which", paramInt);
		Bundle localBundle = fragment.getArguments();
		int position = localBundle.getInt("position");
		localIntent.putExtra("position", position);
		Fragment targetFragment = fragment.getTargetFragment();
		int code = fragment.getTargetRequestCode();
		targetFragment.onActivityResult(code, -1, localIntent);
		
	}
}
