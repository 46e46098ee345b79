/*
 * Reports a cancel button press to the target fragment of a CommonDialogFragment as result 0,
 * passing the host activity's intent unchanged; it serves as the negative button of the TAG_DIALOG
 * confirmation.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;

final class CancelResultListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;
	
	CancelResultListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Fragment targetFragment = fragment.getTargetFragment();
		int targetRequestCode = fragment.getTargetRequestCode();
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		targetFragment.onActivityResult(targetRequestCode, 0, localIntent);
	}
}
