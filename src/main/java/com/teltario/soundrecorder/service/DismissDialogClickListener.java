/*
 * Dialog button handler whose click only dismisses the dialog and sends nothing to the service.
 */
package com.teltario.soundrecorder.service;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {

	DismissDialogClickListener(RecorderService service) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
