/*
 * Builds one of four alert dialogs chosen by the tag it was shown with, and routes each button or
 * item press through small listener classes that call onActivityResult on the target fragment. The
 * tags select an action list, a rename prompt, a multi-delete confirmation or a single-delete
 * confirmation, and any other tag yields no dialog. Arguments supply the title, message and button
 * texts, plus "filename" or "position" where a dialog needs them. Whenever the dialog is
 * dismissed, the target also receives result code 1.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.soundrecorder.R;

public final class CommonDialogFragment extends DialogFragment {
	
	/**
	 * Shared with RenameTextWatcher, which cancels and replaces it on each invalid edit so that
	 * only one hint toast is shown at a time.
	 */
	Toast toast;
    /**
     * Set only when the rename dialog is built; RenameConfirmListener reads the new name from it
     * and RenameTextWatcher validates it.
     */
    EditText nameEditText;

	public static CommonDialogFragment newInstance() {
		CommonDialogFragment localCommonDialogFragment = new CommonDialogFragment();
		return localCommonDialogFragment;
	}
	
	public final Dialog onCreateDialog(Bundle paramBundle) {
		AlertDialog localAlertDialog = null;
		String dialogTag = getTag();
		Bundle args = getArguments();
		String title = args.getString("title");
		String okString = args.getString("ok");
		String cancelString = args.getString("cancel");
		String message = args.getString("message");
		
		// Item order fixes the index sent as "which": 0 play, 1 merge, 2 view details, 3 delete.
		if (dialogTag.equals("TAG_FRAGMENT_LIST")) {
			CharSequence[] items = new CharSequence[4];
			String play = getString(R.string.play);
			items[0] = play;
			String merge = getString(R.string.merge);
			items[1] = merge;
			String viewDetails = getString(R.string.view_details);
			items[2] = viewDetails;
			String delete = getString(R.string.delete);
			items[3] = delete;
			localAlertDialog = new AlertDialog.Builder(
					getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title)
					.setItems(items, new ListItemClickListener(this)).create();
		} else if (dialogTag.equals("TAG_FRAGMENT_EDIT_NAME")) {
			// The dialog is created before its view is attached so that the text watcher can hold
			// it and toggle its positive button.
			localAlertDialog = new AlertDialog.Builder(
					getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setMessage(message)
					.setPositiveButton(okString, new RenameConfirmListener(this))
					.setNegativeButton(cancelString, new RenameCancelListener(this)).create();
			View inflate = View.inflate(getActivity(), R.layout.edit_name_dialog_layout, null);
			String fname = getArguments().getString("filename");
			nameEditText = (EditText) inflate.findViewById(R.id.edit_text);
			nameEditText.setText(fname);
			InputFilter[] filters = new InputFilter[1];
			// Names are capped at 60 characters as they are typed.
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(60);
			filters[0] = lengthFilter;
			nameEditText.setFilters(filters);
			// Places the cursor after the existing name, which requires a non-null "filename"
			// argument.
			nameEditText.setSelection(fname.length());
			nameEditText.addTextChangedListener(new RenameTextWatcher(this, localAlertDialog));
			localAlertDialog.setView(inflate);
		} else if (dialogTag.equals("TAG_DIALOG")) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			int alertDialogIcon = android.R.attr.alertDialogIcon;
			// Resolves the theme's alert icon attribute so that the confirmation shows the warning
			// icon of the current theme.
			theme.resolveAttribute(alertDialogIcon, typedValue, true);
			localAlertDialog = new AlertDialog.Builder(
					getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setMessage(message)
					.setIcon(typedValue.resourceId)
					.setPositiveButton(okString, new DeleteSomeConfirmListener(this))
					.setNegativeButton(cancelString, new CancelResultListener(this)).create();
		} else if (dialogTag.equals("TAG_DELETE_RECORDING_DIALOG_FRAGMENT")) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			int alertDialogIcon = android.R.attr.alertDialogIcon;
			theme.resolveAttribute(alertDialogIcon, typedValue, true);
			// Unlike TAG_DIALOG, this confirmation sends only the position, with no "deletesome"
			// flag, and cancels through DeleteCancelListener.
			localAlertDialog = new AlertDialog.Builder(
					getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setMessage(message)
					.setIcon(typedValue.resourceId)
					.setPositiveButton(okString, new DeleteConfirmListener(this))
					.setNegativeButton(cancelString, new DeleteCancelListener(this)).create();
		}
		return localAlertDialog;
	}

	public final void onDismiss(DialogInterface paramDialogInterface) {
		Fragment fragment = getTargetFragment();
		int requestCode = getTargetRequestCode();
		// Called on each dismissal, so after a button or item press the target also receives
		// result 1 following the result sent by that listener.
		fragment.onActivityResult(requestCode, 1, null);
		super.onDismiss(paramDialogInterface);
	}
}
