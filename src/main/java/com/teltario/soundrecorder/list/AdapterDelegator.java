/*
 * Fans list operations out to a fixed set of recording list adapters, one per pager page, and
 * tracks which page is showing by listening for page selection. Reads such as all data, checked
 * data or focus concatenate or search the adapters in the order they were passed in, which is also
 * the page order used by getChildAdapter and getFocusDataPage. Most writes go to every adapter.
 * The exceptions are addDataList, which routes each item by folder, and updateFocus, which gives
 * the item only to adapters holding it. After release() the delegator holds no adapters.
 */
package com.teltario.soundrecorder.list;

import androidx.viewpager2.widget.ViewPager2;

import com.teltario.soundrecorder.provider.LocalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AdapterDelegator extends ViewPager2.OnPageChangeCallback {
    private final List<RecordingListAdapter> mAdapters;
    /**
     * Starts at 0, so the first adapter counts as current until the pager reports a selection.
     */
    private int mPageShowing = 0;

    public AdapterDelegator(RecordingListAdapter... adapters) {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // the clear() in release().
        mAdapters = new ArrayList<>(Arrays.asList(adapters));
    }


    @Override
    public void onPageSelected(int position) {
        mPageShowing = position;
    }

    public RecordingListAdapter getChildAdapter(int page) {
        return mAdapters.get(page);
    }


    public RecordingListAdapter getCurrentAdapter() {
        // Out-of-range pages, including any page after release() empties the list, yield null
        // rather than an exception.
        if (mPageShowing >= 0 && mPageShowing < mAdapters.size()) {
            return mAdapters.get(mPageShowing);
        } else {
            return null;
        }
    }

    public int getFocusDataPage() {
        // Returns the first page whose adapter has a focused item, or -1 when none does.
        for (int i = 0; i < mAdapters.size(); i++) {
            if (mAdapters.get(i).getFocus() != null) {
                return i;
            }
        }
        return -1;
    }

    public List<LocalData> getAllDataList() {
        return mAdapters.stream()
            .flatMap(it -> it.getDataList().stream())
            .collect(Collectors.toList());
    }

    public void addDataList(List<LocalData> list) {
        for (RecordingListAdapter adapter : mAdapters) {
            // Each adapter gets only the items whose folder matches its own record folder; an item
            // matching no adapter is dropped.
            adapter.addDataList(list.stream()
                .filter(data -> data.folder() == adapter.getRecordFolder())
                .collect(Collectors.toList())
            );
        }
    }

    public List<LocalData> getCheckedDataList() {
        List<LocalData> list = new ArrayList<>();
        for (RecordingListAdapter adapter : mAdapters) {
            list.addAll(
                adapter.getCheckedDataList()
            );
        }
        return list;
    }

    public void clearCheckedDataList() {
        for (RecordingListAdapter adapter : mAdapters) {
            // Clears each returned checked list directly; no adapter method is called here to
            // redraw the checkboxes.
            adapter.getCheckedDataList().clear();
        }
    }

    public void removeList(List<LocalData> list) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.removeList(list);
        }
    }

    public LocalData getFocus() {
        for (RecordingListAdapter adapter : mAdapters) {
            if (adapter.getFocus() != null) {
                return adapter.getFocus();
            }
        }
        return null;
    }

    public void updateList(List<LocalData> list) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.updateList(list);
        }
    }

    public void updateFocus(LocalData localData) {
        for (RecordingListAdapter adapter : mAdapters) {
            // Adapters not containing the item get null, which clears any focus they held, so
            // focus follows the item across pages.
            if (adapter.getDataList().contains(localData)) {
                adapter.updateFocus(localData);
            } else {
                adapter.updateFocus(null);
            }
        }
    }

    public void updatePlayState(boolean isPlay) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.updatePlayState(isPlay);
        }
    }

    public void updateDuration(int duration) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.updateDuration(duration);
        }
    }

    public void updateProgress(int progress) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.updateProgress(progress);
        }
    }

    public void updateCheckbox(LocalData localData, boolean isChecked) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.updateCheckbox(localData, isChecked);
        }
    }

    public void showCheckbox(boolean isShow) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.showCheckbox(isShow);
        }
    }

    public void collapseWidget(boolean isCollapse) {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.collapseWidget(isCollapse);
        }
    }

    public void release() {
        for (RecordingListAdapter adapter : mAdapters) {
            adapter.release();
        }
        // Emptied after releasing, so later broadcasts do nothing and getChildAdapter throws for
        // any page.
        mAdapters.clear();
    }
}
