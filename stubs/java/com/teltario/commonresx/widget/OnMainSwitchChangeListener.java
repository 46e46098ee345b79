/*
 * Stand-in for the vendor UI library's main-switch listener (com.teltario.commonresx.widget):
 * told when the user turns a MainSwitchPreference on or off.
 */
package com.teltario.commonresx.widget;

import android.widget.CompoundButton;

public interface OnMainSwitchChangeListener {
    void onSwitchChanged(CompoundButton switchView, boolean isChecked);
}
