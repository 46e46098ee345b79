/*
 * Binds the summary bottom sheet layout, whose root ConstraintLayout is exposed twice: once
 * through getRoot and once as the bottomSheet field. bind casts the root first, then finds
 * thirteen required children by id in a fixed order. It returns a binding only when all of them
 * are present and otherwise throws, naming the first absent id. Both inflate overloads end in
 * bind, and callers that already hold a root can call bind directly.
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
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FragmentBottomSheetSummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as rootView, so changes made through either field affect the one root
   * view.
   */
  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final ImageView btnCopy;

  @NonNull
  public final ImageView btnShare;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final Group groupBtns;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final RecyclerView rvSummary;

  /**
   * Typed as ImageView despite its name, so TextView methods are not available on it.
   */
  @NonNull
  public final ImageView tvBeta;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvNoSummaryAvailable;

  @NonNull
  public final TextView tvTimeLeft;

  @NonNull
  public final TextView tvTitle;

  private FragmentBottomSheetSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomSheet, @NonNull ImageView btnCopy,
      @NonNull ImageView btnShare, @NonNull ImageView dragHandle, @NonNull Group groupBtns,
      @NonNull Guideline guideline, @NonNull ImageView ivInfo, @NonNull ImageView ivTitle,
      @NonNull RecyclerView rvSummary, @NonNull ImageView tvBeta, @NonNull TextView tvInfo,
      @NonNull TextView tvNoSummaryAvailable, @NonNull TextView tvTimeLeft,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.btnCopy = btnCopy;
    this.btnShare = btnShare;
    this.dragHandle = dragHandle;
    this.groupBtns = groupBtns;
    this.guideline = guideline;
    this.ivInfo = ivInfo;
    this.ivTitle = ivTitle;
    this.rvSummary = rvSummary;
    this.tvBeta = tvBeta;
    this.tvInfo = tvInfo;
    this.tvNoSummaryAvailable = tvNoSummaryAvailable;
    this.tvTimeLeft = tvTimeLeft;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBottomSheetSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBottomSheetSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; a true attachToParent then adds the root and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_bottom_sheet_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBottomSheetSummaryBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of another type throws ClassCastException
      // before any child is checked and without the missing-id message.
      ConstraintLayout bottomSheet = (ConstraintLayout) rootView;

      id = R.id.btnCopy;
      // Only descendants of rootView are searched; each typed assignment throws ClassCastException
      // if the view under its id has another type.
      ImageView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        // Exits the labelled block to the throw, skipping every later lookup.
        break missingId;
      }

      id = R.id.btnShare;
      ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      ImageView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.groupBtns;
      Group groupBtns = ViewBindings.findChildViewById(rootView, id);
      if (groupBtns == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.ivInfo;
      ImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.rvSummary;
      RecyclerView rvSummary = ViewBindings.findChildViewById(rootView, id);
      if (rvSummary == null) {
        break missingId;
      }

      id = R.id.tvBeta;
      ImageView tvBeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBeta == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvNoSummaryAvailable;
      TextView tvNoSummaryAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSummaryAvailable == null) {
        break missingId;
      }

      id = R.id.tvTimeLeft;
      TextView tvTimeLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeLeft == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is cast again here, but it is the same object already held as bottomSheet.
      return new FragmentBottomSheetSummaryBinding((ConstraintLayout) rootView, bottomSheet,
          btnCopy, btnShare, dragHandle, groupBtns, guideline, ivInfo, ivTitle, rvSummary, tvBeta,
          tvInfo, tvNoSummaryAvailable, tvTimeLeft, tvTitle);
    }
    // Example: if every view but tvTimeLeft exists, id equals R.id.tvTimeLeft here and the message
    // names that resource; tvTitle is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
