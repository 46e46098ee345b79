/*
 * Saves a new default file name, taken from the settings screen's edit text, as the preference
 * summary, the default value and the stored preference.
 */
package com.teltario.soundrecorder;

import android.preference.Preference;

import com.teltario.soundrecorder.utils.common.PrefsUtil;

final class FileNameChangeListener  implements Preference.OnPreferenceChangeListener {

    private QualitySettings2 settings;

    FileNameChangeListener(QualitySettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newVal) {
        if (newVal != null && settings.editText != null) {
            // The name comes from the edit text and is trimmed; newVal only has to be non-null. If
            // editText is null, nothing is saved.
            String value = settings.editText.getText().toString().trim();
            settings.defaultNamePreference.setSummary(value);
            settings.defaultNamePreference.setDefaultValue(value);

            PrefsUtil.getInstance(settings.getApplicationContext());
            PrefsUtil.putString(PrefsUtil.defaultFileNameKey, value);
        }
        return true;
    }
}
