/*
 * Binds the full-screen permission layout: a FrameLayout root holding a ConstraintLayout, a
 * separate view, an OK button and two TextViews. Both inflate overloads funnel into bind. bind
 * resolves the five children in a fixed order and builds the binding only when each is present;
 * otherwise it throws with the first missing id's name.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FullscreenPermissionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so ViewGroup methods need a cast.
   */
  @NonNull
  public final View allFileAccessLayout;

  @NonNull
  public final Button btnPermissionOk;

  @NonNull
  public final ConstraintLayout normalPermissionLayout;

  @NonNull
  public final TextView permissionMessage;

  @NonNull
  public final TextView permissionTitle;

  private FullscreenPermissionBinding(@NonNull FrameLayout rootView,
      @NonNull View allFileAccessLayout, @NonNull Button btnPermissionOk,
      @NonNull ConstraintLayout normalPermissionLayout, @NonNull TextView permissionMessage,
      @NonNull TextView permissionTitle) {
    this.rootView = rootView;
    this.allFileAccessLayout = allFileAccessLayout;
    this.btnPermissionOk = btnPermissionOk;
    this.normalPermissionLayout = normalPermissionLayout;
    this.permissionMessage = permissionMessage;
    this.permissionTitle = permissionTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params while returning
    // the root itself; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fullscreen_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenPermissionBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.all_file_access_layout;
      View allFileAccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (allFileAccessLayout == null) {
        // A missing view exits the labelled block straight to the throw.
        break missingId;
      }

      id = R.id.btn_permission_ok;
      // Searches rootView's descendants; a non-Button view under this id makes the assignment
      // throw ClassCastException.
      Button btnPermissionOk = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionOk == null) {
        break missingId;
      }

      id = R.id.normal_permission_layout;
      ConstraintLayout normalPermissionLayout = ViewBindings.findChildViewById(rootView, id);
      if (normalPermissionLayout == null) {
        break missingId;
      }

      id = R.id.permission_message;
      TextView permissionMessage = ViewBindings.findChildViewById(rootView, id);
      if (permissionMessage == null) {
        break missingId;
      }

      id = R.id.permission_title;
      TextView permissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new FullscreenPermissionBinding((FrameLayout) rootView, allFileAccessLayout,
          btnPermissionOk, normalPermissionLayout, permissionMessage, permissionTitle);
    }
    // Example: with all_file_access_layout and btn_permission_ok present but
    // normal_permission_layout absent, id holds R.id.normal_permission_layout and the message
    // names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
