package com.teltario.soundrecorder.file

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import com.teltario.soundrecorder.record.Quality
import com.teltario.soundrecorder.utils.common.AsusLog
import java.io.File

/**
 * This function is used to get given audio file's [Uri].
 * Also it only works when the file is scanned by media provider, or it will return null.
 *
 * e.g. getAudioUri("/sdcard/Recordings/Record/abc.aac") =
 * "content://media/external/audio/media/1"
 *
 * @receiver the source file
 * @param context app's context
 * @return Uri
 */
@SuppressLint("Range")
fun File.getAudioUri(context: Context): Uri? {
    try {
        val cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID),
                MediaStore.Audio.Media.DATA + "=? ",
                arrayOf(absolutePath),
                null)
        cursor?.use {
            if (it.moveToFirst()) {
                // Only the first row matching this absolute path is used; duplicate rows for the
                // same path are ignored.
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "$id")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        AsusLog.e("FileUtils", "getAudioUri(): " +
                "Failed to query uri of $this.", e)
    }
    // Null when the cursor is null, no row matches the path, or the query throws.
    return null
}

/**
 * This function is used to get the file path of the given content [Uri].
 *
 * @receiver content uri to query
 * @param context app's context
 * @return the path, or null if it cannot be read
 */
@SuppressLint("Range")
fun Uri.queryFilePath(context: Context): String? {
    try {
        var path: String? = null
        context.contentResolver.query(
                this,
                null,
                null,
                null,
                null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Stays null when the cursor is empty. A failed read, including a missing DATA
                // column, is caught below and also gives null.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
            }
        }
        return path
    } catch (e: Exception) {
        AsusLog.e("FileUtils", "getPathFromAudioUri(): " +
                "Failed to read uri $this.", e)
    }
    return null
}

fun String.mimeType(): String {
    // A name with no dot at all falls back to AAC, the same as an unknown extension.
    val extension = ext() ?: return "audio/aac-adts"
    // Each branch is a boolean test, so the first true one wins. Matching ignores case, so ".AAC"
    // also maps to "audio/aac-adts".
    return when (true) {
        extension.equals(Quality.NORMAL_AAC.ext, ignoreCase = true) ||
                extension.equals(Quality.HIGH_AAC.ext, ignoreCase = true) -> "audio/aac-adts"
        extension.equals(Quality.LOW_AMR.ext, ignoreCase = true) -> "audio/amr"
        else -> "audio/aac-adts"
    }
}

/**
 * This function is used to check whether a file with this name can be created,
 * by creating and deleting a temporary file in the cache folder.
 */
fun String.checkFileNameCanBeCreated(context: Context) : Boolean {
    return try {
        // The probe goes into the cache folder with ".tmp" appended, so recording folders are
        // never touched. Only an exception counts as failure: createNewFile returning false on an
        // existing file still yields true. A name holding "/" points into a subfolder that does
        // not exist, which throws and gives false.
        val cache = File(context.cacheDir.absolutePath, "$this.tmp")
        cache.createNewFile()
        cache.delete()
        true
    } catch (e: Exception) {
        AsusLog.e("FileUtils", "checkFileNameCanBeCreated fail!!", e)
        false
    }
}

/**
 * This function is used to get filename without its extension.
 *
 * Note: The file might not be existed.
 * e.g. "/sdcard/Recordings/Record/abc.aac".filenameNoExt() = "abc"
 *
 * @receiver filename, it should be the last part of a path
 * @return substring between last "/" and last "."
 */
fun String.filenameNoExt(): String {
    // A trailing slash makes begin 0. For example, "a/b/" gives begin 0, not 4.
    val begin = lastIndexOf("/").let {
        if (it >= 0 && it + 1 < this.length) it + 1 else 0
    }
    // Without a dot the whole rest is kept, so "/x/abc".filenameNoExt() = "abc".
    val end = lastIndexOf(".").let {
        if (it >= begin) it else this.length
    }
    return substring(begin, end)
}

/**
 * This function is used to get extension of this file.
 *
 * e.g. "/sdcard/Recordings/Record/abc.aac".ext() = ".aac"
 *
 * @receiver a String represents a filename
 * @return String? if the filename does not contain any "." (dot), it means
 *             the file is not a file, returns null. Otherwise returns
 *             substring starting from last "."
 */
fun String.ext(): String? {
    // The result keeps the dot, which matches the form of Quality ext values such as ".aac".
    val index = lastIndexOf(".")
    return if (index != -1 && index > lastIndexOf("/")) {
        substring(index)
    } else null
}

/**
 * This function is used to get filename.
 *
 * e.g. "/sdcard/Recordings/Record/abc.aac".filename() = "abc.aac"
 *
 * @receiver a String represents a path of any file (not include folder)
 * @return String
 */
fun String.filename(): String {
    val index = lastIndexOf("/")
    // With no slash, or a trailing slash, the receiver is returned unchanged. For example,
    // "abc.aac" stays "abc.aac".
    return if (index >= 0 && index + 1 < this.length) {
        substring(index + 1, this.length)
    } else {
        this@filename
    }
}

/**
 * This function is used to get folder path from file.
 *
 * e.g. "/sdcard/Recordings/Record/abc.aac".folderPath() = "/sdcard/Recordings/Record"
 *
 * @receiver a String represents a path of any file (not include folder)
 * @return String? if the receiver string is not a path of one file, returns null
 */
fun String.folderPath(): String? {
    val index = lastIndexOf("/")
    // "/abc.aac" gives "" here. No slash, or a trailing slash, gives null.
    return if (index >= 0 && index + 1 < this.length) {
        substring(0, index)
    } else {
        null
    }
}

/**
 * This function is used to get given audio file's duration.
 *
 * Note: The function would be slow, since we need a media manager to get the duration.
 *       It's a relatively heavy operation compared to a file operation like check file existence.
 *       You should run this on background thread and use it carefully.
 *
 * @receiver File to check duration
 * @return Int? Duration in millisecond if read successfully, otherwise returns null.
 */
fun File.readAudioDurationMs(): Int? {
    try {
        MediaMetadataRetriever().use {
            it.setDataSource(path)
            // Null if the duration key is absent. A non-numeric value throws
            // NumberFormatException, which is caught below and also ends in null.
            return it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toInt()
        }
    } catch (e: Exception) {
        AsusLog.e("FileUtils", "getAudioDurationMs() fail with " +
                "\"$this\". $e")
    }
    return null
}

/**
 * This is a overloading function of [File.readAudioDurationMs].
 *
 * @see File.readAudioDurationMs
 * @receiver receiver String for path of file to check duration
 * @return Int? Duration in millisecond if read successfully, otherwise returns null.
 */
fun String.readAudioDurationMs(): Int? {
    return File(this).readAudioDurationMs()
}

/**
 * This function is used to make a string acceptable for file name,
 * by trimming it and removing special characters.
 *
 * @receiver original string
 * @param allowUnderline if true, keep underline within string
 * @return acceptable string for file name
 */
fun String.toAcceptableFilename(allowUnderline: Boolean = false): String {
    var temp = trim()
    temp = if (allowUnderline) {
        // Trimming happens first, so spaces inside are kept. The two patterns differ only by "_".
        // For example, " a_b:c " becomes "a_bc" with allowUnderline and "abc" without it.
        temp.replace("""[|=*+^&%${"$"}#@!~'";:,<>`?/}{]""".toRegex(), "")
    } else {
        temp.replace("""[_|=*+^&%${"$"}#@!~'";:,<>`?/}{]""".toRegex(), "")
    }
    return temp
}
