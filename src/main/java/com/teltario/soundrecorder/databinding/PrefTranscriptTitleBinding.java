/*
 * Wraps the pref_transcript_title layout, whose only bound view is its LinearLayout root, so the
 * binding carries no child fields. inflate creates the view, and bind just checks it for null and
 * casts it.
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

public final class PrefTranscriptTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PrefTranscriptTitleBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefTranscriptTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefTranscriptTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pref_transcript_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefTranscriptTitleBinding bind(@NonNull View rootView) {
    // A null root fails here with a NullPointerException naming the parameter. A root that is not
    // a LinearLayout fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PrefTranscriptTitleBinding((LinearLayout) rootView);
  }
}
