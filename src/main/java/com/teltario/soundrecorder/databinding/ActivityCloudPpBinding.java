/*
 * Holds the views of the cloud privacy-statement screen as typed final fields, so callers need no
 * repeated lookups. Either inflate overload inflates the layout detached, adds it to the parent
 * when asked, and hands the root to bind. bind looks up each required child by id in a fixed order
 * and throws on the first one that is absent. The root must be a CoordinatorLayout, and that same
 * view also fills the coordinatorLayout field.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import com.teltario.soundrecorder.R;

/**
 * Binds activity_cloud_pp: the cloud privacy statement, the age box and the agree bar.
 */
public final class ActivityCloudPpBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, as ViewBinding expects.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout ageContainer;

  @NonNull
  public final LinearLayout agreeContainer;

  @NonNull
  public final Button btnAgree;

  @NonNull
  public final Button btnDisagree;

  @NonNull
  public final CheckBox cbAge;

  @NonNull
  public final NestedScrollView cloudPpContainer;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  /**
   * Not looked up by id: bind fills it with the root view itself.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAgeCheck;

  @NonNull
  public final TextView tvCloudPp;

  private ActivityCloudPpBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout ageContainer, @NonNull LinearLayout agreeContainer,
      @NonNull Button btnAgree, @NonNull Button btnDisagree, @NonNull CheckBox cbAge,
      @NonNull NestedScrollView cloudPpContainer,
      @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull Toolbar toolbar,
      @NonNull TextView tvAgeCheck, @NonNull TextView tvCloudPp) {
    this.rootView = rootView;
    this.ageContainer = ageContainer;
    this.agreeContainer = agreeContainer;
    this.btnAgree = btnAgree;
    this.btnDisagree = btnDisagree;
    this.cbAge = cbAge;
    this.cloudPpContainer = cloudPpContainer;
    this.collapsingToolbar = collapsingToolbar;
    this.coordinatorLayout = coordinatorLayout;
    this.toolbar = toolbar;
    this.tvAgeCheck = tvAgeCheck;
    this.tvCloudPp = tvCloudPp;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCloudPpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloudPpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets it supply layout params for the root. The false flag leaves the
    // attaching to the addView call below, which runs only on request.
    View root = inflater.inflate(R.layout.activity_cloud_pp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCloudPpBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // The block ends only by the return or by a break, and each break skips the constructor and
    // goes straight to the throw. Example: if age_container is found but agree_container is
    // absent, id still holds R.id.agree_container, the exception message names it, and no later
    // view is looked up.
    missingId: {
      id = R.id.age_container;
      // findChildViewById searches only the root's descendants, so the root itself never matches
      // an id.
      LinearLayout ageContainer = ViewBindings.findChildViewById(rootView, id);
      if (ageContainer == null) {
        break missingId;
      }

      id = R.id.agree_container;
      LinearLayout agreeContainer = ViewBindings.findChildViewById(rootView, id);
      if (agreeContainer == null) {
        break missingId;
      }

      id = R.id.btn_agree;
      Button btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_disagree;
      Button btnDisagree = ViewBindings.findChildViewById(rootView, id);
      if (btnDisagree == null) {
        break missingId;
      }

      id = R.id.cb_age;
      CheckBox cbAge = ViewBindings.findChildViewById(rootView, id);
      if (cbAge == null) {
        break missingId;
      }

      id = R.id.cloud_pp_container;
      NestedScrollView cloudPpContainer = ViewBindings.findChildViewById(rootView, id);
      if (cloudPpContainer == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      // Cast without a lookup. A root that is not a CoordinatorLayout throws ClassCastException
      // here, after the first seven views were found.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_age_check;
      TextView tvAgeCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvAgeCheck == null) {
        break missingId;
      }

      id = R.id.tv_cloud_pp;
      TextView tvCloudPp = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudPp == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so rootView and coordinatorLayout are
      // the same object.
      return new ActivityCloudPpBinding((CoordinatorLayout) rootView, ageContainer, agreeContainer,
          btnAgree, btnDisagree, cbAge, cloudPpContainer, collapsingToolbar, coordinatorLayout,
          toolbar, tvAgeCheck, tvCloudPp);
    }
    // getResourceName gives the full package:id/entry name of the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
