/*
 * Sort key of !isBegin, so begin markers (false) sort before end markers.
 */
package com.teltario.soundrecorder.common.speaker

internal object TimeMarkerNotBeginSelector : (SpeakerService.Aabb) -> Comparable<*> {

    override fun invoke(it: SpeakerService.Aabb): Comparable<*> = !it.isBegin
}
