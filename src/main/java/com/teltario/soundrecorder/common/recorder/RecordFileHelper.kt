/*
 * Creates the destination for a new recording in one of two ways. createRecordUri inserts a
 * pending MediaStore audio row under the shared recordings directory and returns its content Uri.
 * generateValidFilepath resolves a folder through FolderPathHelper and returns an absolute path
 * built by createValidName. Both choose the CALL folder when the params mark a phone or VoIP call
 * and the GENERAL folder otherwise. A file name is a prefix plus one more than the repository's
 * highest number for that prefix, then adjusted with call details. Failures are logged and
 * reported as null instead of being thrown.
 */
package com.teltario.soundrecorder.common.recorder

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.filename
import com.teltario.soundrecorder.common.utils.mimeType
import com.teltario.soundrecorder.common.utils.RemainingStorageUtils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking

object RecordFileHelper {

    private const val TAG = "RecordFileHelper"

    fun createRecordUri(context: Context, params: RecordParams): Uri? {
        // No row is inserted when internal storage lacks space; the caller gets the same null as
        // when the insert fails.
        if (!RemainingStorageUtils.isDiskSpaceAvailable(context, StorageType.INTERNAL)) {
            return null
        }

        return try {
            val uri: Uri?
            val defaultFilename = "Recording.aac"
            var folderId = RecordFolder.GENERAL

            if (params.isPhoneCall || params.isVoipCall) {
                folderId = RecordFolder.CALL
            }

            val baseValues = ContentValues()
            with(baseValues) {
                put(MediaStore.Audio.Media.TITLE, defaultFilename)
                put(MediaStore.Audio.Media.DISPLAY_NAME, defaultFilename)
                put(MediaStore.Audio.Media.MIME_TYPE, defaultFilename.mimeType())
                put(MediaStore.Audio.Media.IS_MUSIC, 0)
                // IS_PENDING set to 1 keeps the item hidden from other media apps while it is
                // pending; nothing in this method clears it.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
                put(MediaStore.Audio.Media.IS_RECORDING, 1)
                // For example, a call recording is placed under Recordings/callrecordings,
                // relative to shared storage.
                put(
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_RECORDINGS + File.separator + folderId.folderName
                )
            }
            // If the provider rejects the row, insert returns null, and that null is passed back
            // unchanged.
            uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, baseValues)
            AsusLog.d(TAG, "createFile(): Uri = $uri")
            uri
        } catch (e: IOException) {
            AsusLog.e(TAG, "createFile fail", e)
            null
        }
    }

    fun generateValidFilepath(context: Context, params: RecordParams): String? {
        var folderId = RecordFolder.GENERAL
        if (params.isPhoneCall || params.isVoipCall) {
            folderId = RecordFolder.CALL
        }
        val folder = FolderPathHelper.getFolder(
            context,
            StorageType.INTERNAL,
            folderId
        )
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there, which would otherwise count as a failure.
        if (folder.exists() || folder.mkdirs()) {
            return try {
                val fileName = createValidName(context, params)
                File(folder, fileName).absolutePath
            } catch (e: Exception) {
                AsusLog.e(TAG, "generateValidFilepath(): Fail.", e)
                null
            }
        } else {
            AsusLog.w(TAG, "generateValidFilepath(): Cannot create folder, return.")
            return null
        }
    }

    private fun createValidName(context: Context, params: RecordParams): String {
        // The trailing space separates the prefix from the number. A prefix of "Call" with a
        // stored maximum of 4 gives "Call 5" followed by params.quality.ext.
        val renamePrefix: String = (if (params.isVoipCall) {
            params.voipInfo?.app?.name ?: context.getString(R.string.unKnow)
        } else {
            getSetting(context, if (params.isPhoneCall) Settings.CallFileName else Settings.FileName).get()
        }) + " "

        // runBlocking holds the calling thread until the repository query returns.
        val number = runBlocking { RecordingRepository.getMaxFileNumber(renamePrefix) } + 1
        val extension = params.quality.ext
        val newFileName = "$renamePrefix$number$extension"
        var fixedName = Recording(path = newFileName)

        // Call details are applied through Recording.copyWithNewFilename, and only the file-name
        // part of the resulting path is returned.
        if (params.isPhoneCall && params.callInfo != null) {
            fixedName = fixedName.copyWithNewFilename(
                fixedName.title,
                params.callInfo?.callName,
                params.callInfo?.phoneNumber,
            )
        } else if (params.isVoipCall && params.voipInfo != null) {
            fixedName = fixedName.copyWithNewFilename(
                caller = params.voipInfo?.caller,
            )
        }
        return fixedName.path.filename()
    }

}
