/*
 * Full-screen dialog fragment that asks for permissions. The permission list is kept in the
 * fragment arguments under one key. The layout shows either the all-file-access section or the
 * normal-permission section, depending on whether the list shares any entry with
 * PermissionManager.FILE_PERMISSIONS. Button clicks and cancel pass the current list to the
 * hosting activity's PermissionManager, but only when that activity implements PermissionChecker.
 * show() reuses a fragment already added under the same tag by pushing the new list into it,
 * rather than adding a second dialog.
 */
package com.teltario.soundrecorder.common.permission

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog

class FullscreenDialog : DialogFragment() {

    /**
     * The setter writes only when arguments exist, as set by newInstance. Before onCreateView the
     * view is null, so updateUi does nothing.
     */
    var permissions: List<String>?
        get() = arguments?.getStringArray(PERMISSION_KEY)?.toList()
        set(value) {
            arguments?.putStringArray(PERMISSION_KEY, value?.toTypedArray())
            updateUi(view)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog)
        AsusLog.d(TAG, "onCreate(): permission = $permissions")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Clears views already in the container, so inflating again with attachToRoot true does
        // not stack copies of the layout.
        container?.removeAllViews()
        // Localized label of the storage permission group, or an empty string if the group cannot
        // be resolved. It fills the description text.
        val request = getPermissionGroupName(
            requireContext(), "android.permission.READ_EXTERNAL_STORAGE"
        )
        val view = inflater.inflate(R.layout.fullscreen_permission, container, true)
        // Hide Button 2
        view.findViewById<View>(com.teltario.commonresx.R.id.button2).visibility = View.GONE
        // File access permission
        // Title
        view.findViewById<TextView>(com.teltario.commonresx.R.id.title).text =
            getString(R.string.m_permission_setting_title_files)
        // Description
        val description = view.findViewById<TextView>(com.teltario.commonresx.R.id.description)
        description.text = getString(
            R.string.m_permission_setting_subtitle_files, getString(R.string.app_name), request
        )

        val button1 = view.findViewById<Button>(com.teltario.commonresx.R.id.button1)
        button1.setTextColor(
            button1.resources.getColor(R.color.commonres_palette_dynamic_neutral95, null)
        )
        button1.setText(R.string.m_permission_dialog_positive_button)
        button1.setOnClickListener(clickListener)

        view.findViewById<View>(R.id.btn_permission_ok).setOnClickListener(clickListener)
        updateUi(view)
        // Keeps back and outside taps able to cancel, which routes through onCancel.
        isCancelable = true
        return view
    }

    /**
     * Reports the cancel with the current list, then dismisses in a way that still works after the
     * host's state has been saved.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? PermissionChecker)?.permissionManager?.onFullscreenDialogCanceled(permissions?.toList())
        dismissAllowingStateLoss()
    }

    /**
     * If a dialog is already shown under this tag, that dialog gets this instance's list and
     * refreshes its layout, and this instance is never added.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val fragment = manager.findFragmentByTag(tag)
        if (fragment == null) {
            super.show(manager, tag)
        } else {
            (fragment as FullscreenDialog).permissions = permissions
        }
    }

    private fun updateUi(view: View?) {
        if (view != null) {
            // A null or empty list gives false, so the normal-permission section is shown.
            val showAll = permissions?.intersect(PermissionManager.FILE_PERMISSIONS)?.isNotEmpty() == true
            view.findViewById<View>(R.id.all_file_access_layout).visibility =
                if (showAll) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.normal_permission_layout).visibility =
                if (showAll) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shared by button1 and btn_permission_ok. It reads the list at click time, so updates from
     * show() are picked up.
     */
    private val clickListener = View.OnClickListener {
        (activity as? PermissionChecker)?.permissionManager
            ?.onFullscreenDialogButtonClick(permissions?.toList())
    }

    companion object {
        private const val TAG = "PermissionDialog"

        private const val PERMISSION_KEY = "permission_key"

        fun newInstance(permissions: Array<String>) =
            FullscreenDialog().apply { arguments = bundleOf(PERMISSION_KEY to permissions) }

        /**
         * Only these four permissions are mapped to a group. Any other string is returned
         * unchanged and used as the group name.
         */
        private fun getPermissionGroup(permission: String): String {
            return when (permission) {
                "android.permission.READ_EXTERNAL_STORAGE" -> "android.permission-group.STORAGE"
                "android.permission.CAMERA" -> "android.permission-group.CAMERA"
                "android.permission.GET_ACCOUNTS" -> "android.permission-group.CONTACTS"
                "android.permission.WRITE_EXTERNAL_STORAGE" -> "android.permission-group.STORAGE"
                else -> permission
            }
        }

        private fun getPermissionGroupName(context: Context, permission: String): String {
            val pm = context.packageManager
            var info: PermissionGroupInfo? = null
            try {
                info = pm.getPermissionGroupInfo(getPermissionGroup(permission), 128)
            } catch (ignore: PackageManager.NameNotFoundException) {
            }
            // Empty when the lookup threw NameNotFoundException or the label is null.
            return info?.loadLabel(pm)?.toString() ?: ""
        }
    }
}
