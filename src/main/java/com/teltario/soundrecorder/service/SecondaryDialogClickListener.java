/*
 * Dialog button handler that posts message 8004 through RecorderService.sendMessage with both
 * arguments zero, then dismisses the dialog.
 */
package com.teltario.soundrecorder.service;

import android.content.DialogInterface;

final class SecondaryDialogClickListener implements DialogInterface.OnClickListener {

	private RecorderService service = null;

	SecondaryDialogClickListener(RecorderService service) {
		this.service = service;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		service.sendMessage(8004, 0, 0);
		dialog.dismiss();
	}
}
