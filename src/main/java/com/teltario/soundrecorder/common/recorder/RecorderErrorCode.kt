/*
 * Enumerates the failure kinds the recorder code distinguishes, from storage to permissions.
 */
package com.teltario.soundrecorder.common.recorder

enum class RecorderErrorCode {
    SDCARD_ACCESS_ERROR,
    INTERNAL_ERROR,
    STORAGE_FULL_ERROR,
    MEDIA_PROJECTION_LOST_ERROR,
    NO_PERMISSION
}
