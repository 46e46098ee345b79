package com.teltario.soundrecorder.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The host's part: the device's media provider, as far as the recorder uses it. An insert makes the
 * file under the shared storage's root at RELATIVE_PATH/DISPLAY_NAME, openFile opens it, an update moves it
 * to a new RELATIVE_PATH/DISPLAY_NAME, query answers _ID and _DATA (by the id in the uri, or by the
 * path in the selection's argument: a file already on disk gets an id when first asked for), delete
 * removes it. Install it with [install] before the app writes recordings.
 */
class MediaStoreStandIn : ContentProvider() {
    private val files = HashMap<Long, File>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val file = fileOf(values ?: return null) ?: return null
        file.parentFile?.mkdirs()
        file.createNewFile()
        val id = nextId++
        files[id] = file
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = files[idOf(uri)] ?: return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA))
        val id = idOf(uri).takeIf { it in files } ?: args?.firstOrNull()?.let { idOfPath(it) }
        files[id]?.let { cursor.addRow(arrayOf<Any>(id!!, it.absolutePath)) }
        return cursor
    }

    /** The content uri of [file], as the media store answers it. */
    fun uriOf(file: File): Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idOfPath(file.absolutePath))

    private fun idOfPath(path: String): Long =
        files.entries.firstOrNull { it.value.absolutePath == path }?.key ?: nextId++.also { files[it] = File(path) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val id = idOf(uri)
        val old = files[id] ?: return 0
        val target = values?.let { fileOf(it) } ?: return 1
        target.parentFile?.mkdirs()
        if (target != old && !old.renameTo(target)) return 0
        files[id] = target
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val file = files.remove(idOf(uri)) ?: return 0
        file.delete()
        return 1
    }

    private fun idOf(uri: Uri) = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)

    private fun fileOf(values: ContentValues): File? {
        val relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: return null
        val name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        // The shared storage's root, as the app finds its public folders there.
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS).parentFile
        return File(File(root, relative), name)
    }

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
