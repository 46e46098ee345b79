/*
 * Runs the action picked from the multi-select menu of the list screen; items with other ids do
 * nothing. Each branch reads the current selection from listViewModel, then either hands the work
 * to playerViewModel as an event (delete, rename) or opens a sheet or dialog itself (share, info).
 * Last, it sends an analytics event. It suspends because selected ids and recordings are read from
 * the repository.
 */
package com.teltario.soundrecorder.list_page

import android.view.MenuItem
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.ui.InfoDialogFragment
import com.teltario.soundrecorder.common.ui.ShareBottomSheet
import com.teltario.soundrecorder.player_page.PlayerViewEvent
import com.teltario.soundrecorder.repository.RecordingRepository

suspend fun ListActivity.handleMenuItem(item: MenuItem) {
    when (item.itemId) {
        R.id.menu_delete -> {
            // The count label records how many ids were selected, not how many were actually
            // deleted.
            val selectedList = listViewModel.getSelectedRecordingIds()
            playerViewModel.sendPlayerViewEvent(PlayerViewEvent.Delete(selectedList))
            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_TAB_DELETE)
                .putString(
                    Fb.Label.LIST_MULTI_SELECT_COUNT,
                    selectedList.size.fbLabel()
                )
                .send()
        }

        R.id.menu_rename -> {
            val selectedIds = listViewModel.getSelectedRecordingIds()
            // Rename and info act on the first selected id only; an empty selection or an id with
            // no recording returns with no action and no analytics event.
            val id = selectedIds.firstOrNull() ?: return
            val recording = RecordingRepository.queryById(id) ?: return
            playerViewModel.sendPlayerViewEvent(
                PlayerViewEvent.Rename(recording)
            )
            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_TAB_RENAME)
                .send()
        }

        R.id.menu_share -> {
            val selectedList = listViewModel.getSelectedRecordingIds()
            // Ids with no recording are dropped from the share, while the analytics count below
            // still uses every selected id.
            val recordings = selectedList.mapNotNull { RecordingRepository.queryById(it) }
            ShareBottomSheet.shareRecordings(
                this,
                recordings,
                "list_multi_select"
            )
            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_TAB_SHARE)
                .putString(
                    Fb.Label.LIST_MULTI_SELECT_COUNT,
                    selectedList.size.fbLabel()
                )
                .send()
        }

        R.id.menu_info -> {
            val id = listViewModel.getSelectedRecordingIds().firstOrNull() ?: return
            val recording = RecordingRepository.queryById(id) ?: return
            InfoDialogFragment.newInstance(recording)
                .show(supportFragmentManager, "InfoDialogFragment")
            FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_TAB_INFO)
                .send()
        }
    }
}
