/*
 * Base preference fragment that highlights the preference whose key arrives in the launching
 * intent's EXTRA_FRAGMENT_ARG_KEY extra. onCreateAdapter builds a HighlightablePreferenceAdapter
 * with that key. onResume then asks the adapter to highlight, using the root view, the list and
 * the activity's app bar, and onStop removes the highlight.
 */
package com.teltario.soundrecorder.common.search_provider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.google.android.material.appbar.AppBarLayout

abstract class HighlightablePreFragment : PreferenceFragmentCompat() {
    private var appBarLayout: AppBarLayout? = null
    private lateinit var preferenceAdapter: HighlightablePreferenceAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Looked up here so it is ready by onResume; it stays null if the host activity has no
        // view with R.id.app_bar_layout.
        appBarLayout = activity?.findViewById(R.id.app_bar_layout)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        highlightPreferenceIfNeeded()
    }

    override fun onStop() {
        super.onStop()
        removeHighlightPreferenceIfNeeded()
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        val intent = activity?.intent ?: return super.onCreateAdapter(preferenceScreen)
        // The key is null when the screen was opened without the extra.
        preferenceAdapter = HighlightablePreferenceAdapter(
            preferenceScreen,
            intent.getStringExtra(EXTRA_FRAGMENT_ARG_KEY)
        )

        return preferenceAdapter
    }

    private fun highlightPreferenceIfNeeded() {
        // Skips the work while the fragment is not attached to an activity.
        if (!isAdded) {
            return
        }
        preferenceAdapter.requestHighlight(view, listView, appBarLayout)
    }

    private fun removeHighlightPreferenceIfNeeded() {
        if (!isAdded) {
            return
        }
        preferenceAdapter.removeHighlight(listView)
    }

    companion object {
        const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
    }
}
