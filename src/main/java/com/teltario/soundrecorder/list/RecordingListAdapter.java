/*
 * Backs a RecyclerView of recording files with a sorted item list, a list of checked items and at
 * most one focused item, which expands to show playback controls. Callers push state in through
 * the update methods (focus, play state, duration, progress, checkboxes, collapse). The adapter
 * stores that state in fields so later binds show it, and patches rows that are already bound by
 * finding them in a set of bound holders matched by adapter position. Taps, long clicks, checkbox
 * changes and drags on the focused row's seek bar become Listener callbacks carrying the position
 * and the item. Focus and collapse changes animate through delayed transitions on the attached
 * RecyclerView, and row dividers are recomputed around the focus.
 */
package com.teltario.soundrecorder.list;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.ui.ChangeColor;
import com.teltario.soundrecorder.ui.RippleContainer;
import com.teltario.soundrecorder.utils.SortUtil;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.voip.settings.VoipApp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder> {

    /**
     * Items in display order, so an index here is the adapter position. Lookups such as indexOf
     * and contains use LocalData equality, while binding and the play click test focus by
     * identity.
     */
    private final List<LocalData> mDataList = new ArrayList<>();
    /**
     * Checked items in the order they were checked. It is kept in step with mDataList on removal
     * and replacement, and read whenever a row shows its checkbox.
     */
    private final List<LocalData> mCheckedDataList = new ArrayList<>();

    /**
     * Held weakly so the adapter does not keep the activity alive; release clears it.
     */
    private final WeakReference<FragmentActivity> mActivity;
    private Listener mListener;
    private final RecordFolder mRecordFolder;
    private final boolean mShowFileSize;
    private final int mDividerColor;
    private RecyclerView mRcv;
    private boolean mIsShowingCheckbox = false;
    private boolean mIsPlaying = false;
    private int mProgress = 0;
    /**
     * The single expanded item, or null. It is compared by identity with list entries, so
     * updateList moves it to the replacement object.
     */
    private LocalData mFocus = null;

    /**
     * Holders bound since their last recycle. findHolder scans them by binding position, so only
     * bound rows are patched directly and the rest take adapter state on their next bind.
     */
    private final Set<ViewHolder> mBoundHolders = new ArraySet<>();

    private boolean mIsCollapseWidget;

    /**
     * True while the user drags the focused seek bar. setProgress then leaves the thumb alone so
     * playback updates do not fight the finger.
     */
    boolean mIsTrackingTouching = false;
    /**
     * Attached only to the focused row's seek bar, by setFocus.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are forwarded; setProgress calls from playback also fire this
            // callback with fromUser false and must not echo back to the listener.
            if (fromUser) {
                mListener.onProgressChange(getFocusPosition(), getFocus(), progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTrackingTouching = true;
            mListener.onStartTrackingTouch(getFocusPosition(), getFocus());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTrackingTouching = false;
            mListener.onStopTrackingTouch(getFocusPosition(), getFocus(), seekBar.getProgress());
        }
    };

    public RecordingListAdapter(FragmentActivity activity, Listener listener, RecordFolder folder) {
        mActivity = new WeakReference<>(activity);
        mListener = listener;
        mRecordFolder = folder;
        // Collapse state is read from preferences, so a new adapter starts with the last stored
        // choice.
        mIsCollapseWidget = MySharePreferences.getInstance(activity).
                getBooleanValue("CollapseWidget", Boolean.FALSE);
        mDividerColor = activity.getColor(R.color.list_item_separator);
        final float scaleDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        // File size is shown only below a scaled density of 3.0: 2.75 shows it, while 3.0 or more
        // hides it.
        mShowFileSize = scaleDensity < 3.0f;
        AsusLog.d("RecordingListAdapter", "scaleDensity = " + scaleDensity);
    }

    public RecordFolder getRecordFolder() {
        return mRecordFolder;
    }

    public List<LocalData> getDataList() {
        return mDataList;
    }

    /**
     * Items already present by equals are dropped. If nothing new remains, nothing is notified;
     * otherwise the whole list is re-sorted and refreshed.
     */
    public void addDataList(List<LocalData> dataList) {
        List<LocalData> goodData = dataList.stream()
                .filter(data -> !mDataList.contains(data))
                .collect(Collectors.toList());
        if (goodData.isEmpty()) {
            return;
        }
        mDataList.addAll(goodData);
        resort();
    }

    public List<LocalData> getCheckedDataList() {
        return mCheckedDataList;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void resort() {
        // Order comes from the stored sort preference for this adapter's folder, and the whole
        // list is notified because any item may have moved.
        mDataList.sort(SortUtil.sortRecordingFiles(
                SortUtil.getSortTypeByPreference(mActivity.get(), mRecordFolder)));
        notifyDataSetChanged();
    }

    public int getFocusPosition() {
        // Gives -1 with no focus, or when the focused item is no longer in the list.
        return mFocus != null ? mDataList.indexOf(mFocus) : -1;
    }

    public void remove(LocalData data) {
        // The index is taken before removal so notifyItemRemoved gets the old position. An absent
        // item gives -1, the remove below fails, and nothing is notified.
        int position = mDataList.indexOf(data);
        if (mFocus == data) {
            mFocus = null;
        }
        if (mDataList.remove(data)) {
            mCheckedDataList.remove(data);
            notifyItemRemoved(position);

            // The row above the removed one may now be last or sit just above the focus, so its
            // divider is recomputed with a color transition. Removing position 0 looks up -1,
            // which finds no holder.
            final ViewHolder holder = findHolder(position - 1);
            if (holder != null) {
                TransitionManager.beginDelayedTransition(mRcv, new ChangeColor());
                holder.updateDividerByFocus();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeList(List<LocalData> targets) {
        // Fewer than 10 targets go through remove one at a time for per-item animations; larger
        // batches are removed in bulk with one full refresh.
        if (targets.size() < 10) {
            targets.forEach(t -> remove(t));
            return;
        }
        if (targets.contains(mFocus)) {
            mFocus = null;
        }
        if (targets.size() < 100) {
            mDataList.removeAll(targets);
        } else {
            // For 100 or more targets a hash set avoids repeated list scans, but it loses the
            // order, so the list is sorted again below.
            Set<LocalData> set = new HashSet<>(mDataList);
            set.removeAll(new HashSet<>(targets));

            mDataList.clear();
            mDataList.addAll(set);
            mDataList.sort(SortUtil.sortRecordingFiles(
                    SortUtil.getSortTypeByPreference(mActivity.get(), mRecordFolder)));
        }
        mCheckedDataList.removeAll(targets);
        notifyDataSetChanged();
    }

    public LocalData getFocus() {
        return mFocus;
    }

    public void updateList(List<LocalData> targets) {
        for (LocalData data : targets) {
            // Matched by equals; targets not already in the list are skipped, not added.
            int position = mDataList.indexOf(data);
            if (position < 0) {
                continue;
            }

            // set returns the replaced object. If that was the focus, focus moves to the new
            // object so identity checks keep matching.
            LocalData old = mDataList.set(position, data);
            if (old == mFocus) {
                mFocus = data;
            }
            notifyItemChanged(position);

            // The checked list gets the same replacement so it holds the current objects.
            position = mCheckedDataList.indexOf(data);
            if (position >= 0) {
                mCheckedDataList.set(position, data);
            }
        }
        // Changed fields can change the sort order, so the list is sorted again and fully
        // refreshed.
        resort();
    }

    public void updateFocus(LocalData target) {
        if (target == mFocus) {
            return;
        }

        // The old holder is looked up before mFocus changes, because findHolder resolves through
        // the focused item's current index.
        final ViewHolder oldHolder = findHolder(mFocus);
        // A target that is not in the list clears the focus instead of focusing an unknown item.
        if (target == null || !mDataList.contains(target)) {
            target = null;
        }
        mFocus = target;

        final ViewHolder newHolder = findHolder(mFocus);
        // Neither row is bound, so the stored focus is applied on the next bind.
        if (oldHolder == null && newHolder == null) {
            return;
        }
        // beginDelayedTransition must run before the view changes below, so it captures the start
        // state and animates to the new one.
        if (mRcv != null) {
            TransitionSet set = new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER);
            if (oldHolder != null) {
                set.addTransition(oldHolder.createFocusTransition(false));
            }
            if (newHolder != null) {
                set.addTransition(newHolder.createFocusTransition(true));
            }
            TransitionManager.beginDelayedTransition(mRcv, set);
        }
        if (oldHolder != null) {
            // The row that loses focus also drops its pause icon.
            oldHolder.setPlay(false);
            oldHolder.setFocus(false);
        }
        if (newHolder != null) {
            newHolder.setFocus(true);
        }
    }

    public void updatePlayState(boolean isPlaying) {
        mIsPlaying = isPlaying;
        // mIsPlaying is also read on bind and by the play click to choose between pause and play.
        refresh(mFocus, holder -> holder.setPlay(isPlaying));
    }

    public void updateDuration(int duration) {
        refresh(mFocus, holder -> holder.setDuration(duration));
    }

    public void updateProgress(int progress) {
        // Progress is ignored with no focus. It is stored so rebinding the focused row restores
        // its seek position.
        if (mFocus != null) {
            mProgress = progress;
            refresh(mFocus, holder -> holder.setProgress(progress));
        }
    }

    public void updateCheckbox(LocalData target, boolean isCheck) {
        // Unknown items are ignored, so the checked list holds only listed items.
        if (!mDataList.contains(target)) {
            return;
        }

        updateCheckList(target, isCheck);
        refresh(target, holder -> holder.setCheck(isCheck));
    }

    /**
     * Rebuilds the checked list as all items in list order, or as empty. Bound rows are updated
     * through setCheck, which does not fire the checkbox listener.
     */
    public void updateCheckboxes(boolean isCheck) {
        mCheckedDataList.clear();
        if (isCheck) {
            mCheckedDataList.addAll(mDataList);
        }
        refreshAll(holder -> holder.setCheck(isCheck));
    }

    public void showCheckbox(boolean isShowCheckbox) {
        mIsShowingCheckbox = isShowCheckbox;
        // Entering or leaving selection mode clears focus first, which collapses any expanded row.
        updateFocus(null);
        refreshAll(holder -> holder.setShowCheckbox(isShowCheckbox));
    }

    public void collapseWidget(boolean flag) {
        MySharePreferences.getInstance(mActivity.get()).setValue("CollapseWidget",
                Boolean.valueOf(flag));
        mIsCollapseWidget = flag;
        // Only the focused row shows the collapsable widget, so only it is animated; other rows
        // take the value on bind or in setFocus.
        if (mFocus != null) {
            refresh(mFocus, holder -> holder.setCollapseWidget(flag, true));
        }
    }

    /**
     * Drops data and references without notifying, so an attached view is not told the list is
     * empty.
     */
    public void release() {
        mDataList.clear();
        mActivity.clear();
        mRcv = null;
        mFocus = null;
        mListener = null;
    }

    private void refresh(LocalData target, RefreshAction action) {
        // Does nothing when the target is not in the list or its row is not bound.
        final ViewHolder holder = findHolder(target);
        if (holder != null) {
            action.invoke(holder);
        }
    }

    private ViewHolder findHolder(LocalData target) {
        int position = mDataList.indexOf(target);
        return findHolder(position);
    }

    private ViewHolder findHolder(int position) {
        // A negative position returns null at once; otherwise this is a linear scan for the first
        // bound holder at that position.
        return position >= 0
                ? mBoundHolders.stream()
                .filter(holder -> holder.getBindingAdapterPosition() == position)
                .findFirst()
                .orElse(null)
                : null;
    }

    private void refreshAll(RefreshAction action) {
        mBoundHolders.stream()
                .filter(holder -> holder.getBindingAdapterPosition() >= 0)
                .forEach(action::invoke);
    }

    private void updateCheckList(LocalData target, boolean isCheck) {
        // Removing first keeps a single entry per item; checking an item again moves it to the
        // end.
        mCheckedDataList.remove(target);
        if (isCheck) {
            mCheckedDataList.add(target);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity.get())
                .inflate(R.layout.recording_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A set, so rebinding the same holder adds no duplicate.
        mBoundHolders.add(holder);

        final LocalData data = mDataList.get(position);
        final File file = data.file();
        holder.filename.setText(data.displayName());
        holder.date.setText(AsusCommon.formatDateString(mActivity.get(), file.lastModified(), true));
        holder.size.setVisibility(mShowFileSize ? View.VISIBLE : View.GONE);
        if (mShowFileSize) {
            holder.size.setText(AsusCommon.calcFileSize(file.length()));
        }
        holder.setDuration(data.getDuration());
        holder.setTag(!TextUtils.isEmpty(data.getTag()));
        holder.updateDescription(data);
        holder.updateAppIcon(data);

        // Identity comparison, matching how updateList keeps mFocus current.
        final boolean isFocused = data == mFocus;
        holder.setFocus(isFocused);
        holder.setPlay(isFocused && mIsPlaying);
        // Unfocused rows reset to 0 so a recycled view does not show another item's progress.
        holder.setProgress(isFocused ? mProgress : 0);
        holder.setShowCheckbox(mIsShowingCheckbox);
        holder.setCollapseWidget(mIsCollapseWidget, false);
        // Dividers depend on the focus and the list size, so they are recomputed on every bind.
        holder.updateDividerByFocus();
    }

    public void detachRecyclerView() {
        if (mRcv != null) {
            // Clearing the adapter makes RecyclerView call onDetachedFromRecyclerView, which also
            // drops the bound holders.
            mRcv.setAdapter(null);
            mRcv = null;
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // A recycled holder may be rebound at another position; dropping it stops findHolder from
        // matching a stale row.
        mBoundHolders.remove(holder);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRcv = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRcv = null;
        // Holders belong to the detached view and must not be patched afterwards.
        mBoundHolders.clear();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private interface RefreshAction {
        void invoke(ViewHolder holder);
    }

    /**
     * One row. As an inner class it reads the adapter's list, focus and flags directly, and every
     * click handler resolves its item from the current binding position.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        public final View card;
        public final RippleContainer upper;
        public final ConstraintLayout expand;
        public final View bg;
        public final View divider;
        public final View clicker;
        public final CheckBox checkbox;
        public final ImageView play;
        public final TextView filename;
        public final TextView date;
        public final TextView duration;
        public final TextView size;
        public final TextView description;
        public final ImageView tag;
        public final ImageView app;
        public final TextView duration2;
        public final TextView time;
        public final SeekBar seekbar;
        public final ImageView delete;
        public final ImageView rename;
        public final ImageView share;
        public final ImageView fullscreen;
        public final ImageView collapseArrow;
        public final View collapsableWidget;

        /**
         * Installed only outside selection mode, by setShowCheckbox. It always consumes the long
         * click.
         */
        private final View.OnLongClickListener longClickListener = v -> {
            int position = getBindingAdapterPosition();
            if (position < 0) {
                return true;
            }
            mListener.onLongClick(position, mDataList.get(position));
            return true;
        };

        /**
         * Runs on user taps and on the clicker's toggles in selection mode; setCheck detaches it
         * so programmatic changes skip it.
         */
        private final CompoundButton.OnCheckedChangeListener checkboxListener =
                (checkbox, isChecked) -> {
                    int position = getBindingAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    updateCheckList(mDataList.get(position), isChecked);
                    mListener.onCheckChange(position, mDataList.get(position), isChecked);
                };

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            upper = itemView.findViewById(R.id.upper_part);
            expand = itemView.findViewById(R.id.expand_container);
            bg = itemView.findViewById(R.id.bg);
            divider = itemView.findViewById(R.id.divider);
            clicker = itemView.findViewById(R.id.clicker);
            checkbox = itemView.findViewById(R.id.item_checkbox);
            play = itemView.findViewById(R.id.item_play);
            filename = itemView.findViewById(R.id.item_filename);
            date = itemView.findViewById(R.id.item_date);
            duration = itemView.findViewById(R.id.item_duration);
            size = itemView.findViewById(R.id.item_size);
            description = itemView.findViewById(R.id.item_description);
            tag = itemView.findViewById(R.id.item_tag);
            app = itemView.findViewById(R.id.item_voip_app);
            duration2 = itemView.findViewById(R.id.item_duration2);
            time = itemView.findViewById(R.id.item_time);
            seekbar = itemView.findViewById(R.id.item_seekbar);
            delete = itemView.findViewById(R.id.item_delete);
            rename = itemView.findViewById(R.id.item_rename);
            share = itemView.findViewById(R.id.item_share);
            fullscreen = itemView.findViewById(R.id.item_fullscreen);
            collapseArrow = itemView.findViewById(R.id.collapse_arrow);
            collapsableWidget = itemView.findViewById(R.id.collapsable_widget);

            clicker.setOnClickListener(view -> {
                // In selection mode a row tap toggles the checkbox, which runs checkboxListener,
                // instead of sending an item click.
                if (mIsShowingCheckbox) {
                    checkbox.setChecked(!checkbox.isChecked());
                    return;
                }

                int position = getBindingAdapterPosition();
                // A negative position means the holder is being removed or awaiting layout, so the
                // click is dropped.
                if (position < 0) {
                    return;
                }
                mListener.onItemClick(position, mDataList.get(position));
            });
            play.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                final LocalData data = mDataList.get(position);
                // Only the focused item while playing asks for pause; a tap on any other row asks
                // to play.
                if (mFocus == data && mIsPlaying) {
                    mListener.onPauseClick(position, data);
                } else {
                    mListener.onPlayClick(position, data);
                }
            });
            collapseArrow.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                // isShown is true when the widget and its ancestors are visible, so the flag
                // reports whether the widget was showing at click time.
                mListener.onCollapseWidgetClick(position, mDataList.get(position), collapsableWidget.isShown());
            });
            delete.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                final LocalData data = mDataList.get(position);
                mListener.onDeleteClick(position, data);
            });
            rename.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                final LocalData data = mDataList.get(position);
                mListener.onRenameClick(position, data);
            });
            share.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                final LocalData data = mDataList.get(position);
                mListener.onShareClick(position, data);
            });
            fullscreen.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position < 0) {
                    return;
                }
                final LocalData data = mDataList.get(position);
                mListener.onFullscreenClick(position, data);
            });

            checkbox.setOnCheckedChangeListener(checkboxListener);
        }

        Transition createFocusTransition(boolean ofOldFocus) {
            // Returns null with no RecyclerView attached; updateFocus calls it only when one is
            // attached.
            if (mRcv == null) {
                return null;
            }

            // The row above is targeted as well, because its divider changes with this row's
            // focus.
            ViewHolder holder = findHolder(getBindingAdapterPosition() - 1);
            TransitionSet set = new AutoTransition()
                    .addTransition(new ChangeColor())
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .setStartDelay(100)
                    .setDuration(400)
                    .addTarget(divider)
                    .addTarget(card)
                    .addTarget(expand);
            // bg is added only when the argument is false, which is what updateFocus passes for
            // the previously focused row.
            if (!ofOldFocus) {
                set.addTarget(bg);
            }
            if (holder != null) {
                set.addTarget(holder.divider);
            }
            // All visible rows are targeted, since expanding or collapsing a row shifts the rows
            // below it.
            for (int i = 0; i < mRcv.getChildCount(); ++i) {
                set.addTarget(mRcv.getChildAt(i));
            }
            return set;
        }

        void setFocus(boolean isFocused) {
            // Reapplies the stored collapse state without animation as the row expands or
            // collapses.
            setCollapseWidget(mIsCollapseWidget, false);
            filename.setSelected(isFocused);
            // Marquee scrolling needs both the selected state and MARQUEE ellipsizing; unfocused
            // rows truncate with an ellipsis.
            filename.setEllipsize(isFocused ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            description.setSelected(isFocused);
            description.setEllipsize(isFocused ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            upper.setRippleEnable(!isFocused);
            // Only the focused row's seek bar reports changes; the others have no listener.
            seekbar.setOnSeekBarChangeListener(isFocused ? mSeekBarChangeListener : null);

            // The row above's divider depends on this row's focus, so it is refreshed along with
            // this row.
            ViewHolder holder = findHolder(getBindingAdapterPosition() - 1);
            if (holder != null) {
                holder.updateDividerByFocus();
            }
            updateDividerByFocus();

            expand.setVisibility(isFocused ? View.VISIBLE : View.GONE);
            play.setImageTintList(isFocused
                    ? ColorStateList.valueOf(mActivity.get().getColor(R.color.colorPrimary))
                    : null);
            bg.setVisibility(isFocused ? View.VISIBLE : View.GONE);
        }

        void setPlay(boolean isPlaying) {
            final int resId = isPlaying ? R.drawable.ic_icon_pause : R.drawable.ic_icon_play;
            play.setImageResource(resId);
            play.setTag(resId);
        }

        void setProgress(int progress) {
            if (progress < 0) {
                // Negative progress means the end: with a max of 60000, -1 becomes 60000 and the
                // time text shows the full length.
                progress = seekbar.getMax();
            }
            if (!mIsTrackingTouching) {
                seekbar.setProgress(progress);
            }
            // The time text keeps updating during a drag, even though the thumb is left in place.
            time.setText(Utils.formatDuration(progress));
        }

        void setDuration(int duration) {
            // The max is set first, so later progress values are clamped by SeekBar against the
            // new duration.
            seekbar.setMax(duration);
            String s = Utils.formatDuration(duration);
            this.duration.setText(s);
            duration2.setText(s);
        }

        void setTag(boolean hasTag) {
            // INVISIBLE keeps the icon's layout space.
            tag.setVisibility(hasTag ? View.VISIBLE : View.INVISIBLE);
        }

        void updateDescription(LocalData data) {
            // Uses the adapter's folder, so every row in the general folder hides its description.
            if (mRecordFolder == RecordFolder.GENERAL) {
                description.setVisibility(View.GONE);
            } else {
                final String name = data.callerName();
                final String phoneNumber = data.phoneNumber();
                String show = null;
                // Caller name wins over phone number. With neither, the view goes INVISIBLE and
                // keeps its space.
                if (!TextUtils.isEmpty(name)) {
                    show = name;
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    show = phoneNumber;
                }
                description.setVisibility(show != null ? View.VISIBLE : View.INVISIBLE);
                if (show != null) {
                    description.setText(show);
                }
            }
        }

        void updateAppIcon(LocalData data) {
            // Uses the item's own folder rather than the adapter's.
            if (data.folder() == RecordFolder.GENERAL) {
                app.setVisibility(View.GONE);
            } else {
                app.setVisibility(View.VISIBLE);
                VoipApp voipApp = data.voipApp();

                // Falls back to the phone call icon when the item has no app.
                app.setImageResource(
                        voipApp != null
                                ? voipApp.getResId()
                                : R.drawable.voip_ic_phonecall);
            }
        }

        void setCheck(boolean isCheck) {
            // The listener is detached so a programmatic change does not edit the checked list or
            // call the Listener.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(isCheck);
            checkbox.setOnCheckedChangeListener(checkboxListener);
        }

        void setShowCheckbox(boolean isShowCheckbox) {
            if (isShowCheckbox) {
                int position = getBindingAdapterPosition();
                // The state is restored from mCheckedDataList because a recycled view may still
                // hold the previous item's check; an out-of-range position shows unchecked.
                setCheck(position >= 0 && position < mDataList.size()
                        && mCheckedDataList.contains(mDataList.get(position)));
                // Skips the check animation on rebinding.
                checkbox.jumpDrawablesToCurrentState();
            }
            clicker.setOnLongClickListener(isShowCheckbox ? null : longClickListener);
            checkbox.setVisibility(isShowCheckbox ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the play button's space so the row layout does not shift.
            play.setVisibility(isShowCheckbox ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * flag true collapses: the arrow turns 180 degrees and the widget is hidden.
         * needTransition is true only when called from collapseWidget.
         */
        void setCollapseWidget(boolean flag, boolean needTransition) {
            if (needTransition && mRcv != null) {
                Transition transition = new AutoTransition()
                        .setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .setDuration(250)
                        .addTarget(card)
                        .addTarget(bg)
                        .addTarget(expand)
                        .addTarget(collapseArrow)
                        .addTarget(collapsableWidget);
                for (int i = 0; i < mRcv.getChildCount(); ++i) {
                    transition.addTarget(mRcv.getChildAt(i));
                }
                TransitionManager.beginDelayedTransition(mRcv, transition);
            }
            collapseArrow.setRotation(flag ? 180.0f : 0.0f);
            collapsableWidget.setVisibility(flag ? View.GONE : View.VISIBLE);
        }

        // The divider is made transparent on the focused item, the one above it and the last item.
        void updateDividerByFocus() {
            int position = getBindingAdapterPosition();
            int focusPos = getFocusPosition();

            // With no focus, focusPos is -1, so the first two tests match only an unbound holder
            // at position -1.
            boolean isUndivided = position == focusPos
                    || position == focusPos - 1
                    || position >= mDataList.size() - 1;
            // The mask keeps the RGB and clears the alpha byte: 0xFF336699 becomes 0x00336699,
            // which is fully transparent.
            divider.setBackgroundColor(isUndivided ? mDividerColor & 0x00FFFFFF : mDividerColor);
        }
    }

    /**
     * Every method defaults to a no-op, so a caller overrides only the events it handles. Each
     * receives the adapter position and the item at the moment of the event.
     */
    public interface Listener {
        default void onItemClick(int position, LocalData target) {
        }

        default void onCheckChange(int position, LocalData target, boolean isCheck) {
        }

        default void onPlayClick(int position, LocalData target) {
        }

        default void onPauseClick(int position, LocalData target) {
        }

        /**
         * flag is the collapsable widget's visibility at click time.
         */
        default void onCollapseWidgetClick(int position, LocalData target, boolean flag) {
        }

        default void onLongClick(int position, LocalData target) {
        }

        default void onDeleteClick(int position, LocalData target) {
        }

        default void onRenameClick(int position, LocalData target) {
        }

        default void onShareClick(int position, LocalData target) {
        }

        default void onFullscreenClick(int position, LocalData target) {
        }

        /**
         * Called only for user drags on the focused row's seek bar.
         */
        default void onProgressChange(int position, LocalData target, int progress) {
        }

        default void onStartTrackingTouch(int position, LocalData target) {
        }

        default void onStopTrackingTouch(int position, LocalData target, int progress) {
        }
    }
}
