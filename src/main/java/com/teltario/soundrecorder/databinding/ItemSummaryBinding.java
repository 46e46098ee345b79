/*
 * Binds a summary item layout rooted in a ConstraintLayout with five required children: a divider,
 * a timestamp Group, an ImageView named hyphen, and two TextViews. inflate builds the tree and
 * passes it to bind. bind looks the children up in a fixed order and either returns a binding
 * holding them as final fields or throws with the name of the first missing id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class ItemSummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  /**
   * A ConstraintLayout Group applies its visibility to the views it references. Toggling this
   * field can show or hide several views together without touching each one.
   */
  @NonNull
  public final Group groupTimestamp;

  @NonNull
  public final ImageView hyphen;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView timestamp;

  private ItemSummaryBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull Group groupTimestamp, @NonNull ImageView hyphen, @NonNull TextView message,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.divider = divider;
    this.groupTimestamp = groupTimestamp;
    this.hyphen = hyphen;
    this.message = message;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The one-argument form delegates with a null parent and no attaching, so the root has no
   * parent-derived layout params.
   */
  @NonNull
  public static ItemSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. It happens through addView below, which needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSummaryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // R.id.divider is also looked up by the recording item binding. Lookups stay within
      // rootView's descendants, so each layout resolves its own divider.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.groupTimestamp;
      // The result is cast to Group on assignment. A different view class carrying this id throws
      // ClassCastException.
      Group groupTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (groupTimestamp == null) {
        break missingId;
      }

      id = R.id.hyphen;
      ImageView hyphen = ViewBindings.findChildViewById(rootView, id);
      if (hyphen == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all five lookups succeed.
      return new ItemSummaryBinding((ConstraintLayout) rootView, divider, groupTimestamp, hyphen,
          message, timestamp);
    }
    // id still holds the failed lookup. For example, with timestamp missing, the message names the
    // timestamp id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
