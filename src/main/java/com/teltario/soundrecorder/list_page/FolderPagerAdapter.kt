/*
 * Shows one ViewPager2 page per RecordFolder entry, each a ListFragment for the folder that the
 * activity's position.toFolder() extension maps that page index to.
 */
package com.teltario.soundrecorder.list_page

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.teltario.soundrecorder.common.recorder.RecordFolder

class FolderPagerAdapter(
    private val listActivity: ListActivity
) : FragmentStateAdapter(listActivity as FragmentActivity) {
    override fun getItemCount(): Int {
        return RecordFolder.entries.size
    }

    override fun createFragment(position: Int): Fragment {
        return ListFragment.newInstance(with(listActivity) { position.toFolder() })
    }
}
