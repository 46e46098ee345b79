/*
 * Gives typed, non-null access to the player screen's views, so callers need no findViewById.
 * inflate produces the layout's root and passes it to bind. bind looks up the nine children in a
 * fixed order and either returns a binding of final references or throws, naming the first view it
 * could not find.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.teltario.soundrecorder.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Binds activity_player: the toolbar, the tab strip over the pager, and the playback controls
 * (seek bar, time, duration, play button with its spinner, tag button). All views are required
 * and must be found under a ConstraintLayout root.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivTag;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ProgressBar progressbar;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final TabLayout tlTranscription;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvTime;

  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPlay,
      @NonNull ImageView ivTag, @NonNull ViewPager2 pager, @NonNull ProgressBar progressbar,
      @NonNull SeekBar seekbar, @NonNull TabLayout tlTranscription, @NonNull Toolbar toolbar,
      @NonNull TextView tvDuration, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivPlay = ivPlay;
    this.ivTag = ivTag;
    this.pager = pager;
    this.progressbar = progressbar;
    this.seekbar = seekbar;
    this.tlTranscription = tlTranscription;
    this.toolbar = toolbar;
    this.tvDuration = tvDuration;
    this.tvTime = tvTime;
  }

  /**
   * Returns ConstraintLayout, a narrower type than the View that ViewBinding declares, so callers
   * need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then attached below, so the parent's layout params apply and addView
    // runs at most once.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // The block ends only by the return or by a break, and a break skips the constructor and
    // reaches the throw. Example: with iv_play and iv_tag found but pager absent, the exception
    // names the pager id, and progressbar and the views after it are never looked up.
    missingId: {
      id = R.id.iv_play;
      // findChildViewById looks only at the root's descendants, never at the root itself.
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.iv_tag;
      ImageView ivTag = ViewBindings.findChildViewById(rootView, id);
      if (ivTag == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.tl_transcription;
      TabLayout tlTranscription = ViewBindings.findChildViewById(rootView, id);
      if (tlTranscription == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast comes last, so a root of the wrong type fails with ClassCastException only when
      // all nine children exist.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, ivPlay, ivTag, pager,
          progressbar, seekbar, tlTranscription, toolbar, tvDuration, tvTime);
    }
    // getResourceName gives the full package:type/entry name; for example, a missing seek bar
    // yields a message ending in id/seekbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
