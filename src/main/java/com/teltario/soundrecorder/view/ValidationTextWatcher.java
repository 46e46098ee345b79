/*
 * TextWatcher that re-runs its preference's validateInput after every edit; the before-change and
 * on-change hooks do nothing.
 */
package com.teltario.soundrecorder.view;

import android.text.Editable;
import android.text.TextWatcher;

final class ValidationTextWatcher implements TextWatcher
{
    private ValidatedEditTextPreference preference;
    
    private ValidationTextWatcher(ValidatedEditTextPreference preference) {
        this.preference = preference;
    }
    
    /**
     * The only non-private constructor; the byte argument is ignored and only selects this
     * overload.
     */
    ValidationTextWatcher(ValidatedEditTextPreference obj, byte b)
    {
        this(obj);
    }

    @Override
    public final void afterTextChanged(Editable paramEditable)
    {
        // Runs after the Editable is updated, so validation sees the final text of each edit.
        preference.validateInput();
        return;
    }

    @Override
    public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
    {
    }

    @Override
    public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
    {
    }
}
