/*
 * Shows a rename prompt prefilled with the current name, fully selected, and reports the result
 * through Listener.onDone. onCreate sets up the view, buttons and listeners before it calls the
 * superclass. A text watcher checks every edit again. Save is enabled only when the trimmed text
 * is non-empty, is unchanged by filename conversion and passes the creatability check. Invalid
 * input shows at most one warning toast at a time.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.checkFileNameCanBeCreated
import com.teltario.soundrecorder.common.utils.toAcceptableFilename

class EditNameDialog(
    context: Context,
    private val title: String,
    private val currentName: String,
    private val listener: Listener,
) : AlertDialog(context) {

    /**
     * Receives true with the converted text when Save is pressed, or false with null on cancel.
     */
    fun interface Listener {
        fun onDone(isOk: Boolean, newName: String?)
    }

    private var editText: EditText? = null
    /**
     * Non-null while a warning toast is on screen, which blocks duplicate toasts.
     */
    private var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_name_editor, null)
        setView(contentView)
        setTitle(title)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.save)) { _, _ ->
            listener.onDone(true, editText?.text?.toString()?.toAcceptableFilename())
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.deletecancel)) { _, _ ->
            listener.onDone(false, null)
        }
        // If the layout has no edit field, editText stays null, so nothing is prefilled or
        // validated and Save reports null.
        editText = contentView.findViewById<EditText?>(android.R.id.edit)?.apply {
            setText(currentName)
            setSelectAllOnFocus(true)
            addTextChangedListener(textWatcher)
        }?.also {
            // Consume clicks on the edit field itself.
            it.setOnClickListener {}
        }
        // Requesting the keyboard here, together with focus once the dialog is shown, lets typing
        // start at once.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        setOnShowListener {
            editText?.requestFocus()
        }
        // Detaching the watcher means text changes after dismissal no longer touch the button.
        setOnDismissListener {
            editText?.removeTextChangedListener(textWatcher)
        }
        super.onCreate(savedInstanceState)
    }

    private val textWatcher = object : TextWatcher {

        override fun beforeTextChanged(
            s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun onTextChanged(
            s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable) {
            val toCheck = editable.toString().trim()
            val acceptableFilename = toCheck.toAcceptableFilename()
            val positive = getButton(DialogInterface.BUTTON_POSITIVE)
            // Example: "a" followed by spaces trims to "a"; if conversion leaves it unchanged and
            // the check passes, Save is enabled. Blank input disables Save without a toast, while
            // a changed or failing name also shows the warning.
            positive?.isEnabled = if (toCheck.isEmpty()) {
                false
            } else if (toCheck != acceptableFilename) {
                toastIllegalCharacter()
                false
            } else if (toCheck.checkFileNameCanBeCreated(context)) {
                true
            } else {
                toastIllegalCharacter()
                false
            }
        }
    }

    private fun toastIllegalCharacter() {
        // While a toast is still showing, no new one is made; the hidden callback clears the field
        // so the next invalid edit can warn again.
        if (toast != null) return
        toast = Toast.makeText(context, R.string.special_characters, Toast.LENGTH_SHORT).also {
            it.addCallback(object : Toast.Callback() {
                override fun onToastHidden() {
                    toast = null
                }
            })
            it.show()
        }
    }
}
