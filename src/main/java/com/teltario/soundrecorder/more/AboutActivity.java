/*
 * Shows an about screen built from a preference XML, filling the version entry's summary from the
 * package's versionName and opening the license dialog when the license entry is tapped.
 * EulaClickListener disables the license entry while the dialog is open. AboutDialogFragment calls
 * onDialogDismissed when the dialog closes, which enables the entry again. setContentView passes
 * every layout through StatusBarHelper, so that on pre-Lollipop devices with a translucent status
 * bar the content sits below a colored spacer.
 */
package com.teltario.soundrecorder.more;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.soundrecorder.R;

public class AboutActivity extends PreferenceActivity implements DialogEventListener {

    /**
     * Package-private so EulaClickListener can disable it. It is null only until onCreate assigns
     * it, which is why onDialogDismissed checks it.
     */
    Preference useLicensePreference;
    private Preference appVersionPreference;

    @Override
    public final void onDialogDismissed() {
        if (useLicensePreference != null) {
            useLicensePreference.setEnabled(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_about);
        appVersionPreference = findPreference("app_version");

        try {
            // If the package cannot be found, the summary keeps whatever the XML defines and only
            // the stack trace is printed.
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionPreference.setSummary(packageInfo.versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        useLicensePreference = findPreference("use_license");
        useLicensePreference.setOnPreferenceClickListener(new EulaClickListener(this));

        getActionBar().setCustomView(R.layout.orange_title);
        final ColorDrawable cd = new ColorDrawable(Color.parseColor(getString(R.color.ab_orange_color)));
        getActionBar().setBackgroundDrawable(cd);
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate closes this screen rather than starting a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(StatusBarHelper.inflateWithStatusBar(this, layoutResID));
    }

}
