package com.teltario.soundrecorder.file

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.list.RecordFolder
import com.teltario.soundrecorder.provider.LocalData
import com.teltario.soundrecorder.provider.LocalDb
import com.teltario.soundrecorder.record.RecordParams
import com.teltario.soundrecorder.utils.RemainingStorageUtils
import com.teltario.soundrecorder.utils.tryString
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.common.MySharePreferences
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/**
 * RecordItem controls a record file's lifecycle.
 * Please create a new one before starting recording.
 *
 */
class RecordItem(private val context: Context) {
    /**
     * The record item's [Uri] when its created. Note that this will
     * be no longer valid once user takes an action to save this file.
     */
    var uri: Uri? = null
        /**
         * Only createFile and deleteFile change this, so callers cannot point it at another row.
         */
        private set

    val storageType: StorageType
        get() = StorageType.INTERNAL

    private val pref: SharedPreferences by lazy {
        context.getSharedPreferences("record_item", Context.MODE_PRIVATE)
    }

    /**
     * This function is used to create record item's file, which is still
     * in pending state in storage after this function call.
     *
     * Note that the file is marked as pending, call renameFile
     * to change its state to normal.
     *
     * @param params [RecordParams]
     * @return true if the file is created, false otherwise
     */
    fun createFile(params: RecordParams): Boolean {
        // check whether the floating orphan Uri still exist in database,
        // delete it if yes.
        tryString(pref, "pending_delete_uri")?.let {
            // A key left from an earlier run means that row was never renamed, so it is removed
            // first. deleteFile(Uri) clears the key even when the delete fails, so the cleanup is
            // tried only once.
            deleteFile(Uri.parse(it))
        }

        // Cleared before the space check, so a failed create never leaves the previous recording's
        // uri in place.
        uri = null
        if (!RemainingStorageUtils.isDiskSpaceAvailable(context, storageType)) {
            return false
        }

        try {
            // This is a placeholder name. The user-visible name and folder are set in renameFile.
            val filename = "Recording${params.quality.ext}"
            val values = ContentValues().apply {
                put(MediaStore.Audio.AudioColumns.TITLE, filename)
                put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, filename)
                put(MediaStore.Audio.AudioColumns.MIME_TYPE, filename.mimeType())
                put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0) // To ensure it's not music
                // Keep file to IS_PENDING until renameFile() is called when users save this file.
                // This ensures that user would not be able to see it on UI, e.g., in record list.
                put(MediaStore.Audio.AudioColumns.IS_PENDING, 1)
                // Set following IS_RECORDING = 1 for storing file in MediaLibrary.
                // This won't effect the IS_PENDING state like above
                put(MediaStore.Audio.AudioColumns.IS_RECORDING, 1)
                // Put file to Recordings folder "temporarily", we will change the
                // relative path when calling renameFile()
                put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, Environment.DIRECTORY_RECORDINGS)
            }
            // The uri is saved to prefs right after the insert. If the process dies before
            // renameFile, the next createFile finds it and deletes it.
            uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            AsusLog.d("RecordItem", "createFile(): Uri = $uri")

            // save uri string for detecting orphan uri,
            // which may cause when app is dead for creating a file.
            pref.edit()
                    .putString("pending_delete_uri", uri.toString())
                    .apply()
            return true
        } catch (e: IOException) {
            AsusLog.e("RecordItem", "createFile fail", e)
            return false
        }
    }

    /**
     * This function is used to rename record item's filename and its position
     * in new folder.
     *
     * @param params [RecordParams]
     * @return new record item's file
     */
    fun renameFile(params: RecordParams): File? {
        // Phone and VoIP recordings both go to the CALL folder. Everything else goes to GENERAL.
        val recordFolder = if (params.isPhoneCall || params.isVoipCall) RecordFolder.CALL else RecordFolder.GENERAL
        val recordFolderFile = FolderPathHelper.getFolder(context, storageType, recordFolder)
        // The folder must exist before createValidName lists it to pick the next number.
        if (!recordFolderFile.exists() && !recordFolderFile.mkdirs()) {
            // Cannot create folder!
            AsusLog.w("RecordItem", "renameFile(): Cannot create folder, return.")
            return null
        }

        // Null when createFile was never called, failed, or deleteFile already ran.
        val uri = this.uri ?: return null
        try {
            ContentValues().apply {
                put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, createValidName(recordFolderFile, params))
                // Stop pending
                put(MediaStore.Audio.AudioColumns.IS_PENDING, 0)
                put(MediaStore.Audio.AudioColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_RECORDINGS + File.separator + recordFolder.folderName)
            }.let {
                // The pending key is cleared only when a row was updated. Otherwise it stays, and
                // the next createFile deletes that row.
                if (context.contentResolver.update(uri, it, null, null) > 0) {
                    pref.edit()
                            .remove("pending_delete_uri")
                            .apply()
                }
            }

            // The path is read back after the update so that it reflects the new name and relative
            // path.
            val path = uri.queryFilePath(context)
            if (path != null) {
                // insert a new data if we can't find it (the path we queried) in our local db.
                LocalDb.dao().insertNoReplace(LocalData.fromPath(path))
                return File(path)
            }
        } catch (e: Exception) {
            AsusLog.e("RecordItem", "renameFile fail!!", e)
        }
        return null
    }

    /**
     * This function is used to delete the file.
     */
    fun deleteFile() {
        uri?.let {
            deleteFile(it)
        }
        // Cleared even if the delete failed, so a second call does nothing.
        uri = null
    }

    private fun deleteFile(uri: Uri) {
        try {
            val delete = context.contentResolver.delete(uri, null, null)
            AsusLog.d("RecordItem", "deleteFile: $delete${if (delete > 0) ", uri = $uri" else ""}")

        } catch (e: Exception) {
            AsusLog.e("RecordItem", "deleteFile fail, exception: ", e)
        }
        pref.edit()
                .remove("pending_delete_uri")
                .apply()
    }

    /**
     * This function is used to get valid name for a new file name.
     *
     * @param file directory's [File], to check existed file in this directory
     * @param params [RecordParams]
     * @return valid name for record item to create file (only filename with ext)
     */
    private fun createValidName(file: File, params: RecordParams): String {
        // The trailing space separates the base from the number, as in "Record 4.aac".
        var nameBase = if (params.isVoipCall) {
            params.voipInfo?.app?.name ?: context.getString(R.string.unKnow)
        } else {
            MySharePreferences.getDefaultFileName(context, params.isPhoneCall)
        } + " "
        // list() returns null for a missing or unreadable folder. That is treated as empty, so
        // numbering starts at 1.
        val filelist = file.list() ?: arrayOf()

        // Pattern.quote makes regex characters in the base literal. For example, names "Record 1",
        // "Record 3" and "Record x" give [1, 3], so the new name is "Record 4". Numbers too large
        // for Int are dropped by toIntOrNull.
        val existingFileNumbers = filelist
                .map { LocalData.displayName(it) }  // mapping to file's display name
                .filter { Pattern.compile("^${Pattern.quote(nameBase)}[0-9]+$").asPredicate().test(it) } // only select matched files
                .mapNotNull { it.substring(nameBase.length).toIntOrNull() } // get number on names

        // suffix new item's name with the number
        nameBase += (existingFileNumbers.maxOrNull()?.plus(1) ?: 1).toString() + params.quality.ext

        // assign voip and phone call information to LocalData
        return LocalData.fromPath(nameBase)
                .also {
                    val callInfo = params.callInfo
                    val voipInfo = params.voipInfo
                    if (params.isPhoneCall && callInfo != null) {
                        it.callerName = callInfo.callName
                        it.phoneNumber = callInfo.phoneNumber
                    } else if (params.isVoipCall && voipInfo != null) {
                        it.callerName = voipInfo.caller
                    }
                }
                .path.filename()
    }
}
