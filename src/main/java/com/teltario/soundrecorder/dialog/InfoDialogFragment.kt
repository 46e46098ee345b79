/*
 * Shows a read-only information dialog for one LocalData recording, passed in through the fragment
 * arguments by newInstance. onCreateDialog fills in the name, formatted duration, folder, size and
 * modification time from that object and its file. Any configuration change dismisses the dialog.
 */
package com.teltario.soundrecorder.dialog

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.file.folderPath
import com.teltario.soundrecorder.provider.LocalData
import com.teltario.soundrecorder.utils.Utils
import com.teltario.soundrecorder.utils.common.AsusCommon
import com.teltario.soundrecorder.utils.common.AsusLog

class InfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without the argument the view stays null, and the dialog shows only its title and OK
        // button.
        val data: LocalData? = arguments?.getSerializable(KEY_LOCAL_DATA, LocalData::class.java)
        val view = data?.let {
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_info, null).apply root@{
                findViewById<TextView>(R.id.info_file_name)?.apply {
                    text = data.displayName()
                }
                findViewById<TextView>(R.id.info_file_duration)?.apply {
                    text = Utils.formatDuration(data.duration)
                }
                findViewById<TextView>(R.id.info_file_location)?.apply {
                    text = data.path.folderPath()
                }
                findViewById<TextView>(R.id.info_file_size)?.apply {
                    // Size and modification time are read through data.file() each time the dialog
                    // is built.
                    text = AsusCommon.calcFileSize(data.file().length())
                }
                findViewById<TextView>(R.id.info_file_modified)?.apply {
                    text = AsusCommon.formatDateString(this@root.context, data.file().lastModified(), false)
                }
            }
        }

        val dialog = AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.information)
            // A null listener simply closes the dialog on OK.
            setPositiveButton(android.R.string.ok, null)
            setView(view)
        }.create()
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any exception from dismiss is logged instead of propagating.
        try {
            dismiss()
        } catch (e: Exception) {
            AsusLog.e(TAG, "Dialog dismiss fail.", e)
        }
    }

    companion object {
        private const val TAG = "InfoDialogFragment"
        private const val KEY_LOCAL_DATA = "local_data_key"

        @JvmStatic
        fun newInstance(data: LocalData): InfoDialogFragment {
            return InfoDialogFragment().apply {
                arguments = bundleOf(KEY_LOCAL_DATA to data)
            }
        }
    }
}
