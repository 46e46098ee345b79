/*
 * Highlights one preference row, found by its key, in a preference list. A caller invokes
 * requestHighlight, which collapses the app bar, scrolls the row into view and then asks for the
 * row to be rebound. On that rebind, onBindViewHolder runs updateBackground, which pulses the
 * highlight color in. It then schedules a fade back to the theme background after 15 seconds.
 * Shared state links these steps: mHighlightPosition selects the row, mHighlightRequested allows
 * only one request per adapter, and mFadeInAnimated limits the pulse to the first highlighted
 * bind.
 */
package com.teltario.soundrecorder.common.search_provider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.utils.AsusLog;
import com.google.android.material.appbar.AppBarLayout;

public class HighlightablePreferenceAdapter extends PreferenceGroupAdapter {
    private static final String TAG = "HighlightablePreferenceAdapter";

    private static final long DELAY_COLLAPSE_DURATION_MILLIS = 300L;
    private static final long DELAY_HIGHLIGHT_DURATION_MILLIS = 600L;

    /**
     * How long the highlight stays before the fade-out starts, in milliseconds.
     */
    private static final long HIGHLIGHT_DURATION = 15000L;

    private static final long HIGHLIGHT_FADE_IN_DURATION = 200L;

    private static final long HIGHLIGHT_FADE_OUT_DURATION = 500L;

    /**
     * Key of the preference to highlight. A null or empty key disables every highlight path.
     */
    private final String mHighlightKey;
    private final int mNormalBackgroundRes;
    private final int mHighlightColor;

    private boolean mHighlightRequested = false;
    /**
     * Set once the pulse has run. Later binds of the same row show the color at once instead of
     * pulsing again.
     */
    private boolean mFadeInAnimated;

    private int mHighlightPosition = RecyclerView.NO_POSITION;

    public HighlightablePreferenceAdapter(PreferenceGroup preferenceGroup, String key) {
        super(preferenceGroup);
        mHighlightKey = key;

        final Context context = preferenceGroup.getContext();

        // Resolve the theme's selectableItemBackground resource used as the normal background
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the drawable resource itself,
        // which removeHighlightBackground later restores.
        context.getTheme()
                .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        mNormalBackgroundRes = outValue.resourceId;
        mHighlightColor = context.getColor(R.color.preference_highlight_color);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        updateBackground(holder, position);
    }

    private void updateBackground(PreferenceViewHolder holder, int position) {
        // All three checks must pass: a stale mHighlightPosition that now points at another
        // preference's row gets the normal background instead.
        if (position == mHighlightPosition && mHighlightKey != null && TextUtils
                .equals(mHighlightKey, getItem(position).getKey())) {
            addHighlightBackground(holder, !mFadeInAnimated);
        } else {
            removeHighlightBackground(holder,false);
        }
    }

    private void addHighlightBackground(PreferenceViewHolder holder, boolean animate) {
        final View itemView = holder.itemView;

        if (!animate) {
            itemView.setBackgroundColor(mHighlightColor);
            AsusLog.d(TAG, "AddHighlight: Not animation requested - setting highlight background");
            requestRemoveHighlightDelayed(holder);
            return;
        }

        mFadeInAnimated = true;

        // Masking with 0x00FFFFFF clears the alpha byte, so the animation runs from a fully
        // transparent copy of the color to the opaque color.
        final ValueAnimator animator =
                ValueAnimator.ofObject(new ArgbEvaluator(), mHighlightColor & 0x00FFFFFF, mHighlightColor);
        animator.setDuration(HIGHLIGHT_FADE_IN_DURATION);
        animator.addUpdateListener(
                updatedAnimator -> itemView.setBackgroundColor((Integer) updatedAnimator.getAnimatedValue()));
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // Four reverse repeats give five 200 ms runs: in, out, in, out, in. That is a one-second
        // pulse that ends on the full color.
        animator.setRepeatCount(4);
        animator.start();
        AsusLog.d(TAG, "AddHighlight: starting fade in animation");

        // Keep the view from being recycled while the highlight is active.
        holder.setIsRecyclable(false);
        requestRemoveHighlightDelayed(holder);
    }

    /**
     * The callback clears the highlight position before fading, so any later bind of this row
     * takes the normal-background branch.
     */
    private void requestRemoveHighlightDelayed(PreferenceViewHolder holder) {
        holder.itemView.postDelayed(() -> {
            mHighlightPosition = RecyclerView.NO_POSITION;
            removeHighlightBackground(holder, true);
        }, HIGHLIGHT_DURATION);
    }

    private void removeHighlightBackground(PreferenceViewHolder holder, boolean animate) {
        final View v = holder.itemView;
        if (!animate) {
            v.setBackgroundResource(mNormalBackgroundRes);
            return;
        }

        final ValueAnimator animator =
                ValueAnimator.ofObject(new ArgbEvaluator(), mHighlightColor, mHighlightColor & 0x00FFFFFF);
        animator.setDuration(HIGHLIGHT_FADE_OUT_DURATION);
        animator.addUpdateListener(updatedAnim -> v.setBackgroundColor((Integer) updatedAnim.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setBackgroundResource(mNormalBackgroundRes);
                // The view becomes recyclable again only after the fade ends, so the animator
                // never paints a row that has been reused for another item.
                holder.setIsRecyclable(true);
            }
        });
        animator.start();

        AsusLog.d(TAG, "Starting fade out animation");
    }

    public void requestHighlight(View root, RecyclerView recyclerView, AppBarLayout appBarLayout) {
        AsusLog.d(TAG, "requestHighlight");
        // Returns early when a highlight was already requested, the list is missing, the key is
        // empty, or the key is not in the adapter.
        if (mHighlightRequested || recyclerView == null || TextUtils.isEmpty(mHighlightKey)) {
            return;
        }

        final int position = getPreferenceAdapterPosition(mHighlightKey);
        if (position < 0) {
            return;
        }
        mHighlightRequested = true;

        // Always collapse the appBarLayout if present.
        if (appBarLayout != null) {
            root.postDelayed(() -> appBarLayout.setExpanded(false, true), DELAY_COLLAPSE_DURATION_MILLIS);
        }

        // Disable item animations while the highlight is shown.
        recyclerView.setItemAnimator(null);

        // Runs at 600 ms, after the 300 ms collapse. The position is resolved again in case the
        // list changed during the delay. The layout manager must be a LinearLayoutManager for this
        // cast.
        root.postDelayed(() -> {
            if (ensureHighlightPosition()) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Middle of the currently visible rows
                    int visibleRows = (layoutManager.findFirstVisibleItemPosition() + layoutManager
                            .findLastVisibleItemPosition()) / 2;
                    int scrollPosition;

                    // Aiming three rows past the target keeps it away from the screen edge. For
                    // example, with rows 10 to 20 visible the middle is 15; a target of 30 scrolls
                    // to 33 and a target of 5 scrolls to 2.
                    if (mHighlightPosition > visibleRows) {
                        // Scroll to a row 3 after for descending
                        scrollPosition = mHighlightPosition + 3;
                    } else {
                        // Scroll to a row 3 before for ascending
                        scrollPosition = mHighlightPosition - 3;
                    }

                    // Making sure that we only scroll to valid positions
                    scrollPosition = Math.max(0, Math.min(scrollPosition, getItemCount() - 1));

                    recyclerView.smoothScrollToPosition(scrollPosition);
                }
            }
        }, DELAY_HIGHLIGHT_DURATION_MILLIS);
        // Rebinding at 900 ms, after the scroll has started, makes onBindViewHolder apply the
        // highlight to the now visible row.
        root.postDelayed(() -> {
            if (ensureHighlightPosition()) {
                notifyItemChanged(mHighlightPosition);
            }
        }, DELAY_HIGHLIGHT_DURATION_MILLIS + DELAY_COLLAPSE_DURATION_MILLIS);
    }

    /**
     * Returns false when the key is empty or no longer in the adapter. Otherwise it stores the
     * current adapter position of the key.
     */
    private boolean ensureHighlightPosition() {
        if (TextUtils.isEmpty(mHighlightKey)) {
            return false;
        }
        final int position = getPreferenceAdapterPosition(mHighlightKey);
        final boolean isValid = position >= 0;
        if (isValid && mHighlightPosition != position) {
            mHighlightPosition = position;
        }
        return isValid;
    }

    /**
     * Rebinding the last highlighted row sends it through updateBackground, which restores the
     * normal background without animation.
     */
    public void removeHighlight(RecyclerView recyclerView) {
        AsusLog.d(TAG, "removeHighlight");
        recyclerView.setItemAnimator(null);
        if (mHighlightPosition >= 0) {
            final int lastPosition = mHighlightPosition;
            mHighlightPosition = RecyclerView.NO_POSITION;
            notifyItemChanged(lastPosition);
        }
    }
}
