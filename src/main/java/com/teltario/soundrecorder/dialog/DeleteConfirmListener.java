/*
 * Confirms a single delete by storing the recording's list position under "DeletePosition" on the
 * host activity's intent and sending that intent to the target fragment.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class DeleteConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	DeleteConfirmListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}
	
	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		Bundle localBundle = fragment.getArguments();
		int i = localBundle.getInt("position");
		localIntent.putExtra("DeletePosition", i);
		Fragment targetFragment = fragment.getTargetFragment();
		int targetRequestCode = fragment.getTargetRequestCode();
		// DialogInterface.BUTTON_POSITIVE equals -1, so this result code matches the -1 sent by
		// the other confirm listeners.
		targetFragment.onActivityResult(targetRequestCode,
				DialogInterface.BUTTON_POSITIVE, localIntent);
	}
}
