/*
 * Full-screen DialogFragment that explains why file access is needed. It hands button presses and
 * cancellation to the PermissionManager of its host, when the host Activity implements
 * PermissionChecker. The requested permission names live in the fragment arguments under KEY, so
 * they come back after recreation; newInstance fills them, and the permissions property reads and
 * rewrites them. show() keeps one instance per tag: a second call with the same tag only pushes
 * its permissions into the dialog already shown. updateUi then switches that dialog between the
 * all-files and normal layouts.
 */
package com.teltario.soundrecorder.permission

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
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
import com.teltario.soundrecorder.utils.common.AsusLog

class FullscreenDialog : DialogFragment() {
    /**
     * Both buttons share this listener, which does nothing when the host is not a
     * PermissionChecker or has no manager.
     */
    private val clickListener = View.OnClickListener {
        (activity as? PermissionChecker)?.permissionManager
            ?.onFullscreenDialogButtonClick(permissions?.toList())
    }

    var permissions: List<String>?
        get() = arguments?.getStringArray(KEY)?.toList()
        set(value) {
            // Writes through to the arguments bundle, so a value set on a fragment without
            // arguments is dropped. updateUi does nothing until onCreateView has produced a view.
            arguments?.putStringArray(KEY, value?.toTypedArray())
            updateUi(view)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog)
        AsusLog.d("PermissionDialog", "onCreate(): permission = $permissions")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears views left from an earlier creation, so the layout, attached straight to the
        // container below, is not stacked twice.
        container?.removeAllViews()

        val context = requireContext()
        // Resolves the label of the storage permission group to name it in the description, or an
        // empty string if the platform has no such group.
        val permissionGroupName = getPermissionGroupName(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        val view = inflater.inflate(R.layout.fullscreen_permission, container, true)
        // Only one action button is used; button2 stays hidden.
        view.findViewById<View>(R.id.button2).visibility = View.GONE
        view.findViewById<TextView>(R.id.title).text = getString(R.string.m_permission_setting_title_files)
        view.findViewById<TextView>(R.id.description).text =
            getString(
                R.string.m_permission_setting_subtitle_files,
                getString(R.string.app_name),
                permissionGroupName
            )
        val button = view.findViewById<Button>(R.id.button1)
        button.setTextColor(button.resources.getColor(
            R.color.commonres_palette_dynamic_neutral95,
            null
        ))
        button.setText(R.string.m_permission_dialog_positive_button)
        button.setOnClickListener(clickListener)
        view.findViewById<View>(R.id.btn_permission_ok).setOnClickListener(clickListener)
        updateUi(view)
        // Cancelable, so pressing back or touching outside leads to onCancel and reaches the
        // manager.
        isCancelable = true
        return view
    }

    override fun onCancel(dialog: DialogInterface) {
        (activity as? PermissionChecker)?.permissionManager
            ?.onFullscreenDialogCanceled(permissions?.toList())

        // dismissAllowingStateLoss avoids an exception if the host has already saved its state.
        dismissAllowingStateLoss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The cast below assumes the tag is only used for this class; another fragment type under
        // the same tag would throw ClassCastException.
        val existingDialog = manager.findFragmentByTag(tag)
        if (existingDialog == null) {
            super.show(manager, tag)
        } else {
            // A dialog is already shown under this tag, refresh it instead of showing another one.
            (existingDialog as FullscreenDialog).permissions = permissions
        }
    }

    private fun updateUi(view: View?) {
        if (view != null) {
            // Example: a list holding any entry of PermissionManager.FILE_PERMISSIONS shows the
            // all-files layout, while a null or unrelated list shows the normal one.
            val allFilesAccess = permissions
                ?.intersect(PermissionManager.FILE_PERMISSIONS)
                ?.isNotEmpty() == true

            view.findViewById<View>(R.id.all_file_access_layout).visibility =
                if (allFilesAccess) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.normal_permission_layout).visibility =
                if (allFilesAccess) View.GONE else View.VISIBLE
        }
    }

    companion object {
        const val KEY = "permission_key"

        /**
         * Maps a permission to its platform group. Any other name is returned unchanged and then
         * looked up as if it were a group name.
         */
        private fun getPermissionGroup(permission: String): String {
            return when (permission) {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> Manifest.permission_group.STORAGE
                Manifest.permission.CAMERA -> Manifest.permission_group.CAMERA
                Manifest.permission.GET_ACCOUNTS -> Manifest.permission_group.CONTACTS
                else -> permission
            }
        }

        private fun getPermissionGroupName(context: Context, permission: String): String {
            // A missing group yields an empty string instead of an exception, so the description
            // is still built.
            return try {
                val permissionGroupName = getPermissionGroup(permission)
                val permissionGroupInfo =
                    context.packageManager.getPermissionGroupInfo(permissionGroupName, PackageManager.GET_META_DATA)
                permissionGroupInfo.loadLabel(context.packageManager)?.toString() ?: ""
            } catch (ex: PackageManager.NameNotFoundException) {
                ""
            }
        }

        fun newInstance(permissions: Array<String>?): FullscreenDialog {
            val dialog = FullscreenDialog()
            // bundleOf stores the array as a string array, which the permissions getter reads
            // back; a null array is stored as null.
            dialog.arguments = bundleOf(KEY to permissions)

            return dialog
        }
    }
}
