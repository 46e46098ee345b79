/*
 * Binds one recording row layout rooted in a ConstraintLayout and exposes twenty-seven required
 * descendants as final, non-null fields. These are containers, icons, two progress bars, a seek
 * bar with two text views, and plain views such as background, divider and clickReceiver. The
 * inflate overloads build the tree and always finish in bind, which is the single place that
 * resolves views. Lookups run in the order the ids sort alphabetically, so the first absent id in
 * that order is the one named when bind throws. A caller keeps the returned binding and reuses its
 * fields rather than searching the tree again.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.list_page.ui.RippleContainer;

public final class ItemRecordingBinding implements ViewBinding {
  /**
   * Private and typed as ConstraintLayout, matching the cast in bind. getRoot exposes it with that
   * type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so callers get the base View API for background, clickReceiver and
   * divider, whatever concrete class the layout uses for them.
   */
  @NonNull
  public final View background;

  @NonNull
  public final ConstraintLayout card;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final View clickReceiver;

  @NonNull
  public final ConstraintLayout collapsableContainer;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout expandContainer;

  @NonNull
  public final ImageView ivApp;

  @NonNull
  public final ImageView ivCollapse;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivRename;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final ImageView ivTag;

  @NonNull
  public final ImageView ivTranscription;

  @NonNull
  public final ImageView ivTranscriptionTag;

  /**
   * mainContainer is typed as the project's RippleContainer. A view with this id of any other
   * class makes bind throw ClassCastException.
   */
  @NonNull
  public final RippleContainer mainContainer;

  /**
   * Two separate ProgressBar fields exist, bound from progress_bar and progress_bar_transcription.
   * Each refers to its own widget, so changing one does not affect the other.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressBarTranscription;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFilename;

  @NonNull
  public final TextView tvSeekbarDuration;

  @NonNull
  public final TextView tvSeekbarPosition;

  /**
   * The constructor is private and only copies references, so every field is exactly the view bind
   * found and none is null.
   */
  private ItemRecordingBinding(@NonNull ConstraintLayout rootView, @NonNull View background,
      @NonNull ConstraintLayout card, @NonNull CheckBox checkbox, @NonNull View clickReceiver,
      @NonNull ConstraintLayout collapsableContainer, @NonNull View divider,
      @NonNull ConstraintLayout expandContainer, @NonNull ImageView ivApp,
      @NonNull ImageView ivCollapse, @NonNull ImageView ivDelete, @NonNull ImageView ivPlay,
      @NonNull ImageView ivRename, @NonNull ImageView ivShare, @NonNull ImageView ivTag,
      @NonNull ImageView ivTranscription, @NonNull ImageView ivTranscriptionTag,
      @NonNull RippleContainer mainContainer, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressBarTranscription, @NonNull SeekBar seekbar,
      @NonNull TextView tvDate, @NonNull TextView tvDescription, @NonNull TextView tvDuration,
      @NonNull TextView tvFileSize, @NonNull TextView tvFilename,
      @NonNull TextView tvSeekbarDuration, @NonNull TextView tvSeekbarPosition) {
    this.rootView = rootView;
    this.background = background;
    this.card = card;
    this.checkbox = checkbox;
    this.clickReceiver = clickReceiver;
    this.collapsableContainer = collapsableContainer;
    this.divider = divider;
    this.expandContainer = expandContainer;
    this.ivApp = ivApp;
    this.ivCollapse = ivCollapse;
    this.ivDelete = ivDelete;
    this.ivPlay = ivPlay;
    this.ivRename = ivRename;
    this.ivShare = ivShare;
    this.ivTag = ivTag;
    this.ivTranscription = ivTranscription;
    this.ivTranscriptionTag = ivTranscriptionTag;
    this.mainContainer = mainContainer;
    this.progressBar = progressBar;
    this.progressBarTranscription = progressBarTranscription;
    this.seekbar = seekbar;
    this.tvDate = tvDate;
    this.tvDescription = tvDescription;
    this.tvDuration = tvDuration;
    this.tvFileSize = tvFileSize;
    this.tvFilename = tvFilename;
    this.tvSeekbarDuration = tvSeekbarDuration;
    this.tvSeekbarPosition = tvSeekbarPosition;
  }

  /**
   * Returns the same root view that bind received, not a copy. Adding it to a container moves that
   * single tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes a null parent and false, so the row is created without layout params
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept false here even when the caller wants attaching, so that bind always
    // runs on the inflated root before or after the manual addView below.
    View root = inflater.inflate(R.layout.item_recording, parent, false);
    // With attachToParent true, parent must be non-null, or parent.addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordingBinding bind(@NonNull View rootView) {
    // id carries the id of the current lookup out of the labeled block to the error message below.
    int id;
    // Leaving this block normally is impossible because it ends in a return, so the statements
    // after it form the shared failure path for all twenty-seven checks.
    missingId: {
      id = R.id.background;
      // findChildViewById searches among the descendants of rootView and returns null if no view
      // has the id. Its result is cast to the declared type on assignment.
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.card;
      ConstraintLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.click_receiver;
      View clickReceiver = ViewBindings.findChildViewById(rootView, id);
      if (clickReceiver == null) {
        break missingId;
      }

      id = R.id.collapsable_container;
      ConstraintLayout collapsableContainer = ViewBindings.findChildViewById(rootView, id);
      if (collapsableContainer == null) {
        break missingId;
      }

      // R.id.divider is the same resource constant used by the summary item layout. The search is
      // limited to this rootView's descendants, so the two trees do not interfere.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.expand_container;
      ConstraintLayout expandContainer = ViewBindings.findChildViewById(rootView, id);
      if (expandContainer == null) {
        break missingId;
      }

      id = R.id.iv_app;
      ImageView ivApp = ViewBindings.findChildViewById(rootView, id);
      if (ivApp == null) {
        break missingId;
      }

      id = R.id.iv_collapse;
      ImageView ivCollapse = ViewBindings.findChildViewById(rootView, id);
      if (ivCollapse == null) {
        break missingId;
      }

      // R.id.iv_delete is shared with the tag item layout in the same way. Each binding still
      // finds only the view inside its own tree.
      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_play;
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.iv_rename;
      ImageView ivRename = ViewBindings.findChildViewById(rootView, id);
      if (ivRename == null) {
        break missingId;
      }

      id = R.id.iv_share;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.iv_tag;
      ImageView ivTag = ViewBindings.findChildViewById(rootView, id);
      if (ivTag == null) {
        break missingId;
      }

      id = R.id.iv_transcription;
      ImageView ivTranscription = ViewBindings.findChildViewById(rootView, id);
      if (ivTranscription == null) {
        break missingId;
      }

      id = R.id.iv_transcription_tag;
      ImageView ivTranscriptionTag = ViewBindings.findChildViewById(rootView, id);
      if (ivTranscriptionTag == null) {
        break missingId;
      }

      id = R.id.main_container;
      // A view found here that is not a RippleContainer fails the generic cast with
      // ClassCastException instead of reaching the null check.
      RippleContainer mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_bar_transcription;
      ProgressBar progressBarTranscription = ViewBindings.findChildViewById(rootView, id);
      if (progressBarTranscription == null) {
        break missingId;
      }

      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_file_size;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tv_filename;
      TextView tvFilename = ViewBindings.findChildViewById(rootView, id);
      if (tvFilename == null) {
        break missingId;
      }

      id = R.id.tv_seekbar_duration;
      TextView tvSeekbarDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekbarDuration == null) {
        break missingId;
      }

      id = R.id.tv_seekbar_position;
      TextView tvSeekbarPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekbarPosition == null) {
        break missingId;
      }

      // The cast needs the root passed to bind to be a ConstraintLayout. Because the cast comes
      // last, a wrong root type surfaces only after all lookups pass.
      return new ItemRecordingBinding((ConstraintLayout) rootView, background, card, checkbox,
          clickReceiver, collapsableContainer, divider, expandContainer, ivApp, ivCollapse,
          ivDelete, ivPlay, ivRename, ivShare, ivTag, ivTranscription, ivTranscriptionTag,
          mainContainer, progressBar, progressBarTranscription, seekbar, tvDate, tvDescription,
          tvDuration, tvFileSize, tvFilename, tvSeekbarDuration, tvSeekbarPosition);
    }
    // Example: with card present but checkbox missing, execution breaks at the checkbox check. The
    // message then ends in the resource name of R.id.checkbox, in package:id/checkbox form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
