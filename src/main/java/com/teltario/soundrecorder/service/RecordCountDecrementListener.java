/*
 * Dialog button handler that sends empty message 8005 to the service's messageHandler and
 * dismisses the dialog. It then lowers the stored file-name index for the default recording name
 * by one and broadcasts a stop-animation intent.
 */
package com.teltario.soundrecorder.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.FileNameIndex;
import com.teltario.soundrecorder.utils.common.PrefsUtil;

final class RecordCountDecrementListener implements DialogInterface.OnClickListener {

	private RecorderService service = null;

	RecordCountDecrementListener(RecorderService service) {
		this.service = service;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		service.messageHandler.sendEmptyMessage(8005);
		dialog.dismiss();
		Context context = service;
		PrefsUtil.getInstance(context);
		// The default name is read from preferences and falls back to the default_name_on_boot
		// string resource when none is stored.
		String defaultFileName = PrefsUtil.getString2(PrefsUtil.defaultFileNameKey, context.getString(R.string.default_name_on_boot));
		FileNameIndex fileIndex = FileNameIndex.getInstance(context);
		String fileIndexStr = fileIndex.getIndex(defaultFileName);
		// If no index is stored for that name, the index is left unchanged.
		if ((null != fileIndexStr)) {
			int fileIndexInt = Integer.valueOf(fileIndexStr);
			// The index never drops below zero: a stored "3" becomes "2" and a stored "0" stays
			// "0". A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
			if (fileIndexInt > 0) {
				fileIndexInt -= 1;
				fileIndex.updateIndex(defaultFileName, String.valueOf(fileIndexInt));
			}
		}
		// This broadcast is sent on each click, whether or not the index changed.
		Intent stopAnimationIntent = new Intent("com.teltario.soundrecorder.SOUND_STOP_ANIMATION");
		service.sendBroadcast(stopAnimationIntent);
	}
}
