/*
 * Wraps the share dialog layout and exposes its LinearLayout root twice: as the private root and
 * as the public bottomSheet. It also exposes three buttons. Both inflate overloads end in bind.
 * Bind finds the buttons by ID in a fixed order and throws on the first one missing, before the
 * private constructor runs.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class DialogShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomSheet;

  @NonNull
  public final Button copyTranscription;

  @NonNull
  public final Button saveTranscription;

  @NonNull
  public final Button shareAudio;

  private DialogShareBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomSheet,
      @NonNull Button copyTranscription, @NonNull Button saveTranscription,
      @NonNull Button shareAudio) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.copyTranscription = copyTranscription;
    this.saveTranscription = saveTranscription;
    this.shareAudio = shareAudio;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; whether the view is attached is decided by
    // attachToParent below, which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // A null from any lookup breaks out with id holding that lookup's ID. For example, if
    // copy_transcription exists but save_transcription does not, the message names
    // save_transcription and share_audio is never searched.
    missingId: {
      // bottomSheet is the root view itself, taken by a cast rather than an ID lookup, so it can
      // never be the view reported as missing.
      LinearLayout bottomSheet = (LinearLayout) rootView;
      id = R.id.copy_transcription;
      Button copyTranscription = ViewBindings.findChildViewById(rootView, id);
      if (copyTranscription == null) {
        break missingId;
      }

      id = R.id.save_transcription;
      Button saveTranscription = ViewBindings.findChildViewById(rootView, id);
      if (saveTranscription == null) {
        break missingId;
      }

      id = R.id.share_audio;
      Button shareAudio = ViewBindings.findChildViewById(rootView, id);
      if (shareAudio == null) {
        break missingId;
      }

      // rootView is cast again here. Because bottomSheet was cast from the same object, both
      // fields refer to one view.
      return new DialogShareBinding((LinearLayout) rootView, bottomSheet, copyTranscription,
          saveTranscription, shareAudio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
