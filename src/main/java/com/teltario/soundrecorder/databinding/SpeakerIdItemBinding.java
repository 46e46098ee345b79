/*
 * Inflates or wraps the speaker_id_item layout, a ConstraintLayout row with a CheckBox and a name
 * TextView. Both inflate overloads hand the new root to bind. bind finds the two children by the
 * ids speaker_id_check_box and speaker_id_name and exposes them as speakerIdCheckBox and
 * speakerIdName. A missing child aborts with a NullPointerException naming its id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class SpeakerIdItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox speakerIdCheckBox;

  @NonNull
  public final TextView speakerIdName;

  private SpeakerIdItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox speakerIdCheckBox, @NonNull TextView speakerIdName) {
    this.rootView = rootView;
    this.speakerIdCheckBox = speakerIdCheckBox;
    this.speakerIdName = speakerIdName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakerIdItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeakerIdItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params unless attachToParent is true. In that case addView
    // is called on it, so it must be non-null.
    View root = inflater.inflate(R.layout.speaker_id_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeakerIdItemBinding bind(@NonNull View rootView) {
    // id is updated before each lookup. If the check box is found but the name is not, the message
    // ends in ":id/speaker_id_name".
    int id;
    missingId: {
      id = R.id.speaker_id_check_box;
      CheckBox speakerIdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (speakerIdCheckBox == null) {
        break missingId;
      }

      id = R.id.speaker_id_name;
      TextView speakerIdName = ViewBindings.findChildViewById(rootView, id);
      if (speakerIdName == null) {
        break missingId;
      }

      // ClassCastException here if the root is not a ConstraintLayout.
      return new SpeakerIdItemBinding((ConstraintLayout) rootView, speakerIdCheckBox, speakerIdName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
