/*
 * Sends a tap in the four-item action list to the target fragment as result -1, with the tapped
 * index under "which" and the recording's position under "position" on the host activity's intent.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class ListItemClickListener implements
		android.content.DialogInterface.OnClickListener {
	private CommonDialogFragment fragment;

	ListItemClickListener(CommonDialogFragment paramCommonDialogFragment) {
		fragment = paramCommonDialogFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {

		Activity localActivity = fragment.getActivity();
		Intent localIntent = localActivity.getIntent();
		// The index follows the item order built in CommonDialogFragment, so reordering the items
		// there changes the meaning of "which".
		localIntent.putExtra("which", paramInt);
		Bundle localBundle = fragment.getArguments();
		int position = localBundle.getInt("position");
		localIntent.putExtra("position", position);
		Fragment targetFragment = fragment.getTargetFragment();
		int code = fragment.getTargetRequestCode();
		targetFragment.onActivityResult(code, -1, localIntent);
	}
}
