/*
 * Manages the MediaStore audio entry for one recording session. createFile inserts a pending
 * placeholder under the Recordings directory and stores its URI both in the uri field and in
 * private preferences. renameFile later publishes that same entry under a numbered name, and
 * deleteFile discards it. Both depend on a uri set by a successful createFile. The stored URI lets
 * the next createFile remove an entry left behind when neither finishing call ran.
 */
package com.teltario.soundrecorder.common.recorder

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.filename
import com.teltario.soundrecorder.common.utils.mimeType
import com.teltario.soundrecorder.common.utils.queryFilePath
import com.teltario.soundrecorder.common.utils.RemainingStorageUtils
import com.teltario.soundrecorder.common.utils.tryString
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import java.io.File
import java.io.IOException
import java.util.function.Predicate
import java.util.regex.Pattern

class RecordItem
    constructor(private val context: Context) {

    // Set only by createFile, which leaves it null on low disk space or a failed insert;
    // deleteFile clears it, and renameFile returns null while it is null.
    var uri: Uri? = null
        private set

    // File system path resolved from uri; refreshed by renameFile because renaming and moving the
    // entry changes where the file lives.
    var path: String? = null
        private set

    // Fixed to INTERNAL; used for the free space check and for the directory renameFile creates.
    private val storageType: StorageType = StorageType.INTERNAL

    // Holds at most one value, the URI of an entry not yet finalized or deleted.
    private val pref: SharedPreferences by lazy {
        context.getSharedPreferences("record_item", Context.MODE_PRIVATE)
    }

    fun createFile(params: RecordParams): String? {
        // Delete pending file which is forgotten to delete.
        pref.tryString(KEY_PENDING_DELETE_URI)?.let {
            // The private overload also drops the stored key, so a stale URI is tried only once.
            deleteFile(Uri.parse(it))
        }

        // Cleared before the space check so a failed create cannot leave the previous session's
        // URI for renameFile or deleteFile.
        uri = null
        if (!RemainingStorageUtils.isDiskSpaceAvailable(context, storageType)) {
            return null
        }
        try {
            // Phone and VoIP calls go to the CALL folder; the folder sets the relative path here
            // and the numbering scope in createValidName.
            val folder = if (params.isPhoneCall || params.isVoipCall) RecordFolder.CALL else RecordFolder.GENERAL
            val values = ContentValues().apply {
                // Placeholder name only; the mime type comes from its extension, and renameFile
                // replaces both.
                put(MediaStore.Audio.Media.TITLE, RECORDING_FILENAME)
                put(MediaStore.Audio.Media.DISPLAY_NAME, RECORDING_FILENAME)
                put(MediaStore.Audio.Media.MIME_TYPE, RECORDING_FILENAME.mimeType())
                put(MediaStore.Audio.Media.IS_MUSIC, 0)
                // Pending hides the entry from other apps until renameFile sets it to 0.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
                put(MediaStore.Audio.Media.IS_RECORDING, 1)
                put(
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_RECORDINGS + File.separator + folder.folderName
                )
            }
            val uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            AsusLog.d(TAG, "createFile(): Uri = $uri")
            this.uri = uri
            if (uri == null) {
                return null
            }
            // Saved right after the insert, so if neither renameFile nor deleteFile runs, the next
            // createFile deletes this entry.
            pref.edit().putString(KEY_PENDING_DELETE_URI, uri.toString()).apply()

            // A null result here still leaves uri set and the entry existing.
            var path: String? = null
            this.uri?.let { u ->
                u.queryFilePath(context)?.let {
                    this.path = it
                    path = it
                }
            }
            return path
        } catch (e: IOException) {
            AsusLog.e(TAG, "createFile fail", e)
        }
        return null
    }

    fun renameFile(params: RecordParams): String? {
        // Recomputed from params, so the relative path update moves the entry if the call type
        // differs from createFile's.
        val folder = if (params.isPhoneCall || params.isVoipCall) RecordFolder.CALL else RecordFolder.GENERAL
        val folderFile = FolderPathHelper.getFolder(context, storageType, folder)
        if (!folderFile.exists()) {
            // On failure the entry stays pending with its key stored, so the next createFile
            // removes it.
            if (!folderFile.mkdirs()) {
                AsusLog.w(TAG, "renameFile(): Cannot create folder, return.")
                return null
            }
        }
        val uri = uri ?: return null
        try {
            val name = createValidName(folder, params)
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.MIME_TYPE, name.mimeType())
                // Clearing the pending flag publishes the entry under its new name.
                put(MediaStore.Audio.Media.IS_PENDING, 0)
                put(
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_RECORDINGS + File.separator + folder.folderName
                )
            }
            val result = context.contentResolver.update(uri, values, null, null)
            if (result > 0) {
                // The key is cleared only when a row was updated; with 0 rows it stays, and the
                // next createFile deletes the entry.
                pref.edit().remove(KEY_PENDING_DELETE_URI).apply()
            } else {
                AsusLog.w(TAG, "renameFile(): result = $result, uri = $uri")
                return null
            }
            val filePath = uri.queryFilePath(context)
            AsusLog.d(TAG, "renameFile(): result = $result, uri = $uri, path = $filePath")
            // Re-queried after the update because the new display name and folder change the path.
            uri.queryFilePath(context)?.let {
                path = it
                return it
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "renameFile fail!!", e)
        }
        return null
    }

    // Ends the session: deletes the entry when a uri exists and resets both fields in every case.
    fun deleteFile() {
        AsusLog.v(TAG, "deleteFile: uri = $uri, path = $path")
        uri?.let { deleteFile(it) }
        uri = null
        path = null
    }

    private fun deleteFile(uri: Uri) {
        try {
            val ct = context.contentResolver.delete(uri, null, null)
            // A count of 0 means nothing matched the URI.
            AsusLog.d(TAG, "deleteFile: $ct" + if (ct > 0) ", uri = $uri" else "")
        } catch (e: Exception) {
            AsusLog.e(TAG, "deleteFile fail, exception: ", e)
        }
        // Removed even when delete threw, so a failing URI is not retried.
        pref.edit().remove(KEY_PENDING_DELETE_URI).apply()
    }

    // The base name is the VoIP app name (or the unKnow string), else the CallFileName or FileName
    // setting. The number is one more than the largest in titles in the same folder matching
    // "<base> <digits>". Example: GENERAL holds "Voice 1" and "Voice 3" with base "Voice", so the
    // name is built from "Voice 4" plus the quality extension.
    private fun createValidName(folderType: RecordFolder, params: RecordParams): String {
        val filename = if (params.isVoipCall) {
            params.voipInfo?.app?.name ?: context.getString(R.string.unKnow)
        } else {
            val titleSet = if (params.isPhoneCall) {
                Settings.CallFileName
            } else {
                Settings.FileName
            }
            getSetting(context, titleSet).get() as String
        }
        val filenamePrefix = "$filename "
        val regex: Predicate<String> =
            Pattern.compile("^" + Pattern.quote(filenamePrefix) + "[0-9]+$").asPredicate()
        val recs = RecordingRepository.queryAll()
        // Only the same folder counts, so CALL and GENERAL numbering are independent.
        val tag = recs.filter { it.folder == folderType && regex.test(it.title) }
        val usedNumList = tag.mapNotNull {
            // toIntOrNull skips digit runs too large for Int.
            it.title.substring(filenamePrefix.length).toIntOrNull()
        }
        // No matches gives 1.
        val rule = (usedNumList.maxOrNull() ?: 0) + 1

        var rec = Recording(title = "$filenamePrefix$rule${params.quality.ext}")
        // Call details go only into copies for phone calls with callInfo or VoIP calls with
        // voipInfo; otherwise the plain numbered title is used.
        if (params.isPhoneCall && params.callInfo != null) {
            rec = rec.copyWithNewFilename(
                filename = rec.title,
                callName = params.callInfo?.callName,
                phoneNumber = params.callInfo?.phoneNumber,
            )
        } else if (params.isVoipCall && params.voipInfo != null) {
            rec = rec.copyWithNewFilename(
                callName = params.voipInfo?.caller,
            )
        }
        // The returned name is the last segment of the recording's path.
        return rec.path.filename()
    }
}

private const val TAG = "RecordItem"
private const val KEY_PENDING_DELETE_URI = "pending_delete_uri"
/**
 * Name given to every new entry until renameFile sets the numbered one.
 */
private const val RECORDING_FILENAME = "Recording.aac"
