/*
 * Inflates or wraps the popup_speaker_id layout and exposes its editOrRename text view, the
 * speakerIdList container and the root itself under the name popupVoiceIdContainer. bind looks up
 * the two children by id and fills popupVoiceIdContainer by casting the root, so that field and
 * getRoot return the same LinearLayout. A missing child ends bind with a NullPointerException
 * naming its id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.google.android.material.textview.MaterialTextView;

public final class PopupSpeakerIdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView editOrRename;

  @NonNull
  public final LinearLayout popupVoiceIdContainer;

  @NonNull
  public final LinearLayout speakerIdList;

  private PopupSpeakerIdBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView editOrRename, @NonNull LinearLayout popupVoiceIdContainer,
      @NonNull LinearLayout speakerIdList) {
    this.rootView = rootView;
    this.editOrRename = editOrRename;
    this.popupVoiceIdContainer = popupVoiceIdContainer;
    this.speakerIdList = speakerIdList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSpeakerIdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupSpeakerIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent supplies layout params. It must be non-null when attachToParent is true,
    // since addView is then called on it.
    View root = inflater.inflate(R.layout.popup_speaker_id, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupSpeakerIdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.editOrRename;
      MaterialTextView editOrRename = ViewBindings.findChildViewById(rootView, id);
      if (editOrRename == null) {
        break missingId;
      }

      // This field is the root itself, taken by cast rather than by findChildViewById, which
      // searches only below the root. Nothing can fail between here and the next lookup, so id is
      // left unchanged.
      LinearLayout popupVoiceIdContainer = (LinearLayout) rootView;

      id = R.id.speakerIdList;
      LinearLayout speakerIdList = ViewBindings.findChildViewById(rootView, id);
      if (speakerIdList == null) {
        break missingId;
      }

      return new PopupSpeakerIdBinding((LinearLayout) rootView, editOrRename, popupVoiceIdContainer,
          speakerIdList);
    }
    // Reached only after a failed lookup, so id names either editOrRename or speakerIdList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
