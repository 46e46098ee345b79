/*
 * Maps each recording category to its storage subfolder name and numeric id.
 */
package com.teltario.soundrecorder.common.recorder

enum class RecordFolder(@JvmField val folderName: String, val folderId: Int) {
    GENERAL("AsusSoundRecorder", 0),
    CALL("callrecordings", 1)
}
