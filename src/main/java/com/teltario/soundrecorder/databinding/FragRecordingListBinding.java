/*
 * Binds the recording-list layout's root ConstraintLayout and four required child views to typed
 * fields, so callers need no lookups of their own. Both inflate overloads create the layout and
 * pass its root to bind. bind finds the children in a fixed order and builds the object only when
 * all four exist; otherwise it throws, naming the first absent id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FragRecordingListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View blockerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rcvList;

  @NonNull
  public final TextView tvNoRecord;

  /**
   * Private, so bind is the only way to create an instance, and it passes only views it has
   * already null-checked.
   */
  private FragRecordingListBinding(@NonNull ConstraintLayout rootView, @NonNull View blockerView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rcvList, @NonNull TextView tvNoRecord
      ) {
    this.rootView = rootView;
    this.blockerView = blockerView;
    this.progressBar = progressBar;
    this.rcvList = rcvList;
    this.tvNoRecord = tvNoRecord;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragRecordingListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until someone adds it to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragRecordingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // while still returning the root itself rather than the parent; attaching is done below, and a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_recording_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragRecordingListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.blockerView;
      View blockerView = ViewBindings.findChildViewById(rootView, id);
      // The first null lookup jumps out of the labelled block, skipping the remaining lookups and
      // the return, straight to the throw.
      if (blockerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rcv_list;
      RecyclerView rcvList = ViewBindings.findChildViewById(rootView, id);
      if (rcvList == null) {
        break missingId;
      }

      id = R.id.tv_no_record;
      TextView tvNoRecord = ViewBindings.findChildViewById(rootView, id);
      if (tvNoRecord == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when all
      // four children exist.
      return new FragRecordingListBinding((ConstraintLayout) rootView, blockerView, progressBar,
          rcvList, tvNoRecord);
    }
    // Example: if only progress_bar is absent, id still holds R.id.progress_bar here, so the
    // message ends with a name of the form package:id/progress_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
