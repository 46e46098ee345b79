/*
 * Builds one of four AlertDialogs, chosen by the fragment tag given at show time, and reports the
 * user's action to the target fragment through onActivityResult. newInstance packs position,
 * title, button labels and message into the arguments that onCreateDialog reads back; the rename
 * dialog also reads an optional "filename" argument. Each button or item handler adds extras to
 * the hosting activity's intent and sends RESULT_OK or RESULT_CANCELED. onDismiss then follows
 * with a further callback using result code 1, so a target sees two calls per button press.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.AsusCommon;

public class CustomDialogFragment extends DialogFragment {

    public static final String TAG_DIALOG = "TAG_DIALOG";
    public static final String TAG_FRAGMENT_EDIT_NAME = "TAG_FRAGMENT_EDIT_NAME";
    public static final String TAG_FRAGMENT_LIST = "TAG_FRAGMENT_LIST";
    public static final String TAG_DELETE_RECORDING_DIALOG_FRAGMENT = "TAG_DELETE_RECORDING_DIALOG_FRAGMENT";
    public static final String TAG_CALLRECORDING_LIST_DIALOG_FRAGMENT = "TAG_CALLRECORDING_LIST_DIALOG_FRAGMENT";
    
    /**
     * Rename field created in createEditFragmentDialog and read by its positive button; it stays
     * null for the other dialog types, which the positive handler checks.
     */
    private EditText editText;
    /**
     * Last illegal-character toast, kept so that a new one can cancel it instead of queuing behind
     * it.
     */
    private Toast mToast;

    /**
     * Pass null for any strings a dialog type doesn't use; the list dialog reads only title and
     * position.
     */
    public static CustomDialogFragment newInstance(int position,
            String title, String ok, String cancel, String message) {
        CustomDialogFragment f = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("title", title);
        args.putString("ok", ok);
        args.putString("cancel", cancel);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    public static CustomDialogFragment newInstance() {
        CustomDialogFragment f = new CustomDialogFragment();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String tag = getTag();
        String title = getArguments().getString("title");
        String ok = getArguments().getString("ok");
        String cancel = getArguments().getString("cancel");
        String message = getArguments().getString("message");
        AlertDialog dlg = null;
        // Tag dispatch; a tag that matches none of these branches leaves dlg null.
        if (tag.equals(TAG_FRAGMENT_LIST)) {
            dlg = createListFragmentDialog(title);
        } else if (tag.equals(TAG_FRAGMENT_EDIT_NAME)) {
            dlg = createEditFragmentDialog(title, ok, cancel, message);
        } else if (tag.equals(TAG_DIALOG)) {
        	 dlg = createDialog(title, ok, cancel, message);
        } else if(tag.equals(TAG_DELETE_RECORDING_DIALOG_FRAGMENT)) {
            dlg = createDeleteRecordingDialog(title, ok, cancel, message);
        }

        return dlg;
    }

    private AlertDialog createDeleteRecordingDialog(String title, String ok,
            String cancel, String message) {
        // Resolves the theme's alertDialogIcon attribute, following references, to a drawable
        // resource id for setIcon.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        AlertDialog dlg = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setIcon(typedValue.resourceId)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = getActivity().getIntent();
                        int position = getArguments().getInt("position");
                        // Confirmation sends the row as "DeletePosition", a different key from the
                        // "position" used by the list and rename dialogs.
                        intent.putExtra("DeletePosition", position);
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_CANCELED, getActivity().getIntent());
                    }
                }).create();
        return dlg;
    }

    private AlertDialog createListFragmentDialog(String title) {

        // Item order defines the which index sent back: 0 play, 1 rename, 2 share, 3 delete.
        CharSequence[] items = {
                getString(R.string.manager_play),
                getString(R.string.rename),
                getString(R.string.share),
                getString(R.string.manager_delete)
        };

        AlertDialog dlg = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Selecting an item also dismisses the dialog, so onDismiss sends
                                // its code-1 callback right after this RESULT_OK one.
                                Intent intent = getActivity().getIntent();
                                intent.putExtra("which", which);

                                int position = getArguments().getInt("position");
                                intent.putExtra("position", position);

                                getTargetFragment().onActivityResult(
                                        getTargetRequestCode(),
                                        Activity.RESULT_OK,
                                        intent);
                            }
                        }).create();
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Result code 1 equals Activity.RESULT_FIRST_USER, which differs from RESULT_OK and
        // RESULT_CANCELED, and the data is null, so the target must check the code before reading
        // extras.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
        super.onDismiss(dialog);
    }

    private AlertDialog createEditFragmentDialog(String title, String ok,
            String cancel, String message) {
        final AlertDialog dlg = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = getActivity().getIntent();
                        // The original name is added only when the caller put a "filename"
                        // argument; afterText is the field's current content, at most 60
                        // characters.
                        String beforeText = getArguments().getString("filename");
                        if (beforeText != null) {
                        	intent.putExtra("beforeText", beforeText);
                        }
                        if (editText != null) {
                            String afterText = editText.getText().toString();
                            intent.putExtra("afterText", afterText);
                        }
                        int position = getArguments().getInt("position");
                        intent.putExtra("position", position);
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_CANCELED, getActivity().getIntent());
                    }
                }).create();
        
        View view = View.inflate(getActivity(), R.layout.dialogview, null);
        String filename = getArguments().getString("filename");

        editText = (EditText) view.findViewById(R.id.rename_et);
        // setText runs before the watcher is attached, so loading the initial name triggers no
        // validation or toast, and the positive button starts out enabled.
        editText.setText(filename);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(60);
        editText.setFilters(filterArray);
        // Places the cursor after the last character, for example at index 12 for a 12-character
        // name; filename must be non-null or this throws.
        editText.setSelection(filename.length());
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs on each user edit after the dialog is shown, when getButton returns the
                // real positive button; an accepted name re-enables it and a rejected one disables
                // it.
                String default_filename = editText.getText().toString();

                if (AsusCommon.isLegalFile(default_filename)) {
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    // If isLegalFile rejects an emptied field, the button is disabled without a
                    // toast.
                    if (default_filename.length() > 0)
                        toastIllegalCharacter();
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

            }

            private void toastIllegalCharacter() {
                // Cancels any toast still on screen and creates a new one, so rapid illegal edits
                // show one current message instead of a queue; the toast uses the application
                // context.
                if (mToast == null) {
                    mToast = Toast
                            .makeText(getActivity().getApplicationContext(),
                                    getString(R.string.special_characters),
                                    Toast.LENGTH_LONG);
                } else {
                    mToast.cancel();
                    mToast = null;
                    mToast = Toast
                            .makeText(getActivity().getApplicationContext(),
                                    getString(R.string.special_characters),
                                    Toast.LENGTH_LONG);
                }
                mToast.show();
            }
        });
        // The view is attached after create, which AlertDialog accepts as long as it happens
        // before the dialog is shown.
        dlg.setView(view);
        return dlg;
    }
    
	/**
	 * Same confirmation as createDeleteRecordingDialog, reporting the row as "DeletePosition" on
	 * RESULT_OK.
	 */
	private AlertDialog createDialog(String title, String ok, String cancel,
			String message) {
		TypedValue typedValue = new TypedValue();
    	getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
		AlertDialog dlg = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(title)
				.setMessage(message) 
				.setIcon(typedValue.resourceId)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = getActivity().getIntent();
						int position = getArguments().getInt("position");
	                    intent.putExtra("DeletePosition", position);
						getTargetFragment().onActivityResult(getTargetRequestCode(),
								Activity.RESULT_OK, intent);
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					// Cancel sends RESULT_CANCELED with the activity's intent, which may still
					// carry extras put there by earlier callbacks.
					public void onClick(DialogInterface dialog, int whichButton) {
						getTargetFragment().onActivityResult(getTargetRequestCode(),
								Activity.RESULT_CANCELED, getActivity().getIntent());
					}
				}).create();
		return dlg;
	}
}
