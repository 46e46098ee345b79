/*
 * Inflates or wraps the item_transcription_processing layout, a FrameLayout root holding one
 * LottieAnimationView that is exposed as processingDot. Both inflate overloads end in bind, which
 * looks the animation view up by id and builds the binding. If the view is absent, bind throws a
 * NullPointerException naming the id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.teltario.soundrecorder.R;

public final class ItemTranscriptionProcessingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LottieAnimationView processingDot;

  private ItemTranscriptionProcessingBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView processingDot) {
    this.rootView = rootView;
    this.processingDot = processingDot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranscriptionProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranscriptionProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then calling addView means the returned root is the layout's own
    // FrameLayout. With attachToParent true, a null parent throws when addView is reached.
    View root = inflater.inflate(R.layout.item_transcription_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranscriptionProcessingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.processingDot;
      LottieAnimationView processingDot = ViewBindings.findChildViewById(rootView, id);
      if (processingDot == null) {
        break missingId;
      }

      // This is reached only when processingDot was found, and the cast requires the layout root
      // to be a FrameLayout.
      return new ItemTranscriptionProcessingBinding((FrameLayout) rootView, processingDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
