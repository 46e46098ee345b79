/*
 * Shows a read-only details dialog for one recording. newInstance copies the item's display name,
 * description, path, size and date text into the arguments. onCreateDialog reads them back,
 * formats the location and size with the common helper, and fills the matching text views of the
 * inflated details layout. The OK button only closes the dialog, and no result is sent to another
 * fragment.
 */
package com.teltario.soundrecorder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.adapter.RecordItem;
import com.teltario.soundrecorder.utils.common.AsusCommon;

public final class FileDetailsDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Only plain values are stored, so the dialog can be rebuilt from its arguments without
	 * keeping the RecordItem.
	 */
	public static FileDetailsDialogFragment newInstance(RecordItem recordItem) {
		FileDetailsDialogFragment localFileDetailsDialogFragment = new FileDetailsDialogFragment();
		Bundle localBundle = new Bundle();
		String str = recordItem.displayName;
		localBundle.putString("item_name", str);
		String str2 = recordItem.description;
		// The item's description is what the dialog shows as the duration.
		localBundle.putString("item_duration", str2);
		String str3 = recordItem.path;
		localBundle.putString("item_location", str3);
		long size = recordItem.size;
		localBundle.putLong("item_size", size);
		String dateText = recordItem.dateText;
		localBundle.putString("item_modify", dateText);
		localFileDetailsDialogFragment.setArguments(localBundle);
		return localFileDetailsDialogFragment;
	}

	/**
	 * Empty because OK needs no action; the dialog closes by itself after the press.
	 */
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}

	public final Dialog onCreateDialog(Bundle paramBundle) {
		Bundle localBundle = getArguments();
		String str1 = localBundle.getString("item_name");
		String str2 = localBundle.getString("item_duration");
		String dLocation = localBundle.getString("item_location");
		String str3 = AsusCommon.formatLocation(dLocation);
		long l = localBundle.getLong("item_size");
		String modifyString = getArguments().getString("item_modify");
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.manager_info_details;
		View view3 = inflater.inflate(layoutId, null);
		int nameDetailsId = R.id.name_details;
		TextView localTextView1 = (TextView)view3.findViewById(nameDetailsId);
		// Each field is set only when its value is present, so a missing argument leaves the
		// layout's default text in that view.
		if (str1 != null) {
			localTextView1.setText(str1);
		}
		int durationDetailsId = R.id.duration_details;
		TextView localTextView2 = (TextView)view3.findViewById(durationDetailsId);
		if (str2 != null) {
			localTextView2.setText(str2);
		}
		int locationDetailsId = R.id.location_details;
		TextView localTextView3 = (TextView)view3.findViewById(locationDetailsId);
		if (str3 != null) {
			localTextView3.setText(str3);
		}
		int sizeDetailsId = R.id.pt_location_size_details;
		TextView localTextView4 = (TextView)view3.findViewById(sizeDetailsId);
		// Size is always formatted, because a missing "item_size" reads as 0 rather than null.
		String str5 = AsusCommon.formatSize(l);
		if (str5 != null) {
			localTextView4.setText(str5);
		}
		int sizedateDetailsId = R.id.pt_location_size_date;
		TextView localTextView5 = (TextView) view3.findViewById(sizedateDetailsId);
		if (modifyString != null) {
			localTextView5.setText(modifyString);
		}
		String dTitle = getResources().getString(R.string.menu_details);
		AlertDialog localAlertDialog = new AlertDialog.Builder(
				getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(dTitle)
				.setPositiveButton(android.R.string.ok, this).create();
		// The view was inflated with a null parent, so its root layout parameters are not applied
		// when it becomes the dialog body.
		localAlertDialog.setView(view3);
		return localAlertDialog;
	}
}
