/*
 * Wraps the translate_spinner_dropdown layout, whose root is itself a CheckedTextView, so
 * tvDropdownCountry and getRoot refer to the same view. bind performs no id lookup, only a null
 * check and a cast.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.teltario.soundrecorder.R;

public final class TranslateSpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  /**
   * Set in bind from the same cast as rootView, so it is always that object.
   */
  @NonNull
  public final CheckedTextView tvDropdownCountry;

  private TranslateSpinnerDropdownBinding(@NonNull CheckedTextView rootView,
      @NonNull CheckedTextView tvDropdownCountry) {
    this.rootView = rootView;
    this.tvDropdownCountry = tvDropdownCountry;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TranslateSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TranslateSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.translate_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TranslateSpinnerDropdownBinding bind(@NonNull View rootView) {
    // A null root fails with a NullPointerException naming the parameter. A root of another type
    // fails at the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CheckedTextView tvDropdownCountry = (CheckedTextView) rootView;

    return new TranslateSpinnerDropdownBinding((CheckedTextView) rootView, tvDropdownCountry);
  }
}
