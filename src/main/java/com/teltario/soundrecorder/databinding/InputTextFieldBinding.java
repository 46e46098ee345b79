/*
 * Wraps a view tree whose root is a TextInputLayout and exposes its one required text input child
 * as a typed, non-null field. Both inflate overloads end in bind, and bind looks the child up
 * once, so later code reads the field instead of searching the tree again.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class InputTextFieldBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText inputTextField;

  private InputTextFieldBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText inputTextField) {
    this.rootView = rootView;
    this.inputTextField = inputTextField;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params are built from a parent, so the root's own layout_
    // attributes have no effect on the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching still lets the inflater build layout params from
    // parent. Attaching is done by addView only when asked, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.input_text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputTextFieldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.input_text_field;
      // The search covers the descendants of rootView and returns null when nothing has the id. A
      // view that has the id but is not a TextInputEditText fails the cast with
      // ClassCastException.
      TextInputEditText inputTextField = ViewBindings.findChildViewById(rootView, id);
      if (inputTextField == null) {
        break missingId;
      }

      return new InputTextFieldBinding((TextInputLayout) rootView, inputTextField);
    }
    // After the break, id still holds the id that failed, and getResourceName turns it into a
    // readable "package:id/name" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
