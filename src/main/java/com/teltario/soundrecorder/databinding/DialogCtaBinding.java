/*
 * Wraps the dialog_cta layout, a ScrollView holding one message TextView, in a typed binding.
 * inflate builds the view and calls bind. bind returns the binding if dialog_cta_message is
 * present under the root; otherwise it throws a NullPointerException carrying that id's resource
 * name.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class DialogCtaBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The only view that is looked up; the ScrollView root itself is reached through getRoot.
   */
  @NonNull
  public final TextView dialogCtaMessage;

  private DialogCtaBinding(@NonNull ScrollView rootView, @NonNull TextView dialogCtaMessage) {
    this.rootView = rootView;
    this.dialogCtaMessage = dialogCtaMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCtaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCtaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the ScrollView root is returned for bind to cast; a true
    // attachToParent then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_cta, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCtaBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.dialog_cta_message;
      TextView dialogCtaMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogCtaMessage == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root passed to bind isn't a ScrollView.
      return new DialogCtaBinding((ScrollView) rootView, dialogCtaMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
