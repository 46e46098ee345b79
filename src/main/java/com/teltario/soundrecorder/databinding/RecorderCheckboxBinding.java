/*
 * Inflates or wraps the recorder_checkbox layout, a LinearLayout holding one CheckBox exposed as
 * skip. inflate passes the new view to bind. bind finds the checkbox by id and either builds the
 * binding or throws a NullPointerException carrying the resource name of the missing id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class RecorderCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox skip;

  private RecorderCheckboxBinding(@NonNull LinearLayout rootView, @NonNull CheckBox skip) {
    this.rootView = rootView;
    this.skip = skip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecorderCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecorderCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind sees the layout root. With attachToParent true, the parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.recorder_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecorderCheckboxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.skip;
      CheckBox skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new RecorderCheckboxBinding((LinearLayout) rootView, skip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
