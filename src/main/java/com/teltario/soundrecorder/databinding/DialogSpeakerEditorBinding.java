/*
 * Wraps the speaker editor dialog layout, rooted at a ConstraintLayout, and exposes an EditText,
 * two RadioButtons and their RadioGroup. Callers either inflate or bind an existing view. Inflate
 * delegates to bind, which checks the four children in a fixed order and builds the binding only
 * when all four are present.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class DialogSpeakerEditorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final RadioButton radioButtonAll;

  @NonNull
  public final RadioButton radioButtonThis;

  /**
   * The RadioGroup is looked up separately from the two buttons; bind does not check that the
   * buttons sit inside it.
   */
  @NonNull
  public final RadioGroup radioGroup;

  private DialogSpeakerEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editText, @NonNull RadioButton radioButtonAll,
      @NonNull RadioButton radioButtonThis, @NonNull RadioGroup radioGroup) {
    this.rootView = rootView;
    this.editText = editText;
    this.radioButtonAll = radioButtonAll;
    this.radioButtonThis = radioButtonThis;
    this.radioGroup = radioGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeakerEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeakerEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is left to the addView call below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_speaker_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeakerEditorBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id set to that lookup's ID. For example, a layout lacking
    // both radioButtonThis and radioGroup reports radioButtonThis, because it is searched first.
    missingId: {
      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.radioButtonAll;
      RadioButton radioButtonAll = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonAll == null) {
        break missingId;
      }

      id = R.id.radioButtonThis;
      RadioButton radioButtonThis = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonThis == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      // Fails with a ClassCastException if the root of the bound view is not a ConstraintLayout.
      return new DialogSpeakerEditorBinding((ConstraintLayout) rootView, editText, radioButtonAll,
          radioButtonThis, radioGroup);
    }
    // Resolves the ID to its resource name so the message identifies the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
