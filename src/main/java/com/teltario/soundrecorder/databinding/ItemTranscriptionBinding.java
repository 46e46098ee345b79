/*
 * Inflates or wraps the item_transcription layout and holds typed references to its message, tag,
 * timestamp, voiceId and voiceIdLayout views, so callers need no repeated lookups. Both inflate
 * overloads end in bind, which resolves each child by id in a fixed order and builds the instance
 * through the private constructor. bind can also be called directly on a view inflated elsewhere.
 * The references are final and set once, so the binding stays tied to the one view tree it was
 * built from.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.ui.ReversedCompressLinearLayout;

public final class ItemTranscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final ImageView tag;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView voiceId;

  @NonNull
  public final ReversedCompressLinearLayout voiceIdLayout;

  private ItemTranscriptionBinding(@NonNull ConstraintLayout rootView, @NonNull TextView message,
      @NonNull ImageView tag, @NonNull TextView timestamp, @NonNull TextView voiceId,
      @NonNull ReversedCompressLinearLayout voiceIdLayout) {
    this.rootView = rootView;
    this.message = message;
    this.tag = tag;
    this.timestamp = timestamp;
    this.voiceId = voiceId;
    this.voiceIdLayout = voiceIdLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached.
   */
  @NonNull
  public static ItemTranscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets false, and the view is added by hand afterwards, so bind receives the
   * layout's own root rather than the parent. A non-null parent still supplies layout params.
   * parent must be non-null when attachToParent is true because addView is called on it.
   */
  @NonNull
  public static ItemTranscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_transcription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranscriptionBinding bind(@NonNull View rootView) {
    // id is set before each lookup, and a failed lookup leaves the block with id still naming that
    // view, so the error reports the first absent one in the order message, tag, timestamp,
    // voiceId, voiceIdLayout.
    int id;
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.tag;
      ImageView tag = ViewBindings.findChildViewById(rootView, id);
      if (tag == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.voiceId;
      TextView voiceId = ViewBindings.findChildViewById(rootView, id);
      if (voiceId == null) {
        break missingId;
      }

      id = R.id.voiceIdLayout;
      ReversedCompressLinearLayout voiceIdLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceIdLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ItemTranscriptionBinding((ConstraintLayout) rootView, message, tag, timestamp,
          voiceId, voiceIdLayout);
    }
    // The name reads as package:type/entry, e.g. "com.teltario.soundrecorder:id/tag" when tag is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
