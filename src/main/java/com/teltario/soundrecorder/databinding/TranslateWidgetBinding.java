/*
 * Inflates or wraps the translate_widget layout and exposes the Spinner targetLangSelector, the
 * translateArrow view, the translateDetect text and the root again as translateWidgetParent. Both
 * inflate overloads lead to bind. bind resolves the three children by id in that order, then takes
 * translateWidgetParent from the root by cast and builds the binding. Any absent child stops the
 * lookups with a NullPointerException that names its id.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class TranslateWidgetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Spinner targetLangSelector;

  /**
   * Typed as plain View, and bind checks only that it exists.
   */
  @NonNull
  public final View translateArrow;

  @NonNull
  public final TextView translateDetect;

  @NonNull
  public final ConstraintLayout translateWidgetParent;

  private TranslateWidgetBinding(@NonNull ConstraintLayout rootView,
      @NonNull Spinner targetLangSelector, @NonNull View translateArrow,
      @NonNull TextView translateDetect,
      @NonNull ConstraintLayout translateWidgetParent) {
    this.rootView = rootView;
    this.targetLangSelector = targetLangSelector;
    this.translateArrow = translateArrow;
    this.translateDetect = translateDetect;
    this.translateWidgetParent = translateWidgetParent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TranslateWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TranslateWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand, so bind sees the layout root. A true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.translate_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TranslateWidgetBinding bind(@NonNull View rootView) {
    // id stays on the lookup that failed. For example, a layout lacking both translateArrow and
    // translateDetect reports only translateArrow.
    int id;
    missingId: {
      id = R.id.targetLangSelector;
      Spinner targetLangSelector = ViewBindings.findChildViewById(rootView, id);
      if (targetLangSelector == null) {
        break missingId;
      }

      id = R.id.translateArrow;
      View translateArrow = ViewBindings.findChildViewById(rootView, id);
      if (translateArrow == null) {
        break missingId;
      }

      id = R.id.translateDetect;
      TextView translateDetect = ViewBindings.findChildViewById(rootView, id);
      if (translateDetect == null) {
        break missingId;
      }

      // The root serves as translateWidgetParent by cast. A root that is not a ConstraintLayout
      // throws ClassCastException here.
      ConstraintLayout translateWidgetParent = (ConstraintLayout) rootView;

      return new TranslateWidgetBinding((ConstraintLayout) rootView, targetLangSelector,
          translateArrow, translateDetect, translateWidgetParent);
    }
    // E.g. "com.teltario.soundrecorder:id/translateDetect" when translateDetect is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
