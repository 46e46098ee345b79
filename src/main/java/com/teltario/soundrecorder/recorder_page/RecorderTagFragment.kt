/*
 * Lists the recording's tags from the activity-scoped RecorderViewModel: each tags emission
 * replaces the adapter's list and scrolls to the first new tag, while delete taps go to the view
 * model and send an analytics event.
 */
package com.teltario.soundrecorder.recorder_page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.ui.TagListAdapter
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.databinding.FragTagListBinding

class RecorderTagFragment : Fragment() {

    companion object {
        private const val TAG = "RecorderTagFragment"
    }

    /**
     * Assigned in onCreateView; reading it earlier throws.
     */
    internal lateinit var binding: FragTagListBinding
    private val viewModel: RecorderViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragTagListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = TagListAdapter()
        binding.rcv.layoutManager = LinearLayoutManager(requireContext())
        binding.rcv.adapter = adapter
        adapter.listener = object : TagListAdapter.Listener {
            override fun onDeleteButtonClicked(millisecond: Long) {
                AsusLog.d(TAG, "TagAdapter.onDeleteButtonClicked(): millisecond = [$millisecond]")
                // Removal goes through the view model; the list changes only when tags emits
                // again.
                viewModel.removeTag(millisecond)
                FirebaseAnalyticManager.createEvent(Fb.Event.RECORDING_TAG_REMOVE).send()
            }
        }

        viewModel.tags.collectLatestOnStarted(this) { newTags ->
            //calculate the first newly added tag
            val newInserted = newTags.firstOrNull { !adapter.tags.contains(it) }
            // Must run after the search above, which compares against the old list.
            adapter.tags = newTags
            newInserted?.let {
                // Only the first new tag is scrolled to, e.g. old [1000, 2000] and new [1000,
                // 1500, 2000] scrolls to index 1; deletions alone find nothing new and leave the
                // scroll as is.
                binding.rcv.scrollToPosition(adapter.tags.indexOf(it))
            }
        }
    }

}
