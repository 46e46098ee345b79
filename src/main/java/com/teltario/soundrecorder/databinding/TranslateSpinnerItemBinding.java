/*
 * Wraps the translate_spinner_item layout, a single TextView root that is also exposed as
 * tvCountry. inflate creates it, and bind checks it for null and casts it, with no child lookups.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.teltario.soundrecorder.R;

public final class TranslateSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvCountry;

  private TranslateSpinnerItemBinding(@NonNull TextView rootView, @NonNull TextView tvCountry) {
    this.rootView = rootView;
    this.tvCountry = tvCountry;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TranslateSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TranslateSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params. When attachToParent is true, addView is called on it, so
    // it must not be null then.
    View root = inflater.inflate(R.layout.translate_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TranslateSpinnerItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same view as the root, so text set through tvCountry shows in getRoot.
    TextView tvCountry = (TextView) rootView;

    return new TranslateSpinnerItemBinding((TextView) rootView, tvCountry);
  }
}
