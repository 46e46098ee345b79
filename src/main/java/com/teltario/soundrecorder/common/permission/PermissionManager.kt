/*
 * Runs a permission request for a `PermissionGroup` (a map from permission name to a Boolean,
 * where `true` entries count as essential) and reports the outcome once through a callback.
 * `requestPermissionIfNeeded` stores one pending `Request`. `innerRequestPermissionOrCallback`
 * then handles its unresolved permissions step by step: file access through a fullscreen dialog,
 * then overlay, then notification listener, then the system permission dialog. Each
 * activity-result launcher and each dialog action calls `innerRequestPermissionOrCallback` again.
 * `doCallback` ends the request and clears the pending slot.
 */
package com.teltario.soundrecorder.common.permission

import android.Manifest
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.pm.PackageManager
import android.net.Uri.fromParts
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock.elapsedRealtime
import android.provider.Settings
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.voip.NotificationObserver

class PermissionManager(val activity: AppCompatActivity) {

    /**
     * Launchers are registered while fields initialise, and AndroidX allows
     * `registerForActivityResult` only before the activity reaches STARTED, so the manager must be
     * built early, for example in `onCreate`.
     */
    init {
        require(activity is PermissionChecker) { "Activity should implement PermissionChecker." }
        require(!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "PermissionManager should be initialized before activity starts." }
    }

    /**
     * `unresolvedPermissions` starts as every key of the group and only shrinks; the request is
     * finished once it is empty.
     */
    private data class Request(
        val permissionGroup: PermissionGroup,
        val callback: RequestPermissionCallback,
        val unresolvedPermissions: MutableList<String> = permissionGroup.keys.toMutableList()
    )

    /**
     * Handles the system dialog result, a map of each asked permission to whether it was granted.
     */
    private val permissionDialogLauncher = activity.registerForActivityResult(RequestMultiplePermissions()) { result ->
        val reactionTime = elapsedRealtime() - launchPermissionDialogTime
        /**
         * The time is reset before the early return so a result with no pending request still
         * stops blocking later launches.
         */
        launchPermissionDialogTime = 0
        AsusLog.d(TAG, "permissionDialogLauncher.onActivityResult(): result = $result, reaction time = $reactionTime")
        val requestingPermissionGroup = requestPermissionGroup ?: return@registerForActivityResult

        /**
         * Example: asked A (`true`) and B (`false`), both denied. Neither is removed here. B is
         * removed next as optional. A is still in `result`, so the fullscreen dialog opens for A.
         */
        requestingPermissionGroup.unresolvedPermissions.removeIf { result[it] == true }
        // Optional permissions that were answered are not asked again.
        requestingPermissionGroup.unresolvedPermissions.removeIf {
            result.contains(it) && requestPermissionGroup?.permissionGroup?.get(it) == false
        }

        val fileOrOptional = requestingPermissionGroup.unresolvedPermissions.intersect(result.keys)
        if (fileOrOptional.isNotEmpty()) {
            AsusLog.d(TAG, "permissionDialogLauncher.onActivityResult(): show fullscreenDialog for essential permissions.")
            showFullscreen(fileOrOptional)
        } else if (reactionTime < 100) {
            // A result this fast means the system answered without showing the dialog.
            AsusLog.d(TAG, "permissionDialogLauncher.onActivityResult(): rejected by system. Return callback immediately.")
            doCallback()
        } else {
            innerRequestPermissionOrCallback()
        }
    }

    /**
     * Returns from the all-files-access settings screen. Whatever the outcome, the next pass
     * re-checks the real state.
     */
    private val allFileAccessLauncher = activity.registerForActivityResult(StartActivityForResult()) { result ->
        AsusLog.d(TAG, "allFileAccessLauncher.onActivityResult(): allFileAccess = [${hasPermission(activity, WRITE_EXTERNAL_STORAGE)}]")
        innerRequestPermissionOrCallback()
    }

    private val settingsLauncher = activity.registerForActivityResult(StartActivityForResult()) { result ->
        AsusLog.d(TAG, "settingsLauncher.onActivityResult()")
        innerRequestPermissionOrCallback()
    }

    /**
     * Last shown fullscreen dialog. It is set to null whenever `dismissFullscreen` runs.
     */
    private var fullscreenDialog: FullscreenDialog? = null

    /**
     * Zero means no system dialog is in flight. While it is non-zero, further launches are
     * skipped.
     */
    private var launchPermissionDialogTime = 0L

    /**
     * The single pending request. While it is non-null, new requests are dropped.
     */
    private var requestPermissionGroup: Request? = null

    private fun showFullscreen(permission: Collection<String>) {
        AsusLog.d(TAG, "showFullscreen(): permission = $permission")
        // The shown permissions leave the unresolved list, so later passes do not ask for them
        // again. Their final state is read only in `doCallback`.
        requestPermissionGroup?.unresolvedPermissions?.removeAll(permission)
        // An existing dialog under the tag gets the new list rather than a second copy being
        // shown.
        fullscreenDialog = activity.supportFragmentManager.findFragmentByTag(FULLSCREEN_DIALOG_TAG) as? FullscreenDialog
        if (fullscreenDialog != null) {
            fullscreenDialog?.permissions = permission.toList()
        } else {
            FullscreenDialog.newInstance(permission.toTypedArray())
                .also { fullscreenDialog = it }
                .show(activity.supportFragmentManager, FULLSCREEN_DIALOG_TAG)
        }
    }

    /**
     * Removal is committed synchronously, even after state was saved, so that a `showFullscreen`
     * right afterwards does not find the removed fragment.
     */
    private fun dismissFullscreen() = activity.supportFragmentManager.beginTransaction().apply {
        activity.supportFragmentManager.fragments.filter { it.tag == FULLSCREEN_DIALOG_TAG }.forEach { remove(it) }
    }.commitNowAllowingStateLoss().also { fullscreenDialog = null }

    fun requestPermissionIfNeeded(permissionGroup: PermissionGroup, callback: RequestPermissionCallback) {
        AsusLog.d(TAG, "requestPermissionIfNeeded(): $permissionGroup")
        // A second request made while one is pending is ignored, and its callback is never called.
        if (requestPermissionGroup != null) {
            AsusLog.i(TAG, "requestPermissionIfNeeded(): Previous permissionGroup \"${requestPermissionGroup?.permissionGroup}\" hasn't finished, skip.")
            return
        }

        requestPermissionGroup = Request(permissionGroup, callback)

        innerRequestPermissionOrCallback()
    }

    private fun innerRequestPermissionOrCallback() {
        val requestingPermissionGroup = requestPermissionGroup ?: return
        // Each pass starts with no fullscreen dialog. A following branch may show it again.
        dismissFullscreen()
        // Permissions granted meanwhile, for example in settings, drop out here, checked with
        // `hasPermission`'s special cases.
        requestingPermissionGroup.unresolvedPermissions.removeIf { hasPermission(activity, it) }
        AsusLog.d(TAG, "innerRequestPermissionOrCallback(): unresolvedPermissions=${requestingPermissionGroup.unresolvedPermissions}")
        val fileOrOptional = requestingPermissionGroup.unresolvedPermissions.intersect(FILE_PERMISSIONS)
        if (fileOrOptional.isNotEmpty()) {
            showFullscreen(fileOrOptional)
        } else if (requestingPermissionGroup.unresolvedPermissions.remove(DRAW_OVERLAY_PERMISSION)) {
            DrawPermissionHelper.requestPermission(activity) {
                innerRequestPermissionOrCallback()
            }
        } else if (requestingPermissionGroup.unresolvedPermissions.remove(NOTIFICATION_LISTENER_PERMISSION)) {
            NotificationObserver.turnOnNotificationListenerPermissionQuietly(object : NotificationObserver.TurnOnQuietlyListener {
                override fun onFinish(success: Boolean) = innerRequestPermissionOrCallback()
            })
        } else if (requestingPermissionGroup.unresolvedPermissions.isNotEmpty()) {
            if (launchPermissionDialogTime > 0) {
                AsusLog.d(TAG, "requestPermissionIfNeeded(): permission dialog has been launched, skip.")
                return
            }
            if (fullscreenDialog?.permissions?.intersect(FILE_PERMISSIONS)?.isEmpty() == true) {
                AsusLog.d(TAG, "requestPermissionIfNeeded(): permission dialog is already shown, skip.")
                return
            }
            // The launch time is recorded so the result handler can measure how fast the answer
            // came.
            launchPermissionDialogTime = elapsedRealtime()
            try {
                permissionDialogLauncher.launch(requestingPermissionGroup.unresolvedPermissions.toTypedArray())
            } catch (e: IllegalStateException) {
                AsusLog.w(TAG, "requestPermissionIfNeeded(): Unexpected exception.", e)
                launchPermissionDialogTime = 0
            }
        } else {
            // Nothing left to resolve.
            doCallback()
        }
    }

    /**
     * Clears the pending slot before posting, so the callback itself may start a new request. The
     * map covers every key of the group and is built when the post runs, with the state at that
     * moment.
     */
    private fun doCallback() {
        val requestingPermissionGroup = requestPermissionGroup ?: return
        requestPermissionGroup = null
        Handler(Looper.getMainLooper()).post {
            requestingPermissionGroup.callback.onRequestPermissionFinish(
                requestingPermissionGroup.permissionGroup.keys.associateWith { hasPermission(activity, it) }
            )
        }
    }

    /**
     * File permissions open the app's all-files-access screen. Anything else opens the app details
     * screen. Both are addressed as `package:<packageName>`, and both return through a launcher to
     * a new pass.
     */
    fun onFullscreenDialogButtonClick(permissions: List<String>?) {
        AsusLog.d(TAG, "onFullscreenDialogButtonClick(): permissions = [$permissions]")
        if (permissions?.intersect(FILE_PERMISSIONS)?.isNotEmpty() == true) {
            Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .setData(fromParts(SCHEME_PACKAGE, activity.packageName, null))
                .addFlags(FLAG_ACTIVITY_CLEAR_TOP)
                .also { allFileAccessLauncher.launch(it) }
        } else {
            Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(fromParts(SCHEME_PACKAGE, activity.packageName, null))
                .addFlags(FLAG_ACTIVITY_CLEAR_TOP)
                .also { settingsLauncher.launch(it) }
        }
    }

    /**
     * The shown permissions were already removed from the unresolved list, so cancelling moves on
     * to the remaining steps or the callback.
     */
    fun onFullscreenDialogCanceled(permissions: List<String>?) {
        AsusLog.d(TAG, "onFullscreenDialogCanceled(): permissions = [$permissions]")
        innerRequestPermissionOrCallback()
    }

    fun interface RequestPermissionCallback {
        fun onRequestPermissionFinish(result: Map<String, Boolean>)
    }

    companion object {
        private const val TAG = "PermissionManager"
        private const val FULLSCREEN_DIALOG_TAG = "PermissionManager"
        private const val SCHEME_PACKAGE = "package"

        val FILE_PERMISSIONS = listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        private const val DRAW_OVERLAY_PERMISSION = Manifest.permission.SYSTEM_ALERT_WINDOW
        private const val NOTIFICATION_LISTENER_PERMISSION = Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE

        /**
         * File permissions are judged by all-files access, and overlay and notification listener
         * by their own checks. Only other names use `checkSelfPermission`.
         */
        @JvmStatic
        fun hasPermission(context: Context, permission: String) = with(context) { when (permission) {
            in FILE_PERMISSIONS -> Environment.isExternalStorageManager()
            DRAW_OVERLAY_PERMISSION -> Settings.canDrawOverlays(this)
            NOTIFICATION_LISTENER_PERMISSION -> NotificationObserver.isNotificationListenerEnabled()
            else -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } }


        /**
         * True for an empty group.
         */
        @JvmStatic
        fun hasPermissions(context: Context, permissionGroup: PermissionGroup) = permissionGroup.keys.all {
            hasPermission(context, it)
        }

        /**
         * Only entries marked `true` are checked, so a group with none counts as granted.
         */
        @JvmStatic
        fun hasEssentialPermissions(context: Context, permissionGroup: PermissionGroup) = permissionGroup
            .filterValues { it }
            .keys
            .all { hasPermission(context, it) }
    }
}
