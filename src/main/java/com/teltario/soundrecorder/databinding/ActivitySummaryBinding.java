/*
 * Holds typed references to the views of the summary activity layout, so callers use fields
 * instead of looking views up by id. Every instance comes from bind. bind can be called on an
 * existing view tree, or through inflate, which first builds the tree from
 * R.layout.activity_summary. bind looks up each required child id in a fixed order. It either
 * returns a binding with every field set or throws a NullPointerException naming the first id it
 * could not find. The root must be a ConstraintLayout, and the translateWidget child is wrapped in
 * its own nested binding.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot. Every public field is
 * final and set once in the constructor, so a binding never changes which views it points to.
 */
public final class ActivitySummaryBinding implements ViewBinding {
  /**
   * The root view, kept private and exposed only through getRoot with its concrete
   * ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbarLayout;

  /**
   * Same object as rootView: bind casts the root instead of looking up a child, so this field
   * never differs from getRoot().
   */
  @NonNull
  public final ConstraintLayout container;

  /**
   * A ConstraintLayout Group; changing its visibility applies to the views it references rather
   * than to a view of its own.
   */
  @NonNull
  public final Group groupInfo;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final ImageView ivTranslatedByGoogle;

  @NonNull
  public final Group languageModelDownloading;

  @NonNull
  public final View languageModelDownloadingBg;

  @NonNull
  public final Group languageModelNotDownload;

  @NonNull
  public final View languageModelNotDownloadBg;

  @NonNull
  public final CoordinatorLayout nestedScrollView;

  @NonNull
  public final ProgressBar progressBarSpinner;

  @NonNull
  public final RecyclerView rvSummary;

  @NonNull
  public final Toolbar toolbar;

  /**
   * A nested binding built from the translateWidget child view, so that layout's inner views are
   * reached through this object, not through fields here.
   */
  @NonNull
  public final TranslateWidgetBinding translateWidget;

  @NonNull
  public final ImageView tvBeta;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvInfoWhenBasicLang;

  @NonNull
  public final TextView tvLanguageModelDownloading;

  @NonNull
  public final TextView tvLanguageModelNotDownload;

  @NonNull
  public final TextView tvLanguageModelNotDownloadLink;

  @NonNull
  public final TextView tvNoSummaryAvailable;

  @NonNull
  public final TextView tvTimeLeft;

  @NonNull
  public final TextView tvTitle;

  private ActivitySummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull TextView btnCancel,
      @NonNull CollapsingToolbarLayout collapsingToolbarLayout,
      @NonNull ConstraintLayout container, @NonNull Group groupInfo, @NonNull Guideline guideline,
      @NonNull ImageView ivInfo, @NonNull ImageView ivTranslatedByGoogle,
      @NonNull Group languageModelDownloading, @NonNull View languageModelDownloadingBg,
      @NonNull Group languageModelNotDownload, @NonNull View languageModelNotDownloadBg,
      @NonNull CoordinatorLayout nestedScrollView, @NonNull ProgressBar progressBarSpinner,
      @NonNull RecyclerView rvSummary, @NonNull Toolbar toolbar,
      @NonNull TranslateWidgetBinding translateWidget, @NonNull ImageView tvBeta,
      @NonNull TextView tvInfo, @NonNull TextView tvInfoWhenBasicLang,
      @NonNull TextView tvLanguageModelDownloading,
      @NonNull TextView tvLanguageModelNotDownload, @NonNull TextView tvLanguageModelNotDownloadLink,
      @NonNull TextView tvNoSummaryAvailable, @NonNull TextView tvTimeLeft,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnCancel = btnCancel;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.container = container;
    this.groupInfo = groupInfo;
    this.guideline = guideline;
    this.ivInfo = ivInfo;
    this.ivTranslatedByGoogle = ivTranslatedByGoogle;
    this.languageModelDownloading = languageModelDownloading;
    this.languageModelDownloadingBg = languageModelDownloadingBg;
    this.languageModelNotDownload = languageModelNotDownload;
    this.languageModelNotDownloadBg = languageModelNotDownloadBg;
    this.nestedScrollView = nestedScrollView;
    this.progressBarSpinner = progressBarSpinner;
    this.rvSummary = rvSummary;
    this.toolbar = toolbar;
    this.translateWidget = translateWidget;
    this.tvBeta = tvBeta;
    this.tvInfo = tvInfo;
    this.tvInfoWhenBasicLang = tvInfoWhenBasicLang;
    this.tvLanguageModelDownloading = tvLanguageModelDownloading;
    this.tvLanguageModelNotDownload = tvLanguageModelNotDownload;
    this.tvLanguageModelNotDownloadLink = tvLanguageModelNotDownloadLink;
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
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than the
    // parent; a given parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_summary, parent, false);
    // Attaching is done by hand after inflation, so a true attachToParent needs a non-null parent
    // for the addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on every inflate path, so a layout missing a required id fails here at inflation
    // rather than later at first use.
    return bind(root);
  }

  @NonNull
  public static ActivitySummaryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // Lookups stop at the first null, so only one missing id is ever reported: if both ivInfo and
    // tvTitle were absent, the message would name ivInfo, because it is checked first.
    missingId: {
      id = R.id.appBarLayout;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // nothing matches; the check below turns that null into a break.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.collapsingToolbarLayout;
      CollapsingToolbarLayout collapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarLayout == null) {
        break missingId;
      }

      // Not looked up, so no id check guards it; a root that isn't a ConstraintLayout fails here
      // with a ClassCastException instead of the missing-view error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.groupInfo;
      Group groupInfo = ViewBindings.findChildViewById(rootView, id);
      if (groupInfo == null) {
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

      id = R.id.ivTranslatedByGoogle;
      ImageView ivTranslatedByGoogle = ViewBindings.findChildViewById(rootView, id);
      if (ivTranslatedByGoogle == null) {
        break missingId;
      }

      id = R.id.languageModelDownloading;
      Group languageModelDownloading = ViewBindings.findChildViewById(rootView, id);
      if (languageModelDownloading == null) {
        break missingId;
      }

      id = R.id.languageModelDownloadingBg;
      View languageModelDownloadingBg = ViewBindings.findChildViewById(rootView, id);
      if (languageModelDownloadingBg == null) {
        break missingId;
      }

      id = R.id.languageModelNotDownload;
      Group languageModelNotDownload = ViewBindings.findChildViewById(rootView, id);
      if (languageModelNotDownload == null) {
        break missingId;
      }

      id = R.id.languageModelNotDownloadBg;
      View languageModelNotDownloadBg = ViewBindings.findChildViewById(rootView, id);
      if (languageModelNotDownloadBg == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      CoordinatorLayout nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.progressBarSpinner;
      ProgressBar progressBarSpinner = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSpinner == null) {
        break missingId;
      }

      id = R.id.rvSummary;
      RecyclerView rvSummary = ViewBindings.findChildViewById(rootView, id);
      if (rvSummary == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.translateWidget;
      // Kept as a plain View because its only use is building the nested binding on the next line.
      View translateWidget = ViewBindings.findChildViewById(rootView, id);
      if (translateWidget == null) {
        break missingId;
      }
      // The nested binding is created before the remaining lookups, so it is discarded if a later
      // view turns out to be missing.
      TranslateWidgetBinding binding_translateWidget = TranslateWidgetBinding.bind(translateWidget);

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

      id = R.id.tvInfoWhenBasicLang;
      TextView tvInfoWhenBasicLang = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoWhenBasicLang == null) {
        break missingId;
      }

      id = R.id.tvLanguageModelDownloading;
      TextView tvLanguageModelDownloading = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageModelDownloading == null) {
        break missingId;
      }

      id = R.id.tvLanguageModelNotDownload;
      TextView tvLanguageModelNotDownload = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageModelNotDownload == null) {
        break missingId;
      }

      id = R.id.tvLanguageModelNotDownloadLink;
      TextView tvLanguageModelNotDownloadLink = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageModelNotDownloadLink == null) {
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

      // Reached only when all lookups succeed; the root is cast again for the rootView field, and
      // the same object also goes in as container.
      return new ActivitySummaryBinding((ConstraintLayout) rootView, appBarLayout, btnCancel,
          collapsingToolbarLayout, container, groupInfo, guideline, ivInfo, ivTranslatedByGoogle,
          languageModelDownloading, languageModelDownloadingBg, languageModelNotDownload,
          languageModelNotDownloadBg, nestedScrollView, progressBarSpinner, rvSummary, toolbar,
          binding_translateWidget, tvBeta, tvInfo, tvInfoWhenBasicLang, tvLanguageModelDownloading,
          tvLanguageModelNotDownload, tvLanguageModelNotDownloadLink, tvNoSummaryAvailable,
          tvTimeLeft, tvTitle);
    }
    // Only reached by a break, with id still holding the failed lookup; getResourceName turns the
    // number into its package:type/entry name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; the caller gets this exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
