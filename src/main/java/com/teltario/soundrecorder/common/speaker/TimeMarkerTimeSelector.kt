package com.teltario.soundrecorder.common.speaker

/**
 * Sort-key selector that returns an Aabb's time as its Comparable.
 */
internal object TimeMarkerTimeSelector : (SpeakerService.Aabb) -> Comparable<*> {

    override fun invoke(it: SpeakerService.Aabb): Comparable<*> = it.time
}
