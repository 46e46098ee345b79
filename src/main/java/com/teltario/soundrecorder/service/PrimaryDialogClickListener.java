/*
 * Dialog button handler that posts message 8002 through RecorderService.sendMessage with both
 * arguments zero, then dismisses the dialog.
 */
package com.teltario.soundrecorder.service;

import android.content.DialogInterface;

final class PrimaryDialogClickListener implements DialogInterface.OnClickListener {

	private RecorderService service = null;

	PrimaryDialogClickListener(RecorderService service) {
		this.service = service;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		service.sendMessage(8002, 0, 0);
		dialog.dismiss();
	}
}
