/*
 * Wraps the cloud privacy-policy fragment layout, whose root is a ReversedCompressLinearLayout. It
 * exposes six children: an age-check ConstraintLayout container, its CheckBox, a ScrollView and
 * three TextViews. Both inflate overloads end in bind. Bind finds each child by ID in a fixed
 * order and throws on the first one missing, so the private constructor only ever receives
 * non-null views.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.common.ui.ReversedCompressLinearLayout;

public final class FragCloudPpBinding implements ViewBinding {
  /**
   * The root keeps its concrete ReversedCompressLinearLayout type, so getRoot returns it without a
   * further cast by callers.
   */
  @NonNull
  private final ReversedCompressLinearLayout rootView;

  @NonNull
  public final ConstraintLayout ageContainer;

  @NonNull
  public final CheckBox cbAge;

  /**
   * svCloudPp is found as a descendant of the root by ID, so it is a separate view from the root
   * itself.
   */
  @NonNull
  public final ScrollView svCloudPp;

  @NonNull
  public final TextView tvAgeCheck;

  @NonNull
  public final TextView tvAgeCheckDescription;

  @NonNull
  public final TextView tvCloudPp;

  private FragCloudPpBinding(@NonNull ReversedCompressLinearLayout rootView,
      @NonNull ConstraintLayout ageContainer, @NonNull CheckBox cbAge,
      @NonNull ScrollView svCloudPp, @NonNull TextView tvAgeCheck,
      @NonNull TextView tvAgeCheckDescription, @NonNull TextView tvCloudPp) {
    this.rootView = rootView;
    this.ageContainer = ageContainer;
    this.cbAge = cbAge;
    this.svCloudPp = svCloudPp;
    this.tvAgeCheck = tvAgeCheck;
    this.tvAgeCheckDescription = tvAgeCheckDescription;
    this.tvCloudPp = tvCloudPp;
  }

  @Override
  @NonNull
  public ReversedCompressLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragCloudPpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragCloudPpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; attachment is decided by attachToParent below, which
    // needs a non-null parent when true.
    View root = inflater.inflate(R.layout.frag_cloud_pp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragCloudPpBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // Each null result breaks out with id holding the failing ID. For example, if age_container
    // and cb_age are found but sv_cloud_pp is not, the message names sv_cloud_pp and the three
    // TextView lookups are skipped.
    missingId: {
      id = R.id.age_container;
      ConstraintLayout ageContainer = ViewBindings.findChildViewById(rootView, id);
      if (ageContainer == null) {
        break missingId;
      }

      id = R.id.cb_age;
      CheckBox cbAge = ViewBindings.findChildViewById(rootView, id);
      if (cbAge == null) {
        break missingId;
      }

      id = R.id.sv_cloud_pp;
      ScrollView svCloudPp = ViewBindings.findChildViewById(rootView, id);
      if (svCloudPp == null) {
        break missingId;
      }

      id = R.id.tv_age_check;
      TextView tvAgeCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvAgeCheck == null) {
        break missingId;
      }

      id = R.id.tv_age_check_description;
      TextView tvAgeCheckDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvAgeCheckDescription == null) {
        break missingId;
      }

      id = R.id.tv_cloud_pp;
      TextView tvCloudPp = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudPp == null) {
        break missingId;
      }

      // The cast requires the bound root to be a ReversedCompressLinearLayout; any other root type
      // throws ClassCastException.
      return new FragCloudPpBinding((ReversedCompressLinearLayout) rootView, ageContainer, cbAge,
          svCloudPp, tvAgeCheck, tvAgeCheckDescription, tvCloudPp);
    }
    // Converts the failing ID into its resource name so the exception identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
