/*
 * Keeps a list preference's summary showing the duration label that QualitySettings2 derives from
 * a newly chosen bitrate.
 */
package com.teltario.soundrecorder;

import android.preference.ListPreference;
import android.preference.Preference;

final class BitrateChangeListener implements Preference.OnPreferenceChangeListener {

    private QualitySettings2 settings;

    private ListPreference preference;

    BitrateChangeListener(QualitySettings2 qualitySettings2, ListPreference summaryPreference) {
        settings = qualitySettings2;
        preference = summaryPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object bitrate) {
        if (bitrate != null) {
            // The new value must be an integer string, since Integer.valueOf throws
            // NumberFormatException otherwise.
            int b = Integer.valueOf(bitrate.toString()).intValue();

            CharSequence duration = settings.getDurationLabel(b);

            // this.preference is the list given to the constructor, not the preference passed in,
            // because the parameter of the same name shadows the field.
            this.preference.setSummary(duration);
        }

        // Returning true lets the new value be saved.
        return true;
    }
}
