/*
 * Predicate that is true when the recording equals an entry of the given list.
 */
package com.teltario.soundrecorder.repository

internal class ChunkMembershipFilter(private val chunk: List<Recording>) : (Recording) -> Boolean {
    override fun invoke(recording: Recording) = recording in chunk
}
