/*
 * Confirms a rename by putting the original name, the edited name and the list position on the
 * host activity's intent and sending it to the target fragment as result -1.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class RenameConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	RenameConfirmListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		Bundle localBundle1 = fragment.getArguments();
		String beforeText = localBundle1.getString("filename");
		// Each name extra is added only when present, so with no "filename" argument or no edit
		// field this call adds no such key rather than a null value.
		if (beforeText != null) {
			localIntent.putExtra("beforeText", beforeText);
		}
		if (fragment.nameEditText != null) {
			localIntent.putExtra("afterText", fragment.nameEditText.getText().toString());
		}
		Bundle args = fragment.getArguments();
		int position = args.getInt("position");
		localIntent.putExtra("position", position);
		Fragment targetFragment = fragment.getTargetFragment();
		int requestCode = fragment.getTargetRequestCode();
		targetFragment.onActivityResult(requestCode, -1, localIntent);
	}
}
