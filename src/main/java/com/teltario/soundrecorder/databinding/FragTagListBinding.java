/*
 * Ties the tag-list layout's root FrameLayout and three required children to typed fields.
 * Inflating always goes through bind, which finds the children in order and throws on the first
 * absent one, so a returned object always holds every view.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FragTagListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View blockerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rcv;

  private FragTagListBinding(@NonNull FrameLayout rootView, @NonNull View blockerView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rcv) {
    this.rootView = rootView;
    this.blockerView = blockerView;
    this.progressBar = progressBar;
    this.rcv = rcv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragTagListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragTagListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout params; the root is added to it below when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_tag_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragTagListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.blockerView;
      View blockerView = ViewBindings.findChildViewById(rootView, id);
      // A missing child ends the search here, and later ids are not checked.
      if (blockerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new FragTagListBinding((FrameLayout) rootView, blockerView, progressBar, rcv);
    }
    // Example: with blockerView and progressBar present but rcv absent, id holds R.id.rcv and the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
