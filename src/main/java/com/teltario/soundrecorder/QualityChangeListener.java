/*
 * Updates the location summary for each newly chosen value. When the second location value is
 * picked, it checks write access using the stored default file name and may open the app's
 * settings page.
 */
package com.teltario.soundrecorder;

import android.content.Context;
import android.preference.Preference;

import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.StorageUtils;

final class QualityChangeListener implements Preference.OnPreferenceChangeListener {
    private QualitySettings2 settings;

    QualityChangeListener(QualitySettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object o) {
        settings.updateLocationSummary(o);
        // The length check keeps index 1 in bounds before comparing the new value with the second
        // location value.
        if (settings.locationValues != null
                && settings.locationValues.length > 1
                && o.equals(settings.locationValues[1])) {
            // The file name comes from the soundkey preferences in multi-process mode, falling
            // back to the defaultfilename string.
            String fileName = settings.getApplicationContext()
                    .getSharedPreferences("soundkey", Context.MODE_MULTI_PROCESS)
                    .getString(PrefsUtil.defaultFileNameKey, settings.getApplicationContext().getString(R.string.defaultfilename));
            // The app details page opens only when testWriteAccess returns true.
            if (StorageUtils.testWriteAccess(settings.getApplicationContext(), fileName, true)) {
                QualitySettings2.openAppDetailsSettings(settings);
            }
        }
        // Always true, so the chosen value is kept whatever the access test returns.
        return true;
    }
}
