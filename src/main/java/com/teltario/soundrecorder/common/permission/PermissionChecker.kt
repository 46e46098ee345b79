/*
 * Marks an activity that exposes a PermissionManager to dialogs.
 */
package com.teltario.soundrecorder.common.permission

interface PermissionChecker {
    val permissionManager: PermissionManager?
}
