/*
 * Runs one permission request at a time for an activity, asking for each permission of a group in
 * turn and then reporting the outcome. A Request keeps the permissions still unresolved. Each step
 * (the system permission dialog, the all-files settings screen, the overlay helper, the
 * notification-listener helper, or the fullscreen dialog leading to app settings) takes
 * permissions off that list and then comes back to innerRequestPermissionOrCallback. When the list
 * is empty, doCallback posts the results. The result launchers are registered in property
 * initializers, so the object must be built before the activity reaches STARTED.
 */
package com.teltario.soundrecorder.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.voip.NotificationObserver

/**
 * PermissionManager is attached to Activity, handling permission requests.
 * It must be initialized before the activity starts.
 *
 * @param activity The activity needed to register this manager.
 */
class PermissionManager(val activity: AppCompatActivity) {

    /**
     * Null when idle. Set only by requestPermissionIfNeeded and cleared only by doCallback, so it
     * also blocks overlapping requests.
     */
    private var request: Request? = null
    /**
     * The elapsedRealtime at which the system dialog was launched, with 0 meaning no dialog is
     * pending. It blocks a second launch and is used to measure how fast the user reacted.
     */
    private var launchPermissionDialogTime = 0L
    private var fullscreenDialog: FullscreenDialog? = null

    init {
        require(activity is PermissionChecker) { "Activity should implement PermissionChecker." }
        // The launchers below call registerForActivityResult, which the activity result API allows
        // only before the activity starts.
        require(!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "PermissionManager should be initialized before activity starts."
        }
    }

    private val permissionDialogLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val reactionTime = SystemClock.elapsedRealtime() - launchPermissionDialogTime
        launchPermissionDialogTime = 0L
        AsusLog.d(TAG,
            "permissionDialogLauncher.onActivityResult(): result = $result, reaction time = $reactionTime")
        val r = request ?: return@registerForActivityResult
        // Granted permissions are resolved.
        r.unresolvedPermissions.removeIf { result[it] == true }
        // Denied permissions that are not essential are dropped. Denied essential permissions stay,
        // user must allow them in settings via the fullscreen dialog.
        r.unresolvedPermissions.removeIf {
            // A group value of true marks a permission as essential. For example, with {CAMERA:
            // false, RECORD_AUDIO: true} and both denied, CAMERA is dropped and RECORD_AUDIO stays
            // on the list.
            result.containsKey(it) && request?.permissionGroup?.get(it) == false
        }
        // The intersect keeps only the permissions this dialog actually answered.
        val essentialPermissions = r.unresolvedPermissions.intersect(result.keys)
        if (essentialPermissions.isNotEmpty()) {
            AsusLog.d(TAG,
                "permissionDialogLauncher.onActivityResult(): show fullscreenDialog for essential permissions.")
            showFullscreen(essentialPermissions)
        } else if (reactionTime < 100L) {
            // Reaction immediately, all requested permissions are denied by system.
            AsusLog.d(TAG,
                "permissionDialogLauncher.onActivityResult(): rejected by system. Return callback immediately.")
            // A result that arrives in under 100 ms ends the request at once. Otherwise the flow
            // goes back to innerRequestPermissionOrCallback, which relaunches the dialog for
            // anything still unresolved.
            doCallback()
        } else {
            innerRequestPermissionOrCallback()
        }
    }

    private val allFileAccessLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The value is only logged. innerRequestPermissionOrCallback checks every permission again
        // itself.
        val allFileAccess = activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AsusLog.d(TAG,
            "allFileAccessLauncher.onActivityResult(): allFileAccess = [$allFileAccess]")
        innerRequestPermissionOrCallback()
    }

    private val settingsLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        AsusLog.d(TAG,
            "settingsLauncher.onActivityResult()")
        innerRequestPermissionOrCallback()
    }

    private fun innerRequestPermissionOrCallback() {
        val r = request ?: return
        // Any fullscreen dialog is removed before the next step decides what to show.
        dismissFullscreen()

        // Branch order matters. File access is handled first, then the overlay, then the
        // notification listener, then all runtime permissions together in a single system dialog.
        r.unresolvedPermissions.removeIf { activity.hasPermission(it) }
        AsusLog.d(TAG,
            "innerRequestPermissionOrCallback(): unresolvedPermissions=${r.unresolvedPermissions}")
        val fileAccessPermissions = r.unresolvedPermissions.intersect(FILE_PERMISSIONS)
        if (fileAccessPermissions.isNotEmpty()) {
            // File access raise up a fullscreen dialog, user must allow in system settings.
            showFullscreen(fileAccessPermissions)
        } else if (r.unresolvedPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            // The permission was removed from the list before the helper runs, so the call back
            // into this method won't request it again.
            DrawPermissionHelper.requestPermission(activity) {
                innerRequestPermissionOrCallback()
            }
        } else if (r.unresolvedPermissions.remove(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE)) {
            // Same pattern as the overlay branch: the entry is removed first, then the method is
            // re-entered when the helper finishes.
            NotificationObserver.turnOnNotificationListenerPermissionQuietly {
                innerRequestPermissionOrCallback()
            }
        } else if (r.unresolvedPermissions.isNotEmpty()) {
            if (launchPermissionDialogTime > 0) {
                AsusLog.d(TAG,
                    "requestPermissionIfNeeded(): permission dialog has been launched, skip.")
                return
            }
            if (fullscreenDialog?.permissions?.intersect(FILE_PERMISSIONS)?.isEmpty() == true) {
                AsusLog.d(TAG,
                    "requestPermissionIfNeeded(): permission dialog is already shown, skip.")
                return
            }
            // The launch time is stamped before launching. It is reset to 0 in the catch block so
            // that a failed launch doesn't block every later attempt.
            launchPermissionDialogTime = SystemClock.elapsedRealtime()
            try {
                permissionDialogLauncher.launch(r.unresolvedPermissions.toTypedArray())
            } catch (e: IllegalStateException) {
                AsusLog.w(TAG,
                    "requestPermissionIfNeeded(): Unexpected exception.", e)
                launchPermissionDialogTime = 0L
            }
        } else {
            doCallback()
        }
    }

    private fun showFullscreen(permissions: Collection<String>) {
        AsusLog.d(TAG,
            "showFullscreen(): permission = $permissions")
        // Permissions shown in the dialog leave the list, so cancelling or returning from settings
        // moves on to the other permissions. The callback still reports their real state.
        request?.unresolvedPermissions?.removeAll(permissions)

        // An existing dialog with the same tag gets its permissions updated rather than a second
        // dialog being stacked on top of it.
        fullscreenDialog = activity.supportFragmentManager.findFragmentByTag(TAG) as? FullscreenDialog
        if (fullscreenDialog != null) {
            fullscreenDialog!!.permissions = permissions.toList()
        } else {
            fullscreenDialog = FullscreenDialog.newInstance(permissions.toTypedArray())
                .apply { show(activity.supportFragmentManager, TAG) }
        }
    }

    private fun dismissFullscreen() {
        // commitNow removes the fragments synchronously, before a later showFullscreen looks them
        // up by tag. AllowingStateLoss lets the commit go through even after the activity state
        // has been saved.
        with(activity.supportFragmentManager.beginTransaction()) {
            activity.supportFragmentManager.fragments
                .filter { TAG == it.tag }
                .forEach { remove(it) }
            commitNowAllowingStateLoss()
        }
        fullscreenDialog = null
    }

    /**
     * Request one or multiple permissions.
     *
     * @param permissionGroup Request permissions in group in case any unaccepted or denied.
     * @param callback All requested permissions' results will return via callback no matter what result.
     */
    fun requestPermissionIfNeeded(
        permissionGroup: PermissionGroup,
        callback: RequestPermissionCallback
    ) {
        AsusLog.d(TAG,
            "requestPermissionIfNeeded(): $permissionGroup")

        // A call made while another request is pending is ignored, and its callback is never
        // invoked.
        if (request != null) {
            AsusLog.i(TAG,
                "requestPermissionIfNeeded(): Previous permissionGroup \"${request?.permissionGroup}\" hasn't finished, skip.")
            return
        }

        request = Request(permissionGroup, callback)
        innerRequestPermissionOrCallback()
    }

    private fun doCallback() {
        val r = request ?: return
        // The request is cleared before posting, so the callback can start a new request right
        // away.
        request = null
        Handler(Looper.getMainLooper()).post {
            // Results cover every key in the group, including dropped non-essential ones. Each
            // value is read when the posted block runs.
            r.callback.onRequestPermissionFinish(r.permissionGroup.keys.associateWith { activity.hasPermission(it) })
        }
    }

    fun onFullscreenDialogButtonClick(permissions: List<String>?) {
        AsusLog.d(TAG,
            "onFullscreenDialogButtonClick(): permissions = [$permissions]")
        // File permissions open the all-files access screen. Anything else opens this app's
        // details page in settings. Either way, returning from that screen resumes the flow.
        if (permissions?.intersect(FILE_PERMISSIONS).orEmpty().isNotEmpty()) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            allFileAccessLauncher.launch(intent)
        } else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            settingsLauncher.launch(intent)
        }
    }

    fun onFullscreenDialogCanceled(permissions: List<String>?) {
        AsusLog.d(TAG,
            "onFullscreenDialogCanceled(): permissions = [$permissions]")
        // The dialog's permissions were already removed from the list by showFullscreen, so
        // cancelling moves on to whatever remains.
        innerRequestPermissionOrCallback()
    }

    /**
     * Functions on static are used for checking permissions not only by PermissionManager.
     */
    companion object {

        private const val TAG = "PermissionManager"

        /**
         * Both entries are answered by one check, isExternalStorageManager, and they share one
         * settings screen.
         */
        val FILE_PERMISSIONS = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        /**
         * File access, the overlay and the notification listener use their own checks. Every other
         * permission uses checkSelfPermission.
         */
        fun Context.hasPermission(permission: String): Boolean {
            return when {
                permission in FILE_PERMISSIONS -> {
                    Environment.isExternalStorageManager()
                }
                permission == Manifest.permission.SYSTEM_ALERT_WINDOW -> {
                    Settings.canDrawOverlays(this)
                }
                permission == Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE -> {
                    NotificationObserver.isNotificationListenerEnabled()
                }
                else -> {
                    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                }
            }
        }

        @JvmStatic
        fun Context.hasEssentialPermissions(permissionGroup: PermissionGroup): Boolean {
            // True when every essential (value true) permission is granted. Non-essential ones are
            // ignored, and an empty group yields true.
            return permissionGroup
                .filterValues { it }
                .filterKeys { !hasPermission(it) }
                .isEmpty()
        }
    }

    /**
     * unresolvedPermissions starts as a mutable copy of the group's keys and is shrunk at every
     * step of the flow.
     */
    private data class Request(
        val permissionGroup: PermissionGroup,
        val callback: RequestPermissionCallback,
        val unresolvedPermissions: MutableList<String> = permissionGroup.keys.toMutableList()
    )

    /**
     * Receives one map per request, from each permission in the group to whether it is granted.
     */
    interface RequestPermissionCallback {
        fun onRequestPermissionFinish(permissionResults: Map<String, Boolean>)
    }
}
