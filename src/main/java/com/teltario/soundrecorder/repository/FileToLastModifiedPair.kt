/*
 * Pairs each file with its last-modified time from File.lastModified.
 */
package com.teltario.soundrecorder.repository

import java.io.File

internal object FileToLastModifiedPair : (File) -> Pair<File, Long> {
    override fun invoke(file: File) = file to file.lastModified()
}
