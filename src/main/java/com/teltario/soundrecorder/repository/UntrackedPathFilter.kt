/*
 * Keeps only files whose path is not in the given set.
 */
package com.teltario.soundrecorder.repository

import java.io.File

internal class UntrackedPathFilter(private val pathInDb: Set<String>) : (File) -> Boolean {
    override fun invoke(file: File) = file.path !in pathInDb
}
