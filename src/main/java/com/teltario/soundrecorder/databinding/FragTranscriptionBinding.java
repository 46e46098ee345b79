/*
 * Exposes the transcription layout's root ConstraintLayout and eighteen required child views as
 * public final fields. Inflating reads the layout and passes the root to bind. bind resolves each
 * child by id in declaration order and constructs the binding only after the last lookup succeeds;
 * the first absent id aborts with an exception naming it. Nothing is cached between calls, so each
 * inflate or bind call yields a fresh set of references.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.ui.ProgressButton;

public final class FragTranscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group applies its visibility to every view it references, so setting
   * visibility on this field changes several views at once.
   */
  @NonNull
  public final Group groupListening;

  @NonNull
  public final Group groupProcessing;

  @NonNull
  public final Group groupProgress;

  @NonNull
  public final Group groupTranscribe;

  /**
   * Held as LottieAnimationView so callers can start or stop its animation without a cast.
   */
  @NonNull
  public final LottieAnimationView ivListening;

  @NonNull
  public final LottieAnimationView ivProcessing;

  @NonNull
  public final ProgressButton pbtnSpeakerId;

  @NonNull
  public final ProgressButton pbtnSummary;

  @NonNull
  public final View pbtnSummaryAnchor;

  @NonNull
  public final ProgressButton pbtnTranscribe;

  @NonNull
  public final View progressBackground;

  /**
   * A Guideline is an invisible positioning line in ConstraintLayout; changing its position moves
   * the views constrained to it.
   */
  @NonNull
  public final Guideline progressGuideline;

  @NonNull
  public final View progressIndicator;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final TextView tvListening;

  @NonNull
  public final TextView tvNoTranscription;

  @NonNull
  public final TextView tvProcessing;

  @NonNull
  public final TextView tvTranscribe;

  /**
   * Private, so bind is the only path that creates instances, and every argument it passes has
   * already been null-checked.
   */
  private FragTranscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group groupListening, @NonNull Group groupProcessing, @NonNull Group groupProgress,
      @NonNull Group groupTranscribe, @NonNull LottieAnimationView ivListening,
      @NonNull LottieAnimationView ivProcessing, @NonNull ProgressButton pbtnSpeakerId,
      @NonNull ProgressButton pbtnSummary, @NonNull View pbtnSummaryAnchor,
      @NonNull ProgressButton pbtnTranscribe, @NonNull View progressBackground,
      @NonNull Guideline progressGuideline, @NonNull View progressIndicator,
      @NonNull RecyclerView rcv, @NonNull TextView tvListening,
      @NonNull TextView tvNoTranscription, @NonNull TextView tvProcessing,
      @NonNull TextView tvTranscribe) {
    this.rootView = rootView;
    this.groupListening = groupListening;
    this.groupProcessing = groupProcessing;
    this.groupProgress = groupProgress;
    this.groupTranscribe = groupTranscribe;
    this.ivListening = ivListening;
    this.ivProcessing = ivProcessing;
    this.pbtnSpeakerId = pbtnSpeakerId;
    this.pbtnSummary = pbtnSummary;
    this.pbtnSummaryAnchor = pbtnSummaryAnchor;
    this.pbtnTranscribe = pbtnTranscribe;
    this.progressBackground = progressBackground;
    this.progressGuideline = progressGuideline;
    this.progressIndicator = progressIndicator;
    this.rcv = rcv;
    this.tvListening = tvListening;
    this.tvNoTranscription = tvNoTranscription;
    this.tvProcessing = tvProcessing;
    this.tvTranscribe = tvTranscribe;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragTranscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root has no container layout params until something adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragTranscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // the parent while returning the root itself; a true attachToParent then needs a non-null
    // parent for addView.
    View root = inflater.inflate(R.layout.frag_transcription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragTranscriptionBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.groupListening;
      // Lookups search rootView's descendants; if a view under this id has another type, the typed
      // assignment throws ClassCastException.
      Group groupListening = ViewBindings.findChildViewById(rootView, id);
      if (groupListening == null) {
        // Breaking the labelled block skips every later lookup and the return, so only the first
        // missing id is ever reported.
        break missingId;
      }

      id = R.id.groupProcessing;
      Group groupProcessing = ViewBindings.findChildViewById(rootView, id);
      if (groupProcessing == null) {
        break missingId;
      }

      id = R.id.groupProgress;
      Group groupProgress = ViewBindings.findChildViewById(rootView, id);
      if (groupProgress == null) {
        break missingId;
      }

      id = R.id.groupTranscribe;
      Group groupTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (groupTranscribe == null) {
        break missingId;
      }

      id = R.id.ivListening;
      LottieAnimationView ivListening = ViewBindings.findChildViewById(rootView, id);
      if (ivListening == null) {
        break missingId;
      }

      id = R.id.ivProcessing;
      LottieAnimationView ivProcessing = ViewBindings.findChildViewById(rootView, id);
      if (ivProcessing == null) {
        break missingId;
      }

      id = R.id.pbtnSpeakerId;
      ProgressButton pbtnSpeakerId = ViewBindings.findChildViewById(rootView, id);
      if (pbtnSpeakerId == null) {
        break missingId;
      }

      id = R.id.pbtnSummary;
      ProgressButton pbtnSummary = ViewBindings.findChildViewById(rootView, id);
      if (pbtnSummary == null) {
        break missingId;
      }

      id = R.id.pbtnSummaryAnchor;
      View pbtnSummaryAnchor = ViewBindings.findChildViewById(rootView, id);
      if (pbtnSummaryAnchor == null) {
        break missingId;
      }

      id = R.id.pbtnTranscribe;
      ProgressButton pbtnTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (pbtnTranscribe == null) {
        break missingId;
      }

      id = R.id.progressBackground;
      View progressBackground = ViewBindings.findChildViewById(rootView, id);
      if (progressBackground == null) {
        break missingId;
      }

      id = R.id.progressGuideline;
      Guideline progressGuideline = ViewBindings.findChildViewById(rootView, id);
      if (progressGuideline == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      View progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // Example: if the first thirteen views exist but rcv does not, id is R.id.rcv when the block
      // exits, and the four text lookups never run.
      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.tvListening;
      TextView tvListening = ViewBindings.findChildViewById(rootView, id);
      if (tvListening == null) {
        break missingId;
      }

      id = R.id.tvNoTranscription;
      TextView tvNoTranscription = ViewBindings.findChildViewById(rootView, id);
      if (tvNoTranscription == null) {
        break missingId;
      }

      id = R.id.tvProcessing;
      TextView tvProcessing = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessing == null) {
        break missingId;
      }

      id = R.id.tvTranscribe;
      TextView tvTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscribe == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root is not a ConstraintLayout, which
      // happens only after all eighteen children were found.
      return new FragTranscriptionBinding((ConstraintLayout) rootView, groupListening,
          groupProcessing, groupProgress, groupTranscribe, ivListening, ivProcessing,
          pbtnSpeakerId, pbtnSummary, pbtnSummaryAnchor, pbtnTranscribe, progressBackground,
          progressGuideline, progressIndicator, rcv, tvListening, tvNoTranscription, tvProcessing,
          tvTranscribe);
    }
    // getResourceName yields a package:type/entry string such as package:id/rcv, which is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
