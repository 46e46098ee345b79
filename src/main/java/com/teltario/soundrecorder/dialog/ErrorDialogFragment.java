/*
 * Shows an error message with a single OK button, built only when the fragment is shown under the
 * tag TAG_SHOWERROR_DIALOG_FRAGMENT; for other tags no dialog is returned. Arguments supply
 * "title", "ok" and "message", and a target fragment must be set.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ErrorDialogFragment extends DialogFragment {
	public static ErrorDialogFragment newInstance() {
		ErrorDialogFragment localErrorDialogFragment = new ErrorDialogFragment();
		return localErrorDialogFragment;
	}
	
	public final Dialog onCreateDialog(Bundle paramBundle) {
		AlertDialog localAlertDialog = null;
		String str1 = getTag();
		Bundle localBundle = getArguments();
		String str2 = localBundle.getString("title");
		String str3 = localBundle.getString("ok");
		String str4 = localBundle.getString("message");
		if (str1.equals("TAG_SHOWERROR_DIALOG_FRAGMENT")) {
			localAlertDialog = new AlertDialog.Builder(
					getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(str2).setMessage(
					str4)
					.setPositiveButton(str3,
							new ErrorDialogConfirmListener(this)).create();
		}
		return localAlertDialog;
	}

	public final void onDismiss(DialogInterface paramDialogInterface) {
		Fragment localFragment1 = getTargetFragment();
		int i = getTargetRequestCode();
		// Every dismissal, whether by OK, back or a touch outside, reports 10001 to the target, so
		// the target gets this code even after OK has sent -1.
		localFragment1.onActivityResult(i, 10001, null);
		super.onDismiss(paramDialogInterface);
	}
}
