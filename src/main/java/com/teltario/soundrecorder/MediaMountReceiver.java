/*
 * Switches the settings screen's storage-location choices as media is mounted or ejected, then
 * restores the location value.
 */
package com.teltario.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MediaMountReceiver extends BroadcastReceiver {

    private QualitySettings2 settings;

    MediaMountReceiver(QualitySettings2 settings) {
        this.settings = settings;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // On mount, the before-mount entry arrays are loaded and the preference is enabled.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            settings.locationPreference.setEntries(R.array.locationEntriesBeforeMount);
            settings.locationPreference.setEntryValues(R.array.locationValuesBeforeMount);
            settings.locationPreference.setEnabled(true);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            settings.locationPreference.setEntries(R.array.locationEntries);
            settings.locationPreference.setEntryValues(R.array.locationValues);
            settings.updateLocationSummary(settings.locationValues[0]);
            settings.locationPreference.setValueIndex(0);
        }
        // Runs for every action received, including actions that match neither branch.
        settings.restoreLocationValue();
    }
}
