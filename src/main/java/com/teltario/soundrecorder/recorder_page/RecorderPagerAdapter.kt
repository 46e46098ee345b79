/*
 * Backs the recorder's pager with two pages: the tag list at 0 and the transcript stream at 1.
 */
package com.teltario.soundrecorder.recorder_page

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.teltario.soundrecorder.transcription.TranscriptStreamFragment

class RecorderPagerAdapter(activity: RecorderActivity) : FragmentStateAdapter(activity) {

    /**
     * Must match the positions createFragment handles; any other position throws.
     */
    override fun getItemCount() = 2
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> RecorderTagFragment()
            1 -> TranscriptStreamFragment()
            else -> throw IllegalStateException("Unknown position: $position")
        }
    }
}
