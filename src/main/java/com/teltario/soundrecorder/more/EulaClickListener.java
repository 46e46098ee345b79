/*
 * Opens the license dialog from the about screen. It disables the entry first, so repeated taps
 * cannot open a second dialog until onDialogDismissed enables it again.
 */
package com.teltario.soundrecorder.more;

import android.preference.Preference;

final class EulaClickListener implements Preference.OnPreferenceClickListener {

	private AboutActivity activity;
	EulaClickListener(AboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onPreferenceClick(final Preference preference) {
		activity.useLicensePreference.setEnabled(false);
		AboutDialogFragment.newInstance(AboutDialogFragment.DIALOG_TYPE.EULA).show(activity.getFragmentManager(),
				AboutDialogFragment.DIALOG_TYPE.EULA.name());
		// Returning false leaves the click unhandled for further preference processing.
		return false;
	}
}
