/*
 * Shows a list preference's newly chosen value as its summary; the QualitySettings2 argument is
 * not kept.
 */
package com.teltario.soundrecorder;

import android.preference.ListPreference;
import android.preference.Preference;

final class SummaryChangeListener implements Preference.OnPreferenceChangeListener {

    private ListPreference summaryPreference;

    SummaryChangeListener(QualitySettings2 qualitySettings2, ListPreference summaryPreference) {
        this.summaryPreference = summaryPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object o) {
        // A null value leaves the summary unchanged; otherwise the value must be a CharSequence
        // for the cast.
        if (o != null)
            summaryPreference.setSummary((CharSequence) o);
        return true;
    }
}
