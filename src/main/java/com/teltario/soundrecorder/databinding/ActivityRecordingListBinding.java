/*
 * Binds the views of the recording-list layout to typed fields. Either inflate overload inflates
 * the layout without attaching it, optionally adds the root to the given parent, and hands that
 * root to bind. bind casts the root first, then looks up each required child by ID in a fixed
 * order and stops at the first one that is absent. A missing view ends in a NullPointerException
 * that names its resource, so a returned binding never holds a null field. Every field is final,
 * so a binding cannot change once built.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.list_page.ui.TriStateCheckbox;

/**
 * Binds the views of activity_recording_list. The root is the CoordinatorLayout itself, so
 * coordinatorLayout and getRoot() are the same view. Every other field is required.
 */
public final class ActivityRecordingListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final ConstraintLayout selectAll;

  @NonNull
  public final TriStateCheckbox selectAllCb;

  @NonNull
  public final View selectAllClickArea;

  @NonNull
  public final TextView selectAllCount;

  @NonNull
  public final TextView selectAllTv;

  @NonNull
  public final BottomNavigationView tabFolder;

  @NonNull
  public final BottomNavigationView tabMultiSelect;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to build an instance, and by then every argument has been
   * checked non-null.
   */
  private ActivityRecordingListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull ViewPager2 pager,
      @NonNull SearchView searchView,
      @NonNull ConstraintLayout selectAll,
      @NonNull TriStateCheckbox selectAllCb,
      @NonNull View selectAllClickArea,
      @NonNull TextView selectAllCount,
      @NonNull TextView selectAllTv,
      @NonNull BottomNavigationView tabFolder,
      @NonNull BottomNavigationView tabMultiSelect,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.collapsingToolbar = collapsingToolbar;
    this.pager = pager;
    this.searchView = searchView;
    this.selectAll = selectAll;
    this.selectAllCb = selectAllCb;
    this.selectAllClickArea = selectAllClickArea;
    this.selectAllCount = selectAllCount;
    this.selectAllTv = selectAllTv;
    this.tabFolder = tabFolder;
    this.tabMultiSelect = tabMultiSelect;
    this.toolbar = toolbar;
  }

  /**
   * The covariant return type lets callers use the root as a CoordinatorLayout without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout parameters from a container and nothing is attached;
   * the caller places the returned root itself.
   */
  @NonNull
  public static ActivityRecordingListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout's own root rather than the
    // parent, which is the view bind needs, while the parent still supplies layout parameters.
    // When attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_recording_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingListBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still naming the view just sought. A
    // full set of views returns from inside, so the code after the block runs only for a missing
    // view.
    missingId: {
      // The coordinator is the root itself; findChildViewById searches only below it.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      // The lookups run in this order, so only the first absent view is reported: if both pager
      // and toolbar are missing, the message names pager.
      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.select_all;
      ConstraintLayout selectAll = ViewBindings.findChildViewById(rootView, id);
      if (selectAll == null) {
        break missingId;
      }

      id = R.id.select_all_cb;
      TriStateCheckbox selectAllCb = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCb == null) {
        break missingId;
      }

      id = R.id.select_all_click_area;
      View selectAllClickArea = ViewBindings.findChildViewById(rootView, id);
      if (selectAllClickArea == null) {
        break missingId;
      }

      id = R.id.select_all_count;
      TextView selectAllCount = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCount == null) {
        break missingId;
      }

      id = R.id.select_all_tv;
      TextView selectAllTv = ViewBindings.findChildViewById(rootView, id);
      if (selectAllTv == null) {
        break missingId;
      }

      id = R.id.tab_folder;
      BottomNavigationView tabFolder = ViewBindings.findChildViewById(rootView, id);
      if (tabFolder == null) {
        break missingId;
      }

      id = R.id.tab_multi_select;
      BottomNavigationView tabMultiSelect = ViewBindings.findChildViewById(rootView, id);
      if (tabMultiSelect == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView goes in twice, as the private root and as the public coordinatorLayout field. Its
      // cast already succeeded at the top of the block, so this second cast cannot fail.
      return new ActivityRecordingListBinding((CoordinatorLayout) rootView, coordinatorLayout, collapsingToolbar, pager, searchView, selectAll, selectAllCb, selectAllClickArea, selectAllCount, selectAllTv, tabFolder, tabMultiSelect, toolbar);
    }
    // getResourceName gives the full package:type/entry name, so the message identifies the absent
    // view rather than printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never see a partly bound layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
