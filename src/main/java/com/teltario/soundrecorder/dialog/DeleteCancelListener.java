/*
 * Reports the cancel button of the single-delete confirmation to the target fragment as result 0,
 * with the host activity's intent unchanged. It behaves like CancelResultListener but is bound to
 * the TAG_DELETE_RECORDING_DIALOG_FRAGMENT dialog.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;

final class DeleteCancelListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	DeleteCancelListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Fragment FragmentTarget = fragment.getTargetFragment();
		int RequestCode = fragment.getTargetRequestCode();
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		FragmentTarget.onActivityResult(RequestCode, 0,
				localIntent);
	}
}
