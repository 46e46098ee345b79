/*
 * Checks the rename field after every edit and enables the dialog's positive button only for a
 * valid, non-blank file name. Invalid non-empty text also shows a hint toast. The toast is held on
 * the fragment so that each new edit cancels the previous toast before showing its own.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.AsusCommon;

final class RenameTextWatcher implements TextWatcher {
	private AlertDialog dialog;
	private CommonDialogFragment fragment;

	RenameTextWatcher(CommonDialogFragment paramCommonDialogFragment,
			AlertDialog paramAlertDialog) {
		fragment = paramCommonDialogFragment;
		dialog = paramAlertDialog;
	}

	public final void afterTextChanged(Editable paramEditable) {
		String text = fragment.nameEditText.getText().toString();
		// A valid name made only of spaces falls through to the disable at the end without a
		// toast, and so does empty text, whichever way the name check judges it.
		if (AsusCommon.isValidFileName(text)) {
		     if (text.trim().length() != 0) {
		         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		         return;
		     }
		}
	        else if (text.length() > 0) {
		    if(fragment.toast == null) {
		     fragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(),
		          fragment.getString(R.string.file_character_hint), Toast.LENGTH_LONG);
		    }else {
		     // Cancelling first keeps a long toast from an earlier keystroke from stacking with
		     // the new one.
		     fragment.toast.cancel();
		     fragment.toast = null;
		     fragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(), 
		             fragment.getString(R.string.file_character_hint), Toast.LENGTH_LONG);
		    }
		    
		      fragment.toast.show();
		    }
		    // Reached in every case except a valid non-blank name, which returns early above.
		    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	public final void beforeTextChanged(CharSequence paramCharSequence,
			int paramInt1, int paramInt2, int paramInt3) {
	}

	public final void onTextChanged(CharSequence paramCharSequence,
			int paramInt1, int paramInt2, int paramInt3) {
	}
}
