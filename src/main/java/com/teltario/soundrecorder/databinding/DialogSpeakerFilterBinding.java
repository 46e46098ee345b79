/*
 * Wraps the speaker filter dialog layout, whose LinearLayout root is the only view referenced.
 * Both inflate overloads end in bind, which only checks for null and casts.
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

public final class DialogSpeakerFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogSpeakerFilterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeakerFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeakerFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_speaker_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeakerFilterBinding bind(@NonNull View rootView) {
    // Needed because, without child lookups, nothing else touches rootView before the cast, and
    // casting null would silently store a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new DialogSpeakerFilterBinding((LinearLayout) rootView);
  }
}
