/*
 * Stand-in for the vendor UI library's MainSwitchPreference (com.teltario.commonresx.widget): a
 * switch preference that tells its OnMainSwitchChangeListeners when the user toggles it (setting
 * the state from code tells nobody).
 */
package com.teltario.commonresx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

public class MainSwitchPreference extends SwitchPreferenceCompat {
    private final List<OnMainSwitchChangeListener> listeners = new ArrayList<>();
    private CompoundButton switchView;

    public MainSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainSwitchPreference(Context context) {
        super(context);
    }

    public void addOnSwitchChangeListener(OnMainSwitchChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnSwitchChangeListener(OnMainSwitchChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.findViewById(androidx.preference.R.id.switchWidget);
        switchView = view instanceof CompoundButton ? (CompoundButton) view : null;
    }

    @Override
    protected void onClick() {
        boolean before = isChecked();
        super.onClick();
        if (isChecked() != before) {
            for (OnMainSwitchChangeListener listener : new ArrayList<>(listeners)) {
                listener.onSwitchChanged(switchView, isChecked());
            }
        }
    }
}
