/*
 * Lets the user choose a sort order for the current recordings page from a single-choice list.
 * onCreate reads the options, the initial choice and the page number from the arguments, and list
 * taps only record a pending choice. OK applies that choice through setSortOrder on the recordings
 * list fragment, but only if it differs from the order stored for the page. Cancel leaves the
 * order unchanged.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.soundrecorder.AsusRecordingsManagerFragment;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.PageSortSettings;

public final class SortbyDialgFragment extends DialogFragment implements
		DialogInterface.OnClickListener {
	/**
	 * Preselected row, clamped to at most 1, so an initial value of 2 shows the second row
	 * checked.
	 */
	private int checkedIndex;
	
	/**
	 * Page number from the "curentpage" argument, passed to PageSortSettings to read that page's
	 * stored order.
	 */
	private int currentPage = 0;
	private CurPageEnum curPageEnum = CurPageEnum.Page_sdcard;
	private int pendingChoice = 0;
	private String[] sortOptions;

	public static SortbyDialgFragment newInstance(Bundle paramBundle) {
		SortbyDialgFragment localSortbyDialgFragment = new SortbyDialgFragment();
		localSortbyDialgFragment.setArguments(paramBundle);
		return localSortbyDialgFragment;
	}
	
	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		// List taps arrive as their index, 0 or higher, while buttons arrive as negative
		// constants, so the default branch catches every list tap.
		switch (paramInt) {
		default:
			// A list item was chosen; applied only when OK is pressed
			pendingChoice = paramInt;
			return;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// Example: if page 1 has stored order 2 and the user taps index 0 and then OK, 2
			// differs from 0, so setSortOrder(0) is called; OK with no tap changes nothing when
			// the initial value matches the stored one.
			if (PageSortSettings.getPageValue(getActivity(),
						this.currentPage) != this.pendingChoice) {
					((AsusRecordingsManagerFragment) getActivity().getFragmentManager()
							.findFragmentById(R.id.recording_list_fragment))
							.setSortOrder(this.pendingChoice);
				}
			dismiss();
		}
	}
	
	public final void onCreate(Bundle paramBundle) {
		this.checkedIndex = getArguments().getInt("initialValue");
		if (this.checkedIndex > 1) {
			this.checkedIndex = 1;
		}
		// Starting from the initial value means OK with no tap keeps the current order.
		this.pendingChoice = getArguments().getInt("initialValue");
		this.currentPage = getArguments().getInt("curentpage");
		switch (this.currentPage) {
		case 0:
			this.curPageEnum = CurPageEnum.Page_sdcard;
			break;
		case 1:
			this.curPageEnum = CurPageEnum.Page_callRecording_dir;
			break;
		case 2:
			this.curPageEnum = CurPageEnum.Page_messageRecording_dir;
			break;
		default:
			break;
		}
		sortOptions = getArguments().getStringArray("options");
		// onCreateDialog runs after onCreate and relies on checkedIndex and sortOptions being set
		// here.
		super.onCreate(paramBundle);
	}

	public final Dialog onCreateDialog(Bundle paramBundle) {
		return new AlertDialog.Builder(
				getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.sort_by_dialog_title)
				.setNegativeButton(android.R.string.cancel, this)
				.setPositiveButton(android.R.string.ok, this)
				.setSingleChoiceItems(sortOptions, checkedIndex, this)
				.create();
	}
}
