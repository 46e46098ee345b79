/*
 * Shows a rename dialog whose field starts with currentName, with Save enabled only while the
 * typed name passes the filename checks. The text watcher checks every edit and limits warnings to
 * one toast at a time. The result reaches the caller only through Listener.onDone.
 */
package com.teltario.soundrecorder.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.file.checkFileNameCanBeCreated
import com.teltario.soundrecorder.file.toAcceptableFilename

class EditNameDialog(context: Context, private val title: String, private val currentName: String, private val listener: Listener) : AlertDialog(context) {
    private var editText: EditText? = null
    private var toast: Toast? = null

    /**
     * The view, title and buttons are set before super.onCreate because AlertDialog installs its
     * content there. The watcher is attached after setText, so the initial name is not checked and
     * Save starts enabled.
     */
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_name_editor, null)
        setView(view)
        setTitle(title)
        // Save passes the field text through toAcceptableFilename, or null if the edit view was
        // not found. Cancel always reports false with null.
        setButton(BUTTON_POSITIVE, context.getString(R.string.save)) { _, _ ->
            listener.onDone(true, editText?.text?.toString()?.toAcceptableFilename())
        }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.deletecancel)) { _, _ ->
            listener.onDone(false, null)
        }
        editText = view.findViewById<EditText>(android.R.id.edit)?.also {
            it.setText(currentName)
            it.isSelectAllOnFocus = true
            it.addTextChangedListener(textWatcher)
        }
        editText?.setOnClickListener { }
        // Together with the focus request on show, this asks for the soft keyboard to open with
        // the dialog.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        setOnShowListener { editText?.requestFocus() }
        setOnDismissListener { editText?.removeTextChangedListener(textWatcher) }
        super.onCreate(savedInstanceState)
    }

    /**
     * Set up at construction, so it exists before onCreate attaches it. Save is enabled only for a
     * trimmed, non-empty name that toAcceptableFilename leaves unchanged and
     * checkFileNameCanBeCreated accepts. A name the filter would alter disables Save and shows the
     * toast.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            val current = editable.toString().trim()
            val filteredText = current.toAcceptableFilename()

            getButton(BUTTON_POSITIVE)?.apply {
                isEnabled = if (current.isNotEmpty()) {
                    if (current == filteredText) {
                        checkFileNameCanBeCreated(current, this@EditNameDialog.context).also {
                            if (!it) toastIllegalCharacter()
                        }
                    } else {
                        toastIllegalCharacter()
                        false
                    }
                } else {
                    false
                }
            }
        }
    }

    private fun toastIllegalCharacter() {
        // The field is set when a toast shows and cleared when it hides, so repeated invalid
        // keystrokes never stack toasts.
        toast?.let { return }

        Toast.makeText(context, R.string.special_characters, Toast.LENGTH_SHORT).apply {
            addCallback(object : Toast.Callback() {
                override fun onToastHidden() {
                    toast = null
                }
            })
            show()
            toast = this
        }
    }

    interface Listener {
        fun onDone(done: Boolean, name: String?)
    }
}
