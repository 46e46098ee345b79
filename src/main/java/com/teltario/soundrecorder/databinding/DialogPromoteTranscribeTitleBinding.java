/*
 * Wraps the promote-transcribe title dialog layout, whose root is a LinearLayout with no child
 * views referenced, so binding needs only the root. Both inflate overloads end in bind, which
 * checks for null and then casts.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.teltario.soundrecorder.R;

public final class DialogPromoteTranscribeTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogPromoteTranscribeTitleBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPromoteTranscribeTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPromoteTranscribeTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params here but is not attached to; addView below does the
    // attaching when asked.
    View root = inflater.inflate(R.layout.dialog_promote_transcribe_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPromoteTranscribeTitleBinding bind(@NonNull View rootView) {
    // The null check is explicit because there are no child lookups, and casting null does not
    // throw, so a null would otherwise be stored as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not a LinearLayout.
    return new DialogPromoteTranscribeTitleBinding((LinearLayout) rootView);
  }
}
