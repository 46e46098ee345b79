/*
 * Edit-text preference that keeps its dialog's OK button enabled only while the entered name is
 * non-blank and passes StorageUtils.isValidName. The EditText must be handed in through
 * setEditText. That call caps input at 50 characters, adds a SpecialCharFilter and attaches a
 * watcher that rechecks the text after every edit. When the name check fails, a toast about
 * special characters is also shown.
 */
package com.teltario.soundrecorder.settings.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.dialog.SpecialCharFilter;
import com.teltario.soundrecorder.util.common.StorageUtils;

public class ValidatedEditTextPreference extends EditTextPreference {
    private EditText editText;
    private Context context;
    private Toast toast;

    TextChangeWatcher watcher = new TextChangeWatcher();

    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Any previous toast is cancelled first so that repeated invalid edits do not pile up toasts.
     */
    private void showSpecialCharsToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, context.getString(R.string.special_characters), Toast.LENGTH_LONG);
        toast.show();
    }

    protected void updateOkButton() {
        // Nothing is checked until setEditText has supplied a field.
        if (editText == null) {
            return;
        }

        boolean textValid = true;

        String text = editText.getText().toString();
        if (!StorageUtils.isValidName(context, text)) {
            showSpecialCharsToast();
            textValid = false;
        }

        if (null != text) {
            text = text.trim();
        }

        // Text made only of spaces trims to length 0, which disables OK even if the name check
        // passed.
        if (text.trim().length() == 0) {
            textValid = false;
        }

        Dialog d = getDialog();
        // When no dialog is showing, getDialog returns null and the button is left untouched.
        if (d instanceof AlertDialog) {
            Button positive = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(textValid);
        }
    }

    public void setEditText(EditText editText) {
        if (null == editText) return;
        this.editText = editText;
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50),
                new SpecialCharFilter(false)});
        // Removing the watcher before adding it keeps a single watcher on the field even when
        // setEditText is called again with the same EditText.
        editText.removeTextChangedListener(watcher);
        editText.addTextChangedListener(watcher);
        // The initial text is checked right away so the button state is correct before any typing.
        updateOkButton();
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
    }

    private class TextChangeWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button state is rechecked after every change to the text.
            updateOkButton();
        }
    }
}
