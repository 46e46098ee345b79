/*
 * EditTextPreference whose dialog OK button is enabled only while the typed text passes
 * validation. A ValidationTextWatcher attached in setEditText calls validateInput after each edit.
 * validateInput checks the raw text with StorageUtils.testWriteAccess, and checks the trimmed text
 * with AsusCommon.isValidFileName and a 50-character limit. It shows an error toast when a check
 * fails.
 */
package com.teltario.soundrecorder.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.StorageUtils;

public class ValidatedEditTextPreference extends EditTextPreference {
    private Context mContext;
    private EditText editText;
    /**
     * Created once per preference, so setEditText can remove and re-add the same instance.
     */
    private ValidationTextWatcher textWatcher = new ValidationTextWatcher(this, (byte)0);
    private Toast toast;
    
    public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    /**
     * Cancels any toast still showing before making a new one, so repeated invalid edits replace
     * the message instead of queueing several.
     */
    private void showInvalidToast() {
        if(toast == null) {
            toast = Toast.makeText(mContext, mContext.getString(R.string.error_reg), Toast.LENGTH_LONG);
        } else {
            toast.cancel();
            toast = null;
            toast = Toast.makeText(mContext, mContext.getString(R.string.error_reg), Toast.LENGTH_LONG);
        }
        toast.show();
    }
    
    public final void setEditText(EditText editText) {
        if(editText != null) {
            this.editText = editText;
            // Removing first stops the watcher from being registered twice when the same EditText
            // is set again; validation then runs once for the current text.
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
            validateInput();
        }
    }
    
    protected final void validateInput()
    {
        if(editText == null) {
            return;
        }
        String text = editText.getText().toString();
        // A true result counts as invalid: it triggers the toast here and later forces the OK
        // button off.
        boolean reg = StorageUtils.testWriteAccess(mContext, text, false);
        if(reg) {
            showInvalidToast();
        }
        if(text != null) {
            text = text.trim();
        }
        boolean isValid = AsusCommon.isValidFileName(text);
        Dialog dialog = getDialog();
        // Only an open AlertDialog has a button to toggle; otherwise the write-access toast above
        // is the only feedback.
        if(dialog instanceof AlertDialog) {
            Button btn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setEnabled(isValid);
            // The button starts from the file-name result and is then disabled for a true
            // write-access result or for more than 50 trimmed characters, so 51 valid characters
            // still disable OK.
            if(reg) {
                btn.setEnabled(false);
            } else if(text.length() > 50) {
                btn.setEnabled(false);
            }
            // Empty text never triggers this toast, whatever the name check returned.
            if(text.length() > 0 && !isValid) {
                showInvalidToast();
            }
        }
        return;
    }
    
    protected void showDialog(Bundle paramBundle) {
        super.showDialog(paramBundle);
        return;
    }
}
