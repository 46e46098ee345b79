/*
 * Holds typed references to the views of the widget layout so callers avoid repeated ID lookups.
 * The inflate overloads create the layout and hand its root to bind. bind looks up each required
 * child by ID in a fixed order and builds the binding only if every one is found; otherwise it
 * throws a NullPointerException naming the first missing ID. The root must be a FrameLayout and is
 * exposed both through getRoot and the widgetContainer field, so those two are the same object.
 * All fields are final and set once in the private constructor.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class WidgetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView widgetBtnCancel;

  @NonNull
  public final ImageView widgetBtnDone;

  @NonNull
  public final ImageView widgetBtnMain;

  @NonNull
  public final ImageView widgetBtnRecord;

  @NonNull
  public final ImageView widgetBtnTag;

  @NonNull
  public final FrameLayout widgetClickBlocker;

  /**
   * Same object as rootView: bind takes it from the root by cast rather than searching for it
   * among the children.
   */
  @NonNull
  public final FrameLayout widgetContainer;

  @NonNull
  public final ImageView widgetInfoImage;

  @NonNull
  public final TextView widgetInfoTitle;

  @NonNull
  public final ImageView widgetSplash;

  @NonNull
  public final TextView widgetTime;

  @NonNull
  public final TextView widgetTitle;

  private WidgetBinding(@NonNull FrameLayout rootView, @NonNull ImageView widgetBtnCancel,
      @NonNull ImageView widgetBtnDone, @NonNull ImageView widgetBtnMain,
      @NonNull ImageView widgetBtnRecord, @NonNull ImageView widgetBtnTag,
      @NonNull FrameLayout widgetClickBlocker, @NonNull FrameLayout widgetContainer,
      @NonNull ImageView widgetInfoImage, @NonNull TextView widgetInfoTitle,
      @NonNull ImageView widgetSplash, @NonNull TextView widgetTime, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetBtnCancel = widgetBtnCancel;
    this.widgetBtnDone = widgetBtnDone;
    this.widgetBtnMain = widgetBtnMain;
    this.widgetBtnRecord = widgetBtnRecord;
    this.widgetBtnTag = widgetBtnTag;
    this.widgetClickBlocker = widgetClickBlocker;
    this.widgetContainer = widgetContainer;
    this.widgetInfoImage = widgetInfoImage;
    this.widgetInfoTitle = widgetInfoTitle;
    this.widgetSplash = widgetSplash;
    this.widgetTime = widgetTime;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passes false so the inflater only uses parent to build layout params for the root; attaching
    // is done by the explicit addView below. When attachToParent is true, parent must be non-null
    // or addView throws.
    View root = inflater.inflate(R.layout.widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: every failed lookup breaks out here, and because id is assigned before each
    // lookup it still holds the ID that failed. For example, if only widget_time is absent, the
    // earlier lookups succeed and the message names widget_time.
    missingId: {
      id = R.id.widget_btn_cancel;
      ImageView widgetBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnCancel == null) {
        break missingId;
      }

      id = R.id.widget_btn_done;
      ImageView widgetBtnDone = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnDone == null) {
        break missingId;
      }

      id = R.id.widget_btn_main;
      ImageView widgetBtnMain = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnMain == null) {
        break missingId;
      }

      id = R.id.widget_btn_record;
      ImageView widgetBtnRecord = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnRecord == null) {
        break missingId;
      }

      id = R.id.widget_btn_tag;
      ImageView widgetBtnTag = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnTag == null) {
        break missingId;
      }

      id = R.id.widget_click_blocker;
      FrameLayout widgetClickBlocker = ViewBindings.findChildViewById(rootView, id);
      if (widgetClickBlocker == null) {
        break missingId;
      }

      // The container is the root itself, taken by cast instead of a child lookup.
      FrameLayout widgetContainer = (FrameLayout) rootView;

      id = R.id.widget_info_image;
      ImageView widgetInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoImage == null) {
        break missingId;
      }

      id = R.id.widget_info_title;
      TextView widgetInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoTitle == null) {
        break missingId;
      }

      id = R.id.widget_splash;
      ImageView widgetSplash = ViewBindings.findChildViewById(rootView, id);
      if (widgetSplash == null) {
        break missingId;
      }

      id = R.id.widget_time;
      TextView widgetTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetTime == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view, so no field of the binding is null.
      return new WidgetBinding((FrameLayout) rootView, widgetBtnCancel, widgetBtnDone, widgetBtnMain,
          widgetBtnRecord, widgetBtnTag, widgetClickBlocker, widgetContainer, widgetInfoImage,
          widgetInfoTitle, widgetSplash, widgetTime, widgetTitle);
    }
    // Reached only by a break; getResourceName turns the numeric ID left in id into its resource
    // name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
