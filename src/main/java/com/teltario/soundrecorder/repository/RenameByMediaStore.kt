package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.getAudioUri
import com.teltario.soundrecorder.common.utils.renameMediaTo
import java.io.File

/**
 * Renames this audio file to [newFile] through its MediaStore entry. A file MediaStore does not
 * know is renamed on disk, unless a file already stands at [newFile].
 *
 * @return true when the file now stands at [newFile]
 */
internal fun File.renameByMediaStore(newFile: File): Boolean {
    val uri = getAudioUri()
    if (uri != null) {
        return uri.renameMediaTo(newFile) != null
    }
    if (newFile.exists()) {
        AsusLog.w("MyDatabaseManager", "renameByMediaStore(): $newFile exists, keep $this.")
        return false
    }
    return renameTo(newFile).also {
        if (!it) AsusLog.w("MyDatabaseManager", "renameByMediaStore(): Failed to rename $this -> $newFile.")
    }
}
