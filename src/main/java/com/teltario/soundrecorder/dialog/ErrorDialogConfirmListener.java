/*
 * When the error dialog's OK button is pressed, sends result -1 with no intent to its target
 * fragment; the dismissal that follows then sends 10001.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Fragment;
import android.content.DialogInterface;

final class ErrorDialogConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	private ErrorDialogFragment fragment;

	ErrorDialogConfirmListener(ErrorDialogFragment paramErrorDialogFragment) {
		fragment = paramErrorDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Fragment localFragment = fragment.getTargetFragment();
		int i = fragment.getTargetRequestCode();
		localFragment.onActivityResult(i, -1, null);
	}
}
