/*
 * Reports the rename dialog's cancel button to the target fragment as result 0, passing the host
 * activity's intent without the typed name.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;

final class RenameCancelListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	RenameCancelListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Fragment localFragment = fragment.getTargetFragment();
		int i = fragment.getTargetRequestCode();
		int j = 0;
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		// This listener removes no extras, so the intent still carries any values that earlier
		// dialogs put on it.
		localFragment.onActivityResult(i, j, localIntent);
	}
}
