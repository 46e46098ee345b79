/*
 * Shows a read-only details dialog for a Recording passed in the fragment arguments, so it can be
 * rebuilt from those arguments. onCreateDialog fills in the name, duration, folder, size and
 * modification time from the recording and its file. The dialog dismisses itself on any
 * configuration change rather than laying itself out again.
 */
package com.teltario.soundrecorder.common.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusCommon
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.folderPath
import com.teltario.soundrecorder.repository.Recording

class InfoDialogFragment : DialogFragment() {

    companion object {

        private const val TAG = "InfoDialogFragment"
        private const val DATA_KEY = "local_data_key"

        @JvmStatic
        fun newInstance(data: Recording): InfoDialogFragment {
            return InfoDialogFragment().apply {
                // The Recording is stored as a Serializable under DATA_KEY and read back with the
                // same key.
                arguments = bundleOf(DATA_KEY to data)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This typed getSerializable overload needs Android 13 or higher; a missing argument gives
        // null.
        val data = arguments?.getSerializable(DATA_KEY, Recording::class.java)

        // Without data the content view is null, so the dialog shows only the title and the OK
        // button.
        val contentView = data?.let {
            val contentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_info, null)
            contentView.findViewById<TextView>(R.id.info_file_name)?.text = it.title
            contentView.findViewById<TextView>(R.id.info_file_duration)?.text =
                Utils.formatDuration(it.duration)
            contentView.findViewById<TextView>(R.id.info_file_location)?.text =
                it.path.folderPath()
            // Size and modification time come from the file when the dialog is built, through
            // length() and lastModified().
            contentView.findViewById<TextView>(R.id.info_file_size)?.text =
                AsusCommon.calcFileSize(it.file.length())
            contentView.findViewById<TextView>(R.id.info_file_modified)?.text =
                AsusCommon.formatDateString(
                    contentView.context, it.file.lastModified(), false)
            contentView
        }

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.information)
            .setPositiveButton(android.R.string.ok, null)
            .setView(contentView)
            .create()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any exception from dismiss is logged rather than thrown on.
        try {
            dismiss()
        } catch (e: Exception) {
            AsusLog.e(TAG, "Dialog dismiss fail.", e)
        }
    }
}
