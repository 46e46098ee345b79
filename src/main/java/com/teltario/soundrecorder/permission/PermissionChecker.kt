/*
 * Lets FullscreenDialog reach the host Activity's PermissionManager, which may be null.
 */
package com.teltario.soundrecorder.permission

interface PermissionChecker {
    val permissionManager: PermissionManager?
}
