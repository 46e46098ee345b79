/*
 * Dialog click handler that stores the tapped row (0 to 2) as the preference's selected index and
 * then closes the dialog.
 */
package com.teltario.soundrecorder.view;

import android.content.DialogInterface;

final class CustomListClickListener implements DialogInterface.OnClickListener {
    private CustomListPreference preference; 
    CustomListClickListener(CustomListPreference customListPreference) {
        preference = customListPreference;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        if (( paramInt >= 0 )&&( paramInt < 3 )) {
            preference.selectedIndex = paramInt;
            // BUTTON_POSITIVE is negative, so this re-entry fails the range test and returns at
            // once.
            onClick(paramDialogInterface, DialogInterface.BUTTON_POSITIVE);
            paramDialogInterface.dismiss();
        }
    }
}
