/*
 * Backs a two-page ViewPager2 in which position 0 shows the player fragment and position 1 shows
 * the transcript fragment.
 */
package com.teltario.soundrecorder.player_page

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.teltario.soundrecorder.transcription.TranscriptFileFragment

class PlayerPagerAdapter(activity: PlayerActivity): FragmentStateAdapter(activity) {
  override fun getItemCount(): Int = 2
  override fun createFragment(position: Int): Fragment {
    // Any other position throws IllegalStateException, so keep getItemCount in step with these
    // branches when adding pages.
    return when (position) {
      0 -> PlayerMainFragment()

      1 -> TranscriptFileFragment()

      else -> error("Unknown position: $position")
    }
  }
}
