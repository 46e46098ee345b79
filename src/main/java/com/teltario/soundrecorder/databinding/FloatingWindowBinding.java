/*
 * Wraps the floating window layout, a FrameLayout holding three ImageView buttons, two
 * LinearLayout containers, two ImageView dots and three TextViews. Inflate delegates to bind,
 * which checks all ten children in declaration order and throws on the first missing one. Only
 * when every lookup succeeds does the private constructor store the references, so a
 * FloatingWindowBinding never holds a null child.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FloatingWindowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final ImageView btnDone;

  @NonNull
  public final ImageView btnMain;

  @NonNull
  public final LinearLayout expandedContainer;

  @NonNull
  public final ImageView redDot;

  @NonNull
  public final ImageView redDotSmall;

  @NonNull
  public final LinearLayout shrinkedContainer;

  @NonNull
  public final TextView tvPrepare;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTimeSmall;

  /**
   * The constructor is private and takes the views already found by bind, which guarantees that
   * each argument is non-null.
   */
  private FloatingWindowBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCancel,
      @NonNull ImageView btnDone, @NonNull ImageView btnMain,
      @NonNull LinearLayout expandedContainer, @NonNull ImageView redDot,
      @NonNull ImageView redDotSmall, @NonNull LinearLayout shrinkedContainer,
      @NonNull TextView tvPrepare, @NonNull TextView tvTime, @NonNull TextView tvTimeSmall) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
    this.btnMain = btnMain;
    this.expandedContainer = expandedContainer;
    this.redDot = redDot;
    this.redDotSmall = redDotSmall;
    this.shrinkedContainer = shrinkedContainer;
    this.tvPrepare = tvPrepare;
    this.tvTime = tvTime;
    this.tvTimeSmall = tvTimeSmall;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params only; attachment happens below when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.floating_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWindowBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // A null lookup breaks out with id holding the failing ID. For example, if red_dot is found
    // but red_dot_small is not, the message names red_dot_small and the later lookups from
    // shrinked_container to tv_time_small never run.
    missingId: {
      id = R.id.btn_cancel;
      ImageView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_done;
      ImageView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_main;
      ImageView btnMain = ViewBindings.findChildViewById(rootView, id);
      if (btnMain == null) {
        break missingId;
      }

      id = R.id.expanded_container;
      LinearLayout expandedContainer = ViewBindings.findChildViewById(rootView, id);
      if (expandedContainer == null) {
        break missingId;
      }

      id = R.id.red_dot;
      ImageView redDot = ViewBindings.findChildViewById(rootView, id);
      if (redDot == null) {
        break missingId;
      }

      id = R.id.red_dot_small;
      ImageView redDotSmall = ViewBindings.findChildViewById(rootView, id);
      if (redDotSmall == null) {
        break missingId;
      }

      id = R.id.shrinked_container;
      LinearLayout shrinkedContainer = ViewBindings.findChildViewById(rootView, id);
      if (shrinkedContainer == null) {
        break missingId;
      }

      id = R.id.tv_prepare;
      TextView tvPrepare = ViewBindings.findChildViewById(rootView, id);
      if (tvPrepare == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_time_small;
      TextView tvTimeSmall = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeSmall == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new FloatingWindowBinding((FrameLayout) rootView, btnCancel, btnDone, btnMain,
          expandedContainer, redDot, redDotSmall, shrinkedContainer, tvPrepare, tvTime, tvTimeSmall);
    }
    // Converts the ID to a resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
