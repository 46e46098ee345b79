/*
 * Click handler for the location dialog that records the tapped row (0 or 1) as the selected index
 * and then dismisses the dialog.
 */
package com.teltario.soundrecorder.view;

import android.content.DialogInterface;

final class CustomLocationListClickListener implements DialogInterface.OnClickListener {
    private CustomLocationListPreference preference; 
    CustomLocationListClickListener(CustomLocationListPreference customListPreference) {
        preference = customListPreference;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        if (( paramInt >= 0 )&&( paramInt < 2 )) {
            preference.selectedIndex = paramInt;
            // The positive-button constant is negative, so this call skips the range branch and
            // changes nothing further.
            onClick(paramDialogInterface, DialogInterface.BUTTON_POSITIVE);
            paramDialogInterface.dismiss();
        }
    }
}
