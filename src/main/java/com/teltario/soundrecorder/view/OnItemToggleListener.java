/*
 * Callback for when the list item at a position is toggled, with a boolean flag passed alongside.
 */
package com.teltario.soundrecorder.view;

public interface OnItemToggleListener {
    void onItemToggled(int position, boolean isPrevious);
}
