/*
 * Shows the saved recordings on two swipeable pages, general and call recordings, and handles
 * playing, seeking, renaming, sharing, deleting and sorting them. Each page is a RecyclerView
 * driven by its own RecordingListAdapter, and both adapters are wrapped by one AdapterDelegator
 * that tracks focus, checked rows and the current page. All playback, deletion and list data come
 * from SoundRecorderService. Once bound, its player callback, database listener and LiveData
 * observers feed state back into the adapters on the main thread. setBottomNavigationView must run
 * before onViewCreated, and most actions do nothing until the service connects. A file path handed
 * in through setPlayFile waits in a field and is retried whenever the service connects or new data
 * arrives.
 */
package com.teltario.soundrecorder;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager2.widget.ViewPager2;

import com.teltario.commonres.AsusResTabUtils;
import com.teltario.commonresx.AsusResxUtils;
import com.teltario.soundrecorder.analytic.Fb$Event;
import com.teltario.soundrecorder.analytic.Fb$Label;
import com.teltario.soundrecorder.analytic.FirebaseAnalyticManager;
import com.teltario.soundrecorder.dialog.EditNameDialog;
import com.teltario.soundrecorder.dialog.InfoDialogFragment;
import com.teltario.soundrecorder.file.FileUtilsKt;
import com.teltario.soundrecorder.list.AdapterDelegator;
import com.teltario.soundrecorder.list.RecordFolder;
import com.teltario.soundrecorder.list.RecordingListAdapter;
import com.teltario.soundrecorder.player.PlayerActivity;
import com.teltario.soundrecorder.player.PlayerCallback;
import com.teltario.soundrecorder.player.PlayerState;
import com.teltario.soundrecorder.provider.DbObserver;
import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.record.RecorderState;
import com.teltario.soundrecorder.settings.SettingsActivity;
import com.teltario.soundrecorder.ui.TriStateCheckbox;
import com.teltario.soundrecorder.utils.SortUtil;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.utils.common.ToastHelper;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link RecordingListFragment} manages the recordings list; every set of recordings is shown as one list page.
 * Provides delete, rename, share and play of recordings.
 */
public class RecordingListFragment extends Fragment {
    private static final String TAG = "RecordingListFragment";
    /**
     * Routes every row event from both page adapters into focus, player, dialog and multi-select
     * actions. It keeps its own drag and click-timing state between calls.
     */
    private final RecordingListAdapter.Listener mItemListener = new RecordingListAdapter.Listener() {
        // Records whether playback was running when a seekbar drag began, so onStopTrackingTouch
        // can resume it; it is reset to false after every drag.
        private boolean mStartPlayAfterSeek;
        // elapsedRealtime of the last accepted play click; starting at 0 means a first click is
        // held back only within 600 ms of boot.
        private long mLastClickTime = 0;

        @Override
        public void onItemClick(int position, LocalData data) {
            AsusLog.d(TAG, "onItemClick(): position = [" + position + "]");
            // Passes true when another row is chosen or the player is READY or FINISHED. Tapping
            // the focused row while it is playing or paused passes false, so focus leaves playback
            // alone and only the full player opens.
            focus(data, mAdapter.getFocus() != data
                    || mPlayerState == PlayerState.READY || mPlayerState == PlayerState.FINISHED);
            // The full player gets the row's data under the "local_data" extra; the result
            // registered in onCreate is only logged.
            mFullPlayerLauncher.launch(new Intent(getActivity(), PlayerActivity.class).putExtra("local_data", data));
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_CLICK)
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        // Behaves like onItemClick but reports a separate analytics event.
        @Override
        public void onFullscreenClick(int position, LocalData data) {
            AsusLog.d(TAG, "onFullscreenClick(): position = [" + position + "]");
            focus(data, mAdapter.getFocus() != data
                    || mPlayerState == PlayerState.READY || mPlayerState == PlayerState.FINISHED);
            mFullPlayerLauncher.launch(new Intent(getActivity(), PlayerActivity.class).putExtra("local_data", data));
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_FULLSCREEN)
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        @Override
        public void onPlayClick(int position, LocalData data) {
            AsusLog.d(TAG, "onPlayClick(): position = [" + position + "]");
            // Debounces repeated play taps, for example an accepted click at 1000 ms makes a
            // second at 1400 ms (gap 400 < 600) return without effect.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 600) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Always asks for playback: a new row stops the old one and is prepared, and the
            // focused row resumes if paused or ready or is prepared again if it has finished.
            focus(data, true);
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_PLAY)
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        @Override
        public void onPauseClick(int position, LocalData data) {
            AsusLog.d(TAG, "onPauseClick(): position = [" + position + "]");
            if(mService != null) {
                mService.player().pause();
            }
        }

        @Override
        public void onStartTrackingTouch(int position, LocalData data) {
            if (mService != null) {
                // The playing flag must be read before pause(), otherwise it would always be false
                // here.
                mStartPlayAfterSeek = mService.player().isPlaying();
                mService.player().pause();
            }
        }

        @Override
        public void onStopTrackingTouch(int position, LocalData data, int newPosition) {
            AsusLog.d(TAG, "onStopTrackingTouch(): position = ["
                    + position + "], progress = [" + newPosition + "]");
            if (mService != null) {
                // A drag to exactly the duration, for example 30000 of 30000 ms, stops the player
                // instead of resuming at the end; any other position resumes only if it was
                // playing before the drag.
                mService.player().seekTo(newPosition);
                if(newPosition == mService.player().getDuration()) {
                    mService.player().stop();
                } else if (mStartPlayAfterSeek) {
                    mService.player().start();;
                }
            }
            // Cleared even when the service is unbound, so a stale flag cannot carry over to the
            // next drag.
            mStartPlayAfterSeek = false;
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_SEEKBAR_SEEK)
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        @Override
        public void onProgressChange(int position, LocalData data, int newProgress) {
            // Row-reported progress goes through the same path as the service's rapid progress
            // updates.
            setSeekbarProgress(newProgress);
        }

        @Override
        public void onDeleteClick(int position, LocalData data) {
            AsusLog.d(TAG, "onDeleteClick(): position = [" + position + "]");
            // A non-null item makes the dialog name the file and delete only that item.
            showDeleteDialog(data);
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_DELETE)
                    .putString(Fb$Label.LIST_ITEM_LONGCLICK, "no")
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        @Override
        public void onRenameClick(int position, LocalData data) {
            AsusLog.d(TAG, "onRenameClick(): position = [" + position + "]");
            showRenameDialog(data);
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_RENAME)
                    .putString(Fb$Label.LIST_ITEM_LONGCLICK, "no")
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }

        @Override
        public void onShareClick(int position, LocalData data) {
            AsusLog.d(TAG, "onShareClick(): position = [" + position + "]");
            // A failure to start the chooser is only logged inside showShareDialog and still
            // counts as success, so the toast covers only a refused list.
            if (!showShareDialog(Collections.singletonList(data))) {
                ToastHelper.showToast(mContext,
                        mContext.getResources().getString(R.string.error_share_message), Toast.LENGTH_SHORT);
            }
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_ITEM_SHARE)
                    .putString(Fb$Label.LIST_ITEM_LONGCLICK, "no")
                    .putString(Fb$Label.RECORD_TYPE, data.firebaseRecordType())
                    .send();
        }


        @Override
        public void onCheckChange(int position, LocalData data, boolean isCheck) {
            AsusLog.d(TAG, "onCheckChange(): position = [" + position + "], isCheck = [" + isCheck + "]");
            // Keeps the select-all checkbox and tab buttons in step with the checks; this does
            // nothing outside multi-select mode.
            updateMultiSelectTabAndSelectAll();
        }

        @Override
        public void onCollapseWidgetClick(int position, LocalData data, boolean collapse) {
            AsusLog.d(TAG, "onCollapseWidgetClick(): position = [" + position
                    + "], data = [" + data + "], collapse = [" + collapse + "]");
            // Applies to the adapters as a whole; expanding also scrolls the focused row back into
            // view because its height changes.
            mAdapter.collapseWidget(collapse);
            if (!collapse) {
                scrollToFocus();
            }
        }

        @Override
        public void onLongClick(int position, LocalData data) {
            AsusLog.d(TAG, "onLongClick(): position = [" + position + "], data = [" + data + "]");
            // Makes the page's item touch listener claim the next intercepted event, keeping the
            // rest of the long-press gesture away from the rows.
            mLongClick = true;
            // The row is checked before the mode switch; entering multi-select clears focus but
            // not checks, so this row stays selected.
            mAdapter.updateCheckbox(data, true);
            setMultiSelectMode(true);
            FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_SELECT_MODE)
                    .putString(Fb$Label.LIST_ITEM_LONGCLICK, "yes")
                    .send();
        }

    };
    /**
     * Wraps the general adapter (page 0) and the call adapter (page 1); page indexes elsewhere
     * assume this order.
     */
    private AdapterDelegator mAdapter;
    /**
     * Both tab bars are supplied by setBottomNavigationView and are used without null checks in
     * onViewCreated.
     */
    private BottomNavigationView mFolderTab;
    private BottomNavigationView mMultiSelectTab;
    /**
     * The toolbar delete item; it is null until onCreateOptionsMenu runs, so updateMenu checks it.
     */
    private MenuItem mDeleteMenu;
    private TextView mSelectAllTv;
    private TriStateCheckbox mSelectAllCheckbox;
    private ViewPager2 mViewPager;
    // service
    private SoundRecorderService mService;
    private Context mContext;
    /**
     * Last state reported by the player; it stays UNKNOWN until the service connects, which makes
     * initLoader skip restoring focus.
     */
    private PlayerState mPlayerState = PlayerState.UNKNOWN;
    /**
     * Non-null exactly while the delete progress dialog is on screen, so the observer creates it
     * only once per deletion.
     */
    private ProgressDialog mDeleteProgressDialog;
    /**
     * Path waiting to be played; it is cleared only when playIntentFile finds it in the loaded
     * lists.
     */
    private String mIntentPlayFile = null;
    /**
     * Set by prepare and consumed once by the player callback when the player reaches READY.
     */
    private boolean mStartWhenReady = false;
    /**
     * Changed only by updateMenu; gates updateMultiSelectTabAndSelectAll and back handling.
     */
    private boolean mIsMultiSelectMode = false;
    private ActivityResultLauncher<Intent> mFullPlayerLauncher;
    private ViewGroup mSelectAll;
    private boolean mLongClick = false;
    /**
     * Set once the bind call succeeds, so onDestroy unbinds at most once.
     */
    private boolean mBound = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AsusLog.d(TAG, "onCreate with Bundle: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Result launchers must be registered before the fragment is started, so this happens in
        // onCreate rather than on click.
        mFullPlayerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> AsusLog.d(TAG, "onActivityResult(): result = [" + String.valueOf(result) + "]")
        );
    }

    /**
     * Tries the file at once; if the service or list is not ready yet, the path stays pending for
     * later retries.
     */
    public void setPlayFile(String filename) {
        mIntentPlayFile = filename;
        playIntentFile();
    }

    /**
     * A "folder" extra equal to the call folder name selects page 1 and any other value page 0,
     * without animation. The method does nothing before the pager exists or without the extra.
     */
    public void setCurrentFolder(Intent intent) {
        if (mViewPager == null || !intent.hasExtra("folder")) {
            return;
        }
        boolean isCall = RecordFolder.CALL.folderName.equals(
                intent.getStringExtra("folder"));
        mViewPager.setCurrentItem(isCall ? 1 : 0, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AsusLog.d(TAG, "onCreateView");
        final View contentView = inflater.inflate(R.layout.frag_recording_list,
                container, false);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        AsusLog.d(TAG, "onAttach");
        super.onAttach(context);
        // Kept for service binding, toasts and resources after attach.
        mContext = context;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AsusLog.d(TAG, "onViewCreate");
        mSelectAll = view.findViewById(R.id.selectall);
        mSelectAllCheckbox = view.findViewById(R.id.selectall_cb);
        mSelectAllCheckbox.setCheckChangeListener(mCheckChangeListener);
        mSelectAllTv = view.findViewById(R.id.selectall_tv);
        // Tapping the label acts as a tap on the select-all checkbox.
        mSelectAllTv.setOnClickListener(v -> mSelectAllCheckbox.performClick());
        mViewPager = view.findViewById(R.id.pager);
        RecordingListAdapter recordAdapter = new RecordingListAdapter(getActivity(), mItemListener, RecordFolder.GENERAL);
        RecordingListAdapter callAdapter = new RecordingListAdapter(getActivity(), mItemListener, RecordFolder.CALL);
        mAdapter = new AdapterDelegator(recordAdapter, callAdapter);
        mViewPager.setAdapter(new PageAdapter());
        // The delegator receives every page change as well.
        mViewPager.registerOnPageChangeCallback(mAdapter);
        mFolderTab.setOnItemSelectedListener(item -> {
            // The recordings tab maps to page 0 and any other tab to page 1.
            mViewPager.setCurrentItem(item.getItemId() == R.id.recordings ? 0 : 1);
            return true;
        });
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (getContext() != null) {
                    AsusResTabUtils.setVibrationEffect(getContext());
                }
                // Keeps the tab bar's checked item in step with swipes, and refreshes select-all
                // because it reflects only the newly shown page.
                mFolderTab.getMenu().getItem(position).setChecked(true);
                updateMultiSelectTabAndSelectAll();
            }
        });
        if (getActivity() != null) {
            // Applied after the pager adapter is set, so the intent's folder page exists to
            // select.
            setCurrentFolder(getActivity().getIntent());
        }
        // Every branch returns false, so tapping an action never leaves the item shown as
        // selected.
        mMultiSelectTab.setOnItemSelectedListener(item -> {
            List<LocalData> checkedData = mAdapter.getCheckedDataList();
            int size = checkedData.size();
            String choiceSize;
            // Buckets the checked count for analytics, for example 7 checked gives "<10" and 3
            // gives "<5".
            if (size == 0) {
                choiceSize = "0";
            } else if (size == 1) {
                choiceSize = "1";
            } else if (size == 2) {
                choiceSize = "2";
            } else if (size < 5) {
                choiceSize = "<5";
            } else if (size < 10) {
                choiceSize = "<10";
            } else {
                choiceSize = ">=10";
            }
            int itemId = item.getItemId();
            if (itemId == R.id.menu_delete) {
                // With one checked item the dialog names it; otherwise null makes
                // doDeleteRecording delete the whole checked list.
                showDeleteDialog(checkedData.size() == 1 ? checkedData.get(0) : null);
                FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_TAB_DELETE)
                        .putString(Fb$Label.LIST_MULTI_SELECT_COUNT, choiceSize)
                        .send();
            } else if (itemId == R.id.menu_rename) {
                // Rename and info need exactly one checked item; updateMultiSelectTabAndSelectAll
                // also disables them otherwise.
                if (checkedData.size() != 1) {
                    return false;
                }
                showRenameDialog(checkedData.get(0));
                FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_TAB_RENAME)
                        .putString(Fb$Label.LIST_MULTI_SELECT_COUNT, choiceSize)
                        .send();
            } else if (itemId == R.id.menu_share) {
                if (!showShareDialog(checkedData)) {
                    ToastHelper.showToast(mContext,
                            mContext.getResources().getString(R.string.error_share_message), Toast.LENGTH_SHORT);
                }
                FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_TAB_SHARE)
                        .putString(Fb$Label.LIST_MULTI_SELECT_COUNT, choiceSize)
                        .send();
            } else if (itemId == R.id.menu_info) {
                if (checkedData.size() != 1) {
                    return false;
                }
                InfoDialogFragment.newInstance(checkedData.get(0))
                        .show(getActivity().getSupportFragmentManager(), "InfoDialogFragment");
                FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_TAB_INFO)
                        .putString(Fb$Label.LIST_MULTI_SELECT_COUNT, choiceSize)
                        .send();
            }
            return false;
        });
    }

    // UI Framework Util start

    /**
     * Loads the service's data list into the adapters, then either plays the pending intent file
     * or restores the focus to the file the player currently holds.
     */
    private void initLoader() {
        // Called from onServiceConnected after the listeners are registered, so the list loaded
        // here and later changes are both seen.
        AsusLog.d(TAG, "initLoader");
        if (mService != null) {
            List<LocalData> list = mService.getDbObserver().getList();
            if (list != null) {
                mAdapter.addDataList(list);
            }
            // The pager is made visible only once service data has been loaded.
            mViewPager.setVisibility(View.VISIBLE);
        }
        try {
            AsusLog.d(TAG, "initLoader playerState: " + mPlayerState);
            // A pending intent file takes priority over restoring focus to whatever the player
            // already holds.
            if (playIntentFile()) {
                AsusLog.d(TAG, "initLoader: Start playing intent file.");
            } else if (mPlayerState != PlayerState.UNKNOWN) {
                String curPlayerFile = mService != null ? mService.player().getFilePath() : null;
                AsusLog.d(TAG, "initLoader curPlayerFile: " + curPlayerFile);
                try {
                    // Focus is restored only if the player's file still exists and a row has the
                    // same path; the page switches first, then the row scrolls into view 50 ms
                    // later.
                    if(!TextUtils.isEmpty(curPlayerFile) && new File(curPlayerFile).exists()) {
                        LocalData data = mAdapter.getAllDataList().stream()
                                .filter(d -> d.getPath().equals(curPlayerFile))
                                .findAny().orElse(null);
                        if(data != null) {
                            mAdapter.updateFocus(data);
                            int dataPage = mAdapter.getFocusDataPage();
                            mViewPager.setCurrentItem(dataPage, false);
                            mViewPager.postDelayed(this::scrollToFocus, 50);
                        }
                    }
                } catch (Exception e) {
                    AsusLog.e(TAG, "RecordFile.createRecordFile fail!!", e);
                    // Any failure while restoring leaves nothing focused rather than a half-set
                    // focus.
                    mAdapter.updateFocus(null);
                }
            }
        } catch (Exception e) {
            AsusLog.e(TAG, "initLoader(): Failed.", e);
        }
    }

    private void setSeekbarProgress(int progress) {
        mAdapter.updateProgress(progress);
    }

    /**
     * Cases: a different row stops the player, takes focus, switches page, scrolls, resets
     * progress to 0 and prepares. The same row with playOnReady resumes from PAUSED or READY,
     * prepares again unless already PLAYING, and otherwise does nothing.
     */
    private void focus(LocalData data, boolean playOnReady) {
        AsusLog.d(TAG, "focusAndPlay(): file = [" + data.getPath() + "]");
        if (mAdapter.getFocus() != data) {
            if (mService != null) {
                mService.player().stop();
            }
            mAdapter.updateFocus(data);
            // The page must switch before scrollToFocus, which looks up the row in the current
            // page's list.
            mViewPager.setCurrentItem(mAdapter.getFocusDataPage(), false);
            scrollToFocus();
            mAdapter.updateProgress(0);
            // Blocked while recording; see prepare.
            prepare(data, playOnReady);
        } else if (playOnReady) {
            if (mPlayerState == PlayerState.PAUSED
                    || mPlayerState == PlayerState.READY) {
                if (mService != null) {
                    mService.player().start();
                }
            } else if (mPlayerState != PlayerState.PLAYING) {
                prepare(data, true);
            }
        }
    }

    private void scrollToFocus() {
        scrollTo(mAdapter.getFocus());
    }

    private void scrollTo(LocalData data) {
        // The index is searched only on the current page, so an item on the other page gives -1
        // and nothing scrolls.
        int position = mAdapter.getCurrentAdapter().getDataList().indexOf(data);
        int page = mViewPager.getCurrentItem();
        if(position >= 0 && page >= 0) {
            PageAdapter pageAdapter = (PageAdapter) mViewPager.getAdapter();
            if(pageAdapter != null) {
                // The scroll travels as a change payload, handled by the three-argument
                // onBindViewHolder.
                pageAdapter.scrollTo(page, position);
            }
        }
    }

    /**
     * Null data means the checked items; the message then switches to the multi-item text.
     */
    private void showDeleteDialog(final LocalData data) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.deleterecordingtitle)
                .setMessage(data == null ? getString(R.string.deletemutilmsg)
                        : getString(R.string.delete_msg, data.displayName()))
                .setPositiveButton(R.string.deleteok, (dialog, which) -> {
                    AsusLog.d(TAG, "showDeleteDialog(): click ok, data = " + data);
                    doDeleteRecording(data);
                })
                .setNegativeButton(R.string.deletecancel,
                        (dialog, which) -> AsusLog.d(TAG, "showDeleteDialog(), click cancel."))
                .show();
    }


    /**
     * Returns false only for a missing or empty list; a failure to start the chooser is logged and
     * still returns true.
     */
    private boolean showShareDialog(final List<LocalData> list) {
        if (list == null || list.isEmpty()) {
            AsusLog.w(TAG, "showShareDialog(): empty dataList.");
            return false;
        }
        ArrayList<Uri> imageUris = list.stream()
                .map(d -> FileUtilsKt.getAudioUri(d.file(), mContext))
                .collect(Collectors.toCollection(ArrayList::new));
        if (imageUris.isEmpty()) {
            AsusLog.w(TAG, "showShareDialog(): empty uriList.");
            return false;
        }
        // The first file's MIME type is used for every shared file.
        final String mimeType = FileUtilsKt.mimeType(list.get(0).getPath());

        // One file uses ACTION_SEND with a single stream; two or more use ACTION_SEND_MULTIPLE
        // with the full list.
        Intent intent = imageUris.size() == 1
                ? new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, imageUris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(mimeType)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        try {
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share)));
        } catch (Exception ex) {
            AsusLog.e(TAG, "showShareDialog(): share File fail.", ex);
        }
        return true;
    }

    private void doDeleteRecording(LocalData data) {
        List<LocalData> deleteData;
        // Null data means delete everything checked across the delegator's adapters.
        if (data != null) {
            deleteData = Collections.singletonList(data);
        } else {
            deleteData = mAdapter.getCheckedDataList();
        }
        if (mService == null || deleteData.isEmpty()) {
            return;
        }
        // The player is stopped before deletion only when the focused row is among the deleted
        // items.
        if (deleteData.contains(mAdapter.getFocus())) {
            mService.player().stop();
        }
        mService.deleteData(deleteData);
        // Rows are removed from the adapters at once instead of waiting for the database listener.
        mAdapter.removeList(deleteData);
    }

    /**
     * Builds an indeterminate, non-cancelable dialog that keeps the screen on; the delete progress
     * observer shows and dismisses it.
     */
    private ProgressDialog createDeleteProgressDialog() {
        int resId = AsusResxUtils.getAsusResxThemeStyle(mContext);
        ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), resId));
        dialog.setMessage(getResources().getString(R.string.delete_progress));
        dialog.setIndeterminate(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.setCancelable(false);
        return dialog;
    }

    private void showRenameDialog(final LocalData data) {
        EditNameDialog dialog = new EditNameDialog(requireContext(),
                getString(R.string.renamefile), data.displayName(), (isOk, newName) -> {
            AsusLog.d(TAG, "EditNameDialog.onDone(): isOk = ["
                    + isOk + "], newName = [" + newName + "]");
            // A cancel or an empty name leaves the file unchanged.
            if (isOk && !TextUtils.isEmpty(newName)) {
                doUpdateFileName(data, newName);
            }
        });
        dialog.show();
    }

    // UI Framework Util end

    private void stopNotification() {
        if (getActivity() != null) {
            final NotificationManager nm = getActivity().getSystemService(NotificationManager.class);
            // Cancels the notification posted with id 3, if any.
            nm.cancel(3);
        }
    }

    private void broadcastToCancelPhoneNotification() {
        if (getActivity() != null) {
            // Sends a broadcast with a fixed action and no extras each time the fragment starts.
            Intent it = new Intent("ASUS.SOUNDRECORDER.CALLRECORDING.ENTER");
            getActivity().sendBroadcast(it);
        }
    }

    /**
     * Returns true to consume back: first it leaves multi-select mode, and while a delete is in
     * progress (a non-null progress value) back is blocked.
     */
    public boolean onBackPressed() {
        if (mIsMultiSelectMode) {
            setMultiSelectMode(false);
            return true;
        } else if(mService != null && mService.getDeleteProgress().getValue() != null) {
            return true;
        }
        return false;
    }

    /**
     * Must be called before onViewCreated, which installs listeners on both bars.
     */
    public void setBottomNavigationView(BottomNavigationView folderTab, BottomNavigationView multiSelectTab) {
        mFolderTab = folderTab;
        mMultiSelectTab = multiSelectTab;
    }

    public void onStart() {
        AsusLog.d(TAG, "onStart");
        super.onStart();
        stopNotification();
        broadcastToCancelPhoneNotification();
    }

    /**
     * Binding waits for file permission because the service's data list comes from the files.
     */
    void onFilePermissionGranted() {
        AsusLog.d(TAG, "onFilePermissionGranted()");
        bindService();
    }

    void bindService() {
        // An already connected service is kept, so repeated calls do nothing.
        if (mService != null) {
            return;
        }
        try {
            Intent bindIntent = new Intent(mContext, SoundRecorderService.class);
            // Flags 0 do not create the service, so startService right after brings it up and
            // onServiceConnected then fires.
            mContext.bindService(bindIntent, mRecorderServiceConnection, 0);
            mBound = true;
            mContext.startService(new Intent(mContext, SoundRecorderService.class));
        } catch (Exception e) {
            AsusLog.w(TAG, "bindService fail. " + e);
        }
    }

    /**
     * The select-all box checks or unchecks only the rows of the page currently shown.
     */
    private final TriStateCheckbox.OnCheckChangeListener mCheckChangeListener =
            new TriStateCheckbox.OnCheckChangeListener() {
        @Override
        public void onCheckChanged(TriStateCheckbox.State state) {
            AsusLog.d(TAG, "onCheckChanged(): state = [" + state + "]");
            RecordingListAdapter adapter = mAdapter.getCurrentAdapter();
            if (adapter == null) {
                return;
            }
            adapter.updateCheckboxes(state == TriStateCheckbox.State.CHECKED);
            updateMultiSelectTabAndSelectAll();
        }
    };

    private void showSortDialog() {
        RecordFolder folder = mAdapter.getCurrentAdapter().getRecordFolder();
        List<SortUtil.SortType> availableTypes = SortUtil.getAvailableSortTypes(folder);
        // Labels follow availableTypes order, so a chosen index maps straight back to a sort type.
        String[] items = availableTypes.stream().map(s -> getString(s.stringRes))
                .toArray(String[]::new);
        int position = availableTypes.indexOf(
                SortUtil.getSortTypeByPreference(requireContext(), folder));
        // A one-element array lets the choice listener change the selection. A saved type missing
        // from the list gives -1 and preselects 0, for example, so OK then stores the first type
        // because 0 differs from -1.
        final int[] selection = {Math.max(0, position)};
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_sortby)
                .setNegativeButton(android.R.string.cancel,
                        (d, w) -> AsusLog.d(TAG, "showSortDialog(): click cancel."))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    AsusLog.d(TAG, "showSortDialog(): click ok, selection = " + selection[0]);
                    // Choosing the type already saved neither writes the preference nor resorts.
                    if (position != selection[0]) {
                        SortUtil.setSortTypeByPreference(
                                requireContext(), folder, availableTypes.get(selection[0]));
                        mAdapter.getCurrentAdapter().resort();
                    }
                })
                .setSingleChoiceItems(items, selection[0], (d, w) -> selection[0] = w)
                .show();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar delete item only enters multi-select mode; deletion happens from the
            // multi-select tab.
            case R.id.menu_delete:
                setMultiSelectMode(true);
                FirebaseAnalyticManager.createEvent(Fb$Event.LIST_MULTI_SELECT_MODE)
                        .putString(Fb$Label.LIST_ITEM_LONGCLICK, "no")
                        .send();
                return true;
            case R.id.menu_setting:
                startActivity(new Intent(mContext.getApplicationContext(), SettingsActivity.class));
                return false;
            case R.id.menu_sort:
                showSortDialog();
                return true;
            case android.R.id.home:
                // The home button shows the cancel icon in multi-select, so it follows the same
                // path as back.
                return onBackPressed();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setMultiSelectMode(boolean isMultiSelect) {
        // Entering stops playback and clears focus so no row stays expanded; checks are kept, so a
        // long-pressed row remains selected.
        if (isMultiSelect) {
            mAdapter.updateFocus(null);
            if (mService != null) {
                mService.player().stop();
            }
        } else {
            // Leaving clears the checks, so the next multi-select session starts empty.
            mAdapter.clearCheckedDataList();
        }
        mAdapter.showCheckbox(isMultiSelect);
        updateMenu(isMultiSelect, true);
    }

    private void doUpdateFileName(LocalData data, final String newName) {
        if (mService == null || data == null || TextUtils.isEmpty(newName)
                || data.displayName().equals(newName)) {
            return;
        }
        // A clone with the new display name yields the target path without touching the original
        // item.
        LocalData newData = data.clone();
        newData.setDisplayName(newName);
        AsusLog.d(TAG, "updateFileName(): oldFile = " + data.getPath()
                    + ", newFile = " + newData.getPath());
        // An existing target file shows a toast and reopens the dialog with the old name for
        // another try.
        if (newData.file().exists()) {
            ToastHelper.showToast(mContext, getString(R.string.fileexistedmsg),
                    Toast.LENGTH_LONG);
            showRenameDialog(data);
            return;
        }
        // The rename goes through the database observer; the list itself is refreshed later by the
        // listener's update callback.
        if (!mService.getDbObserver().renameByMediaStore(data.getPath(), newData.getPath())) {
            ToastHelper.showToast(mContext, getString(R.string.rename_fail),
                    Toast.LENGTH_LONG);
        }
        // The row is scrolled to after 100 ms, once the rename has had time to reach the list.
        new Handler(Looper.getMainLooper()).postDelayed(() -> scrollTo(data), 100);
    }

    /**
     * Sole setter of mIsMultiSelectMode; swaps the tab bars, the home icon, the select-all row and
     * the toolbar title, and locks swiping in multi-select.
     */
    private void updateMenu(boolean isMultiSelectMode, boolean withAnim) {
        mIsMultiSelectMode = isMultiSelectMode;
        ActionBar actionBar =  getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) {
            if (isMultiSelectMode) {
                actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_cancel);
            } else {
                actionBar.setHomeAsUpIndicator(null);
            }
        }
        if (mDeleteMenu != null) {
            mDeleteMenu.setVisible(!isMultiSelectMode);
        }
        // For example, entering multi-select hides the folder tab and shows the multi-select tab,
        // and leaving does the reverse.
        View hideTab = isMultiSelectMode ? mFolderTab : mMultiSelectTab;
        View showTab = isMultiSelectMode ? mMultiSelectTab : mFolderTab;
        if (withAnim) {
            TransitionSet transitionSet = new TransitionSet()
                    .addTransition(new Fade())
                    .addTransition(new ChangeBounds())
                    .addTarget(hideTab)
                    .addTarget(showTab)
                    .addTarget(mSelectAll)
                    .addTarget(mViewPager);
            // One delayed transition on the select-all row's parent animates all four views
            // together.
            TransitionManager.beginDelayedTransition((ViewGroup) mSelectAll.getParent(), transitionSet);
        }
        mSelectAll.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
        hideTab.setVisibility(View.GONE);
        showTab.setVisibility(View.VISIBLE);
        if (isMultiSelectMode) {
            if (mSelectAllCheckbox != null) {
                // Starts with nothing shown as selected before the real state is computed.
                mSelectAllCheckbox.setState(TriStateCheckbox.State.NONE, false);
            }
            updateMultiSelectTabAndSelectAll();
        } else {
            CollapsingToolbarLayout collapsingToolbarLayout =
                    getActivity() != null ? getActivity().findViewById(R.id.collapsing_toolbar) : null;
            if (collapsingToolbarLayout != null) {
                collapsingToolbarLayout.setTitle(getString(R.string.recordlist_title));
            }
        }
        // Swiping is disabled while selecting, so the select-all state keeps referring to one
        // page.
        mViewPager.setUserInputEnabled(!isMultiSelectMode);
    }

    @Override
    public void onDestroy() {
        AsusLog.d(TAG, "onDestroy");
        super.onDestroy();
        try {
            // Listeners are removed first so no callback reaches the released adapters.
            if (mService != null) {
                mService.getDbObserver().unregisterListener(mDbListListener);
                mService.player().unregisterCallback(mPlayerCallback);
                // A playing or paused file keeps its player state after the screen closes; any
                // other state is stopped.
                if(mPlayerState != PlayerState.PAUSED && mPlayerState != PlayerState.PLAYING) {
                    mService.player().stop();
                }
            }
            if (mBound) {
                mBound = false;
                mContext.unbindService(mRecorderServiceConnection);
            }
        } catch (Exception e) {
            AsusLog.e(TAG, "unbindService fail!", e);
        }
        AsusLog.d(TAG, "onDestroy - removeCallbacks(rUpdateBar)");
        // Adapters are released after the service callbacks are gone.
        mAdapter.release();
        // The collapse preference defaults to false, which is reported as an expanded panel.
        boolean isCollapse = MySharePreferences.getInstance(mContext).getBooleanValue("CollapseWidget", Boolean.FALSE);
        FirebaseAnalyticManager.createEvent(Fb$Event.LIST_EXPAND_PANEL)
                .putLabel(isCollapse ? "no" : "yes")
                .send();
    }

    /**
     * Runs on the main looper handler given at registration, so it may touch views directly.
     */
    private final PlayerCallback mPlayerCallback = new PlayerCallback() {
        @Override
        public void onPlayerStateChanged(PlayerState newState, String filePath) {
            AsusLog.i(TAG, "onPlayerStateChanged(): state = [" + newState + "], filePath = [" + filePath + "]");
            mPlayerState = newState;
            LocalData focusData = mAdapter.getFocus();
            // Matches the reported file to a row by path; a path in neither list gives null.
            LocalData newData = mAdapter.getAllDataList().stream()
                    .filter(d -> d.getPath().equals(filePath))
                    .findFirst().orElse(null);
            // Focus moves only when a different file becomes READY or PLAYING; the old row's
            // seekbar is reset and its play icon cleared first.
            if (focusData != newData) {
                if (newState == PlayerState.READY || newState == PlayerState.PLAYING) {
                    if (focusData != null) {
                        setSeekbarProgress(-1);
                        mAdapter.updatePlayState(false);
                    }
                    mAdapter.updateFocus(newData);
                }
            }
            mAdapter.updatePlayState(mPlayerState == PlayerState.PLAYING);
            if (newState == PlayerState.PLAYING) {
                if (mService != null) {
                    mAdapter.updateDuration(mService.player().getDuration());
                }
            } else if (newState == PlayerState.READY && mStartWhenReady && mService != null) {
                mStartWhenReady = false;
                mService.player().start();
            } else if (newState == PlayerState.FINISHED && focusData == newData) {
                setSeekbarProgress(-1);
            }
        }
    };

    /**
     * Playback is refused while a recording is running or paused; focus is cleared and a toast
     * explains why.
     */
    private void prepare(LocalData data, boolean playOnReady) {
        if (mService == null) {
            return;
        }
        RecorderState recorderState = mService.getRecorderState();
        if (recorderState == RecorderState.RECORDING || recorderState == RecorderState.PAUSED) {
            mAdapter.updateFocus(null);
            ToastHelper.showToast(mContext, getString(R.string.can_play_message),
                    Toast.LENGTH_SHORT);
        } else {
            mStartWhenReady = playOnReady;
            mService.player().prepare(data.getPath());
        }
    }

    private final ServiceConnection mRecorderServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AsusLog.d(TAG, "onServiceConnected()");
            // From here the fragment shares the bound service's player and database observer until
            // the fragment is destroyed.
            mService = ((SoundRecorderService.MyBinder) service).getService();
            if (mService == null) {
                return;
            }
            // Current state is read first so initLoader and focus decisions use the live player
            // state.
            mPlayerState = mService.player().getState();
            // And, start to monitor db changes for all sets of records.
            Handler h = new Handler(Looper.getMainLooper());
            // Both callbacks run on the main looper so they can update views directly.
            mService.getDbObserver().registerListener(mDbListListener, h);
            mService.player().registerCallback(mPlayerCallback, h);
            // The LiveData observers follow the fragment's lifecycle and stop when it is
            // destroyed.
            mService.player().rapidUpdateProgressMs.observe(RecordingListFragment.this,
                    RecordingListFragment.this::setSeekbarProgress);
            mService.getDeleteProgress().observe(RecordingListFragment.this, progress -> {
                AsusLog.v(TAG, "mDeleteProgress.observe(): progress = [" + progress + "]");
                // A null progress value means no deletion is running: the dialog is dismissed and
                // multi-select mode is left.
                if (progress == null) {
                    if (mDeleteProgressDialog != null) {
                        mDeleteProgressDialog.dismiss();
                        mDeleteProgressDialog = null;
                    }
                    setMultiSelectMode(false);
                } else {
                    if (mDeleteProgressDialog == null) {
                        mDeleteProgressDialog = createDeleteProgressDialog();
                        mDeleteProgressDialog.show();
                    }
                    // Each non-null value refreshes the message with the progress appended in
                    // parentheses.
                    mDeleteProgressDialog.setMessage(mContext.getString(R.string.delete_progress)
                            + " (" + progress + ")");
                }
            });
            initLoader();
            mAdapter.updatePlayState(mService.player().isPlaying());
            // initLoader already tried the pending file; on success it cleared the path, so this
            // call then returns false.
            playIntentFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AsusLog.d(TAG, "onServiceDisconnected");
            // The reference is dropped and the service bound again so the fragment reconnects once
            // it returns.
            mService.player().unregisterCallback(mPlayerCallback);
            mService = null;
            bindService();
        }
    };

    /**
     * Exactly two pages, each hosting one child adapter's RecyclerView plus a no-records label.
     * Each page keeps one data observer in mPageObservers.
     */
    public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
        private final RecyclerView.AdapterDataObserver[] mPageObservers =
                new RecyclerView.AdapterDataObserver[2];

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(mContext)
                    .inflate(R.layout.list_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            RecordingListAdapter adapter = mAdapter.getChildAdapter(position);
            holder.rcv.setLayoutManager(new LinearLayoutManager(mContext,
                    LinearLayoutManager.VERTICAL, false) {
                // Extra layout space lets an expanded row fit in pixels laid out beyond the
                // visible area.
                final int expandLayoutHeight
                        = getResources().getDimensionPixelSize(R.dimen.list_item_expand_height);

                @Override
                protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state,
                                                         @NonNull int[] extraLayoutSpace) {
                    super.calculateExtraLayoutSpace(state, extraLayoutSpace);
                    // Only zero entries are replaced; for example {0, 0} becomes
                    // {expandLayoutHeight, expandLayoutHeight}, while a non-zero value from the
                    // superclass is kept.
                    for (int i = 0; i < 2; i++) {
                        if (extraLayoutSpace[i] == 0) {
                            extraLayoutSpace[i] = expandLayoutHeight;
                        }
                    }
                }
            });
            // The adapter is detached from any earlier RecyclerView before being attached to this
            // holder's view.
            adapter.detachRecyclerView();
            holder.rcv.setAdapter(adapter);
            holder.rcv.setVisibility(adapter.getDataList().isEmpty() ? View.GONE : View.VISIBLE);
            holder.noRecordTv.setVisibility(adapter.getDataList().isEmpty() ? View.VISIBLE : View.GONE);
            // The old observer for this page is removed first, so rebinding never stacks
            // duplicates.
            if (mPageObservers[position] != null) {
                adapter.unregisterAdapterDataObserver(mPageObservers[position]);
            }
            mPageObservers[position] = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateNoRecord();
                }

                @Override
                public void onChanged() {
                    updateNoRecord();
                }

                private void updateNoRecord() {
                    // The page is rebound only when emptiness and the label disagree; for example,
                    // removing the last row while the label is hidden triggers a rebind that shows
                    // it.
                    if (adapter.getDataList().isEmpty() != (holder.noRecordTv.getVisibility() == View.VISIBLE)) {
                        notifyItemChanged(holder.getBindingAdapterPosition());
                    }
                }
            };
            adapter.registerAdapterDataObserver(mPageObservers[position]);

        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position,
                                     @NonNull List<Object> payloads) {
            // An empty payload list means a full bind; otherwise the first payload is the row
            // index sent by scrollTo.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                holder.rcv.scrollToPosition((int) payloads.get(0));
            }
        }

        public void scrollTo(int pageIndex, int dataIndex) {
            // The data index travels as a payload, so only a scroll happens, without rebinding the
            // page.
            notifyItemChanged(pageIndex, dataIndex);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        public class PageHolder extends RecyclerView.ViewHolder {
            final RecyclerView rcv;
            final TextView noRecordTv;
            public PageHolder(@NonNull View itemView) {
                super(itemView);
                rcv = itemView.findViewById(R.id.list_rcv);
                noRecordTv = itemView.findViewById(R.id.no_record);
                rcv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                    private float x;
                    private float y;
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // After a long click the gesture is claimed once, so the press that
                        // started multi-select does not also act on a row.
                        if (mLongClick) {
                            mLongClick = false;
                            return true;
                        }
                        switch (e.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // On touch down the list keeps the pager from stealing the
                                // gesture; a move close to horizontal hands it back below.
                                rv.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Let the pager take over gestures that are close to horizontal.
                                double angle = Math.toDegrees(Math.atan2(e.getY() - y, e.getX() - x));
                                // Angle is folded to its distance from the horizontal axis; for
                                // example a move of dx -10, dy 3 gives about 163.3 degrees, which
                                // becomes 16.7.
                                double distanceFromHorizontal =
                                        Math.min(Math.abs(angle), 180 - Math.abs(angle));
                                // Only moves between 0 and 30 degrees from horizontal release the
                                // pager; an exactly horizontal or a steeper move keeps it blocked.
                                if (distanceFromHorizontal > 0 && distanceFromHorizontal < 30) {
                                    rv.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                break;
                        }
                        // The last touch point is kept for the next move's angle.
                        x = e.getX();
                        y = e.getY();
                        return super.onInterceptTouchEvent(rv, e);
                    }
                });
            }
        }
    };

    /**
     * Keeps the adapters in step with database changes, delivered on the main looper.
     */
    private final DbObserver.Listener mDbListListener = new DbObserver.Listener() {

        @Override
        public void onDataAdded(List<LocalData> dataList) {
            AsusLog.d(TAG, "onDataAdded(): dataList = [" + dataList + "]");
            mAdapter.addDataList(dataList);
            updateMultiSelectTabAndSelectAll();
            // A newly added file may be the pending intent file, so playback is retried here.
            playIntentFile();
        }

        @Override
        public void onDataRemoved(List<LocalData> dataList) {
            AsusLog.d(TAG, "onDataRemoved(): dataList = [" + dataList + "]");
            mAdapter.removeList(dataList);
            updateMultiSelectTabAndSelectAll();
        }

        @Override
        public void onDataUpdated(List<LocalData> dataList) {
            AsusLog.d(TAG, "onDataUpdated(): dataList = [" + dataList + "]");
            mAdapter.updateList(dataList);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mDeleteMenu = menu.findItem(R.id.menu_delete);
        // The menu always comes up in normal mode, without animation.
        updateMenu(false, false);
    }

    /**
     * Returns true only when the pending file is found, focused and started; the path is then
     * cleared. Otherwise it stays pending for the next retry.
     */
    private synchronized boolean playIntentFile() {
        if (mIntentPlayFile == null) {
            // No pending intent file.
            return false;
        } else if (mService == null) {
            AsusLog.d(TAG, "playIntentFile() while service is not bound, skip.");
        } else if (mAdapter != null && !TextUtils.isEmpty(mIntentPlayFile)) {
            AsusLog.d(TAG, "playIntentFile(): Search file [" + mIntentPlayFile + "]");
            LocalData data = mAdapter.getAllDataList().stream()
                    .filter(d -> mIntentPlayFile.equals(d.getPath()))
                    .findAny().orElse(null);
            if (data != null) {
                AsusLog.d(TAG, "playIntentFile(): File found.");
                focus(data, true);
                // Scrolls again after 50 ms, after focus has already moved the page.
                mViewPager.postDelayed(this::scrollToFocus, 50);
                mIntentPlayFile = null;
                return true;
            }
            AsusLog.d(TAG, "playIntentFile(): File not found, skip.");
        }
        return false;
    }

    /**
     * Select-all reflects the current page, while the checked list comes from the delegator as a
     * whole. For example, 3 rows on the page with 2 checked give INTERMEDIATE, and an empty page
     * gives a disabled NONE.
     */
    private void updateMultiSelectTabAndSelectAll() {
        if (!mIsMultiSelectMode) {
            return;
        }
        List<LocalData> allData = mAdapter.getCurrentAdapter() != null
                ? mAdapter.getCurrentAdapter().getDataList()
                : Collections.emptyList();
        List<LocalData> checkedData = mAdapter.getCheckedDataList();
        final boolean enableSelectAll = !allData.isEmpty();
        mSelectAllTv.setEnabled(enableSelectAll);
        mSelectAllTv.setAlpha(enableSelectAll ? 1 : 0.5f);
        mSelectAllCheckbox.setEnabled(enableSelectAll);
        TriStateCheckbox.State state;
        // A HashSet makes containsAll fast for long lists; every page row checked gives CHECKED.
        if(enableSelectAll && new HashSet<>(checkedData).containsAll(allData)) {
            state = TriStateCheckbox.State.CHECKED;
        } else if(enableSelectAll && allData.stream().anyMatch(checkedData::contains)) {
            state = TriStateCheckbox.State.INTERMEDIATE;
        } else {
            state = TriStateCheckbox.State.NONE;
        }
        mSelectAllCheckbox.setState(state, false);
        // Delete and share need at least one checked item, while rename and info need exactly one.
        mMultiSelectTab.getMenu().findItem(R.id.menu_delete).setEnabled(!checkedData.isEmpty());
        mMultiSelectTab.getMenu().findItem(R.id.menu_rename).setEnabled(checkedData.size() == 1);
        mMultiSelectTab.getMenu().findItem(R.id.menu_share).setEnabled(!checkedData.isEmpty());
        mMultiSelectTab.getMenu().findItem(R.id.menu_info).setEnabled(checkedData.size() == 1);

        CollapsingToolbarLayout collapsingToolbarLayout =
                getActivity() != null ? getActivity().findViewById(R.id.collapsing_toolbar) : null;
        if (collapsingToolbarLayout != null) {
            // In multi-select the toolbar title shows the number of checked items.
            collapsingToolbarLayout.setTitle(getString(R.string.list_multi_select_count, checkedData.size()));
        }
    }
}
