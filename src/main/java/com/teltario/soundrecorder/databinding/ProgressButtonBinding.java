/*
 * Inflates or wraps the progress_button layout and exposes its guideline, icon, text,
 * progressContainer and the two plain views progressLeft and progressRight, plus the root again as
 * progressButtonRoot. Both inflate overloads lead to bind. bind resolves the children by id, takes
 * progressButtonRoot from the root by cast and builds the instance. The first missing child ends
 * the lookups with a NullPointerException that names its id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class ProgressButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView icon;

  /**
   * Same object as rootView, since bind fills it by casting the root instead of searching for it.
   */
  @NonNull
  public final ConstraintLayout progressButtonRoot;

  @NonNull
  public final ConstraintLayout progressContainer;

  /**
   * Typed only as View, like progressRight, so callers must cast to reach anything
   * widget-specific.
   */
  @NonNull
  public final View progressLeft;

  @NonNull
  public final View progressRight;

  @NonNull
  public final TextView text;

  private ProgressButtonBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guideline,
      @NonNull ImageView icon, @NonNull ConstraintLayout progressButtonRoot,
      @NonNull ConstraintLayout progressContainer, @NonNull View progressLeft,
      @NonNull View progressRight, @NonNull TextView text) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.icon = icon;
    this.progressButtonRoot = progressButtonRoot;
    this.progressContainer = progressContainer;
    this.progressLeft = progressLeft;
    this.progressRight = progressRight;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached and then attached by addView when asked, so bind receives the
    // ConstraintLayout root. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressButtonBinding bind(@NonNull View rootView) {
    // The order is guideline, icon, progressContainer, progressLeft, progressRight, text. id holds
    // the current one, so the failure message names the first that is absent.
    int id;
    missingId: {
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // Taken from the root by cast because findChildViewById looks only at descendants. id is not
      // updated, since this step can fail only with ClassCastException.
      ConstraintLayout progressButtonRoot = (ConstraintLayout) rootView;

      id = R.id.progressContainer;
      ConstraintLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progressLeft;
      View progressLeft = ViewBindings.findChildViewById(rootView, id);
      if (progressLeft == null) {
        break missingId;
      }

      id = R.id.progressRight;
      View progressRight = ViewBindings.findChildViewById(rootView, id);
      if (progressRight == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new ProgressButtonBinding((ConstraintLayout) rootView, guideline, icon,
          progressButtonRoot, progressContainer, progressLeft, progressRight, text);
    }
    // E.g. "com.teltario.soundrecorder:id/progressLeft" when progressLeft is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
