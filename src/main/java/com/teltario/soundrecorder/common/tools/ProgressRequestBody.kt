/*
 * Wraps a file as an OkHttp request body that streams the file in chunks and reports cumulative
 * bytes sent against the file length to a listener after each chunk is read.
 */
package com.teltario.soundrecorder.common.tools

import com.teltario.soundrecorder.common.utils.AsusLog

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.source

class ProgressRequestBody(
        private val file: File,
        private val contentType: MediaType? = null,
        private val progressListener: (progress: Progress) -> Unit
) : RequestBody() {

    private val fileLength by lazy {
        file.length()
    }

    override fun contentType(): MediaType? {
        return contentType
    }

    override fun contentLength(): Long {
        return fileLength
    }

    override fun writeTo(sink: BufferedSink) {
        // A Buffer sink receives no bytes and triggers no progress callbacks; only other sinks get
        // the file contents.
        if (sink is Buffer) {
            return
        }
        val source = file.source()
        val tempBuffer = Buffer()
        var alreadyReadData: Long = 0
        try {
            while (true) {
                val readData = source.read(tempBuffer, 8192)
                if (readData < 0) {
                    break
                }
                alreadyReadData += readData
                // Progress is reported before the chunk is written, so for a 20000-byte file read
                // in 8192-byte chunks the listener would see 8192, 16384, then 20000.
                progressListener(Progress(alreadyReadData.toInt(), fileLength.toInt()))
                sink.write(tempBuffer, readData)
            }
        } catch (e: Exception) {
            AsusLog.w("ProgressRequestBody", "Failed to write to sink: $e")
            throw e
        } finally {
            // The file source is closed and leftover bytes are dropped on success or failure; a
            // failure is logged and then rethrown to the caller.
            source.close()
            tempBuffer.clear()
        }
    }
}
