/*
 * Confirms the TAG_DIALOG delete prompt by sending result -1 to the target fragment, with
 * "DeletePosition" and the "deletesome" flag set on the host activity's intent.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class DeleteSomeConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	DeleteSomeConfirmListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		Bundle localBundle1 = fragment.getArguments();
		int i = localBundle1.getInt("position");
		localIntent.putExtra("DeletePosition", i);
		Bundle localBundle2 = fragment.getArguments();
		// When the arguments lack the flag it is sent as false, so this extra is always put on the
		// intent.
		boolean deletesome = localBundle2.getBoolean("deletesome", false);
		localIntent.putExtra("deletesome", deletesome);
		Fragment targetFragment = fragment.getTargetFragment();
		int targetRequestCode = fragment.getTargetRequestCode();
		targetFragment.onActivityResult(targetRequestCode, -1, localIntent);
	}
}
