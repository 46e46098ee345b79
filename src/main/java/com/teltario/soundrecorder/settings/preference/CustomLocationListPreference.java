/*
 * Storage-location list preference whose dialog shows radio rows and tracks the choice in
 * selectedIndex. Only the first two rows react to list taps, and the second row is enabled only
 * when external storage is available. When the user presses OK with index 1 and the storage path
 * is valid, RecordingStorage.moveRecordings is called with the activity and type from
 * setActivityAndType, and the value is not set here. In every other accepted case the chosen entry
 * value goes through the change listener. Cancel moves selectedIndex back to the row of the stored
 * value.
 */
package com.teltario.soundrecorder.settings.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.storage.StorageVolume;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.storage.RecordingStorage;
import com.teltario.soundrecorder.util.common.StorageUtils;

public class CustomLocationListPreference extends ListPreference {
    /**
     * Index of the highlighted row. It is shared by the dialog's list listener, each row's radio
     * button and onDialogClosed, and it starts at 0.
     */
    private int selectedIndex;
    /**
     * Both arrays are refreshed each time the dialog is prepared, and onDialogClosed reads
     * entryValues from them.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * These stay null and -1 until setActivityAndType is called, and they are passed straight to
     * moveRecordings.
     */
    Activity activity = null;
    int storageType = -1;

    /**
     * Lets the owner preselect a row before the dialog opens.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    public LocationAdapter adapter;

    public void setActivityAndType(Activity act, int type) {
        activity = act;
        storageType = type;
    }
    public CustomLocationListPreference(final Context context, AttributeSet attributes) {
        super(context, attributes);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // On cancel, selectedIndex moves back to the row whose value equals the stored value, so
        // the next opening shows the saved choice. For example, if the stored value equals
        // entryValues[1], it becomes 1. If no value matches, the last pick is kept.
        if (!positiveResult) {
            String localValue = getValue();
            for (int i = 0; i < entryValues.length; i++) {
                if (localValue.equals(entryValues[i])) {
                    selectedIndex = i;
                    break;
                }
            }
            return;
        }

        if ((selectedIndex >= 0) && (entryValues != null)) {
            String value = null;
            // With index 1 and a valid storage path, the move is handed to RecordingStorage and no
            // value is set here. If the path is invalid, the code falls back to setting the value
            // directly.
            if (selectedIndex == 1) {
                String storagePath = StorageUtils.getStoragePath(getContext());
                if (RecordingStorage.isPathValid(getContext(), storagePath)) {
                    StorageVolume sv = StorageUtils.getStorageVolume(getContext());
                    RecordingStorage.moveRecordings(activity, sv, storageType);
                } else {
                    value = entryValues[selectedIndex].toString();
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }
            } else {
                value = entryValues[selectedIndex].toString();
                // The listener can veto the change, and setValue only runs when the listener
                // accepts it.
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        entries = getEntries();
        entryValues = getEntryValues();
        // A new adapter is built on each preparation so that it holds the current entries.
        this.adapter = new LocationAdapter(getContext(), R.layout.custom_list_preference, getEntries());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only positions 0 and 1 are accepted, so taps on any later row leave the
                // selection unchanged. Refreshing the adapter redraws the radio checks.
                if ((which >= 0) && (which < 2)) {
                    selectedIndex = which;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        builder.setAdapter(this.adapter, listener);
        // Both buttons go to the preference's own click handling, which leads to onDialogClosed
        // with positiveResult true only for OK.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

    public class LocationAdapter extends ArrayAdapter<CharSequence> {
        /**
         * A single holder field is reassigned on every getView call, so it only ever points at the
         * row being bound.
         */
        RowHolder holder;

        public LocationAdapter(Context context, int textViewResourceId, CharSequence[] entries) {
            super(context, textViewResourceId, entries);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = convertView;
            // New rows inflate the layout, hide the subtitle and cache their views in a RowHolder
            // tag, while recycled rows reuse that tag.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.custom_list_preference, null);

                holder = new RowHolder();
                holder.title = (TextView) rowView.findViewById(R.id.custom_list_view_row_text_view);
                holder.subtitle = (TextView) rowView.findViewById(R.id.custom_list_view_row_subtext_view);
                holder.subtitle.setVisibility(View.GONE);
                holder.radioButton = (RadioButton) rowView.findViewById(R.id.custom_list_view_row_selected_indicator);
                rowView.setTag(holder);
            } else {
                holder = (RowHolder) rowView.getTag();
            }

            holder.title.setText(entries[position]);
            // Only the row at selectedIndex shows as checked.
            holder.radioButton.setChecked(position == selectedIndex);

            // Tapping the radio button itself also selects its row. The listener is replaced on
            // every bind so that recycled rows report their current position.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });
            return rowView;
        }

        class RowHolder {
            TextView title;
            TextView subtitle;
            RadioButton radioButton;
        }

        // the second entry is only selectable when external storage is available
        @Override
        public boolean isEnabled(int position) {
            // Row 0 is always enabled, and every later row, not just the second, depends on
            // external storage being available.
            if (position < 1 || StorageUtils.isExternalAvailable(getContext())) {
                return true;
            }
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, which is what lets the
            // disabled state take effect.
            return false;
        }
    }
}
