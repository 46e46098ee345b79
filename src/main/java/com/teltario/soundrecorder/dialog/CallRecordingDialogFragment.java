/*
 * Builds the option menu for one call recording and reports the user's choice to the fragment set
 * as its target. onCreateDialog builds a three-item list only when the fragment is shown under the
 * tag TAG_CALLRECORDING_DIALOG_FRAGMENT. Taps go to CallRecordingOptionClickListener, and every
 * dismissal sends result code 10010 to the target. The caller must set a "title" argument and a
 * target fragment before showing it.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.soundrecorder.R;

public final class CallRecordingDialogFragment extends DialogFragment {
	public static CallRecordingDialogFragment newInstance() {
		CallRecordingDialogFragment localCallRecordingDialogFragment = new CallRecordingDialogFragment();
		return localCallRecordingDialogFragment;
	}

	public final Dialog onCreateDialog(Bundle paramBundle) {
		AlertDialog localAlertDialog = null;
		String str = getTag();
		Bundle localBundle = getArguments();
		String strTitle = localBundle.getString("title");
		// For any other tag no dialog is built and null is returned.
		if (str.equals("TAG_CALLRECORDING_DIALOG_FRAGMENT")) {
			CharSequence[] arrayOfCharSequence = new CharSequence[3];
			String strPlay = getString(R.string.play);
			arrayOfCharSequence[0] = strPlay;
			String strViewDetails = getString(R.string.view_details);
			arrayOfCharSequence[1] = strViewDetails;
			String strDelete = getString(R.string.delete);
			arrayOfCharSequence[2] = strDelete;
			localAlertDialog = new AlertDialog.Builder(
					getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(strTitle)
					.setItems(
							arrayOfCharSequence,
							new CallRecordingOptionClickListener(this))
					.create();
		}
		return localAlertDialog;
	}

	public final void onDismiss(DialogInterface paramDialogInterface) {
		Fragment localFragment = getTargetFragment();
		int i = getTargetRequestCode();
		// Runs on each dismissal, including the one after a list tap, so the target receives 10010
		// after the -1 result sent by the click listener.
		localFragment.onActivityResult(i, 10010, null);
		super.onDismiss(paramDialogInterface);
	}
}
