/*
 * Extension helpers for recording files: they map paths to MediaStore URIs and back, split path
 * strings into name parts, pick MIME types, test filenames, read durations, clean up names and
 * rename MediaStore entries. Each call to the content resolver, the file system or the metadata
 * retriever is wrapped so that a failure gives null or false and is logged. recordingFolderPath is
 * read once, and renameMediaTo uses it as the required prefix.
 */
package com.teltario.soundrecorder.common.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.ContentValues
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.recorder.Quality
import java.io.File

private const val TAG = "FileUtils"

private val recordingFolderPath: String =
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS).absolutePath


fun File.getAudioUri(): Uri? {
    try {
        // Matches rows whose DATA column equals the absolute path exactly, uses only the first
        // row, and appends its id as a path segment.
        App.appContext.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.AudioColumns._ID),
            "${MediaStore.Audio.AudioColumns.DATA}=? ",
            arrayOf(absolutePath),
            null
        )?.use {
            return if (it.moveToFirst()) {
                val id = it.getInt(it.getColumnIndex(MediaStore.Audio.AudioColumns._ID))
                Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "$id")
            } else null
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        AsusLog.e(TAG, "getAudioUri(): Failed to query uri of $this.", ex)
        return null
    }
    // Reached when the query returns a null cursor.
    return null
}

fun Uri.queryFilePath(context: Context): String? {
    return try {
        // Queries all columns and reads DATA from the first row; an empty result, a null cursor or
        // an exception gives null.
        context.contentResolver.query(this, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                it.getString(it.getColumnIndex(MediaStore.MediaColumns.DATA))
            } else null
        }
    } catch (ex: Exception) {
        AsusLog.e(TAG, "getPathFromAudioUri(): Failed to read uri $this.", ex)
        null
    }
}


fun String.mimeType(): String {
    // Only the LOW_AMR extension gives audio/amr; no extension, or any other extension, gives
    // audio/aac-adts, and the match ignores case.
    val ext = ext() ?: return "audio/aac-adts"
    return when {
        ext.equals(Quality.NORMAL_AAC.ext, ignoreCase = true) -> "audio/aac-adts"
        ext.equals(Quality.HIGH_AAC.ext, ignoreCase = true) -> "audio/aac-adts"
        ext.equals(Quality.LOW_AMR.ext, ignoreCase = true) -> "audio/amr"
        else -> "audio/aac-adts"
    }
}

@Suppress("DEPRECATION")
fun String.checkFileNameCanBeCreated(context: Context): Boolean{
    return try{
        // The result depends only on whether an exception is thrown, not on the value
        // createNewFile returns.
        File(context.cacheDir.absolutePath, "$this.tmp").apply {
            createNewFile()
            delete()
        }
        true
    }catch (e: Exception){
        AsusLog.e(TAG, "checkFileNameCanBeCreated fail!!", e)
        false
    }
}



fun String.filenameNoExt(): String {
    val slashIndex = lastIndexOf("/")
    // A trailing slash, as in "dir/", makes the name start at index 0.
    val slashIndexPlus1 =
        if (slashIndex >= 0 && slashIndex + 1 < length) slashIndex + 1 else 0
    val dotIndex = lastIndexOf(".")
    // For example, "/a/b.c/rec" has its last dot before the slash, so the end is length and the
    // result is "rec".
    return substring(
        slashIndexPlus1,
        if (dotIndex >= slashIndexPlus1) dotIndex else length,
    )
}

fun String.ext(): String? {
    val dotIndex = lastIndexOf(".")
    // The result keeps the dot, so "/x/a.m4a" gives ".m4a", and a dot that only appears in a
    // folder name gives null.
    return if (dotIndex != -1 && dotIndex > lastIndexOf("/")) substring(dotIndex) else null
}


fun String.filename(): String {
    val slashIndex = lastIndexOf("/")
    // With no slash, or with a trailing slash, the whole string is returned.
    return if (slashIndex >= 0 && slashIndex + 1 < length) substring(slashIndex + 1) else this
}


fun String.folderPath(): String? {
    val slashIndex = lastIndexOf("/")
    // "/a/b.m4a" gives "/a"; "b.m4a" and "/a/" give null.
    return if (slashIndex >= 0 && slashIndex + 1 < length) substring(0, slashIndex) else null
}


fun File.readAudioDurationMs(): Int? {
    return try {
        MediaMetadataRetriever().use {
            it.setDataSource(path)
            // The duration metadata string is parsed as an Int, and a parse or read failure
            // becomes null through the catch.
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
        }
    } catch (ex: Exception) {
        null
    }
}

fun String.readAudioDurationMs(): Int? {
    return File(this).readAudioDurationMs()
}

/**
 * Removes illegal filename characters from the trimmed string.
 *
 * @param underScoreOk Indicates whether {@code _} character is acceptable.
 */
fun String.toAcceptableFilename(underScoreOk: Boolean = false): String {
    // Trims first; underScoreOk only decides whether '_' is in the removed set, so "  my:rec_1 "
    // becomes "myrec1" by default.
    return if (underScoreOk) {
        this.trim().replace(Regex("[|=*+^&%\$#@!~'\";:,<>`?/}{]"), "")
    } else {
        this.trim().replace(Regex("[_|=*+^&%\$#@!~'\";:,<>`?/}{]"), "")
    }
}


/**
 * Rename the file in MediaStore specified existing by [this] uri to [newFile].
 */
fun Uri.renameMediaTo(newFile: File, isPending: Boolean = false): File? {
    if (!newFile.absolutePath.startsWith(recordingFolderPath)) {
        AsusLog.e(
            TAG,
            "renameMediaTo(): Failed to rename file $this -> $newFile, not in recording folder."
        )
        return null
    }
    val relativePath =
        newFile.parentFile?.absolutePath
            ?.substringAfter(recordingFolderPath)
    // The parent must be a subfolder: for a file directly in the recording folder, substringAfter
    // returns "", and the rename is rejected.
    if (relativePath?.isNotEmpty() != true) {
        AsusLog.e(
            TAG,
            "renameMediaTo(): Failed to rename file $this -> $newFile, invalid relative path."
        )
        return null
    }
    // For example, a parent of recordingFolderPath + "/Sub" gives DIRECTORY_RECORDINGS + "/Sub".
    val mediaRelativePath = "${Environment.DIRECTORY_RECORDINGS}${relativePath}"
    val contentResolver = App.appContext.contentResolver
    return try {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.TITLE, newFile.nameWithoutExtension)
            put(MediaStore.MediaColumns.DISPLAY_NAME, newFile.name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, mediaRelativePath)
            put(MediaStore.MediaColumns.MIME_TYPE, newFile.name.mimeType())
            put(MediaStore.MediaColumns.IS_PENDING, if (isPending) 1 else 0)
        }
        // Only when the update changes at least one row is DATA read back, so the returned File is
        // the path MediaStore stored and not newFile itself.
        contentResolver.update(this, contentValues, null, null).takeIf { it > 0 }?.let {
            contentResolver.query(this, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use {
                    if (it.moveToFirst()) {
                        File(it.getString(it.getColumnIndex(MediaStore.MediaColumns.DATA)))
                    } else null
                }
        }
    } catch (ex: Exception) {
        AsusLog.e(TAG, "renameMediaTo(): Failed to rename file $this -> $newFile.", ex)
        null
    }
}

fun File.createID3v2CopyIfNeeded(): File? {
    return null
}
