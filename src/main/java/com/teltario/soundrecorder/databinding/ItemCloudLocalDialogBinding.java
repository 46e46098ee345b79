/*
 * Binds a dialog layout rooted in a ScrollView that holds three parallel options (ask, offline,
 * online). Each option is a ConstraintLayout row with a RadioButton, a title TextView and a second
 * TextView, giving twelve bound children in all. inflate builds the tree and hands it to bind.
 * bind resolves every child in a fixed order and either returns a binding holding all of them as
 * final fields or throws, naming the first id it could not find. The binding only holds references
 * and coordinates no state among the radio buttons.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class ItemCloudLocalDialogBinding implements ViewBinding {
  /**
   * The root is kept typed as ScrollView so that getRoot can return the concrete type without a
   * cast at call sites.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ConstraintLayout llAsk;

  @NonNull
  public final ConstraintLayout llOffline;

  @NonNull
  public final ConstraintLayout llOnline;

  @NonNull
  public final RadioButton rbAsk;

  @NonNull
  public final RadioButton rbOffline;

  @NonNull
  public final RadioButton rbOnline;

  @NonNull
  public final TextView tvAsk;

  @NonNull
  public final TextView tvAskTitle;

  @NonNull
  public final TextView tvOffline;

  @NonNull
  public final TextView tvOfflineTitle;

  @NonNull
  public final TextView tvOnline;

  @NonNull
  public final TextView tvOnlineTitle;

  /**
   * The constructor is private, so instances come only from bind, which passes a non-null
   * reference for every field.
   */
  private ItemCloudLocalDialogBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout llAsk, @NonNull ConstraintLayout llOffline,
      @NonNull ConstraintLayout llOnline, @NonNull RadioButton rbAsk,
      @NonNull RadioButton rbOffline, @NonNull RadioButton rbOnline, @NonNull TextView tvAsk,
      @NonNull TextView tvAskTitle, @NonNull TextView tvOffline, @NonNull TextView tvOfflineTitle,
      @NonNull TextView tvOnline, @NonNull TextView tvOnlineTitle) {
    this.rootView = rootView;
    this.llAsk = llAsk;
    this.llOffline = llOffline;
    this.llOnline = llOnline;
    this.rbAsk = rbAsk;
    this.rbOffline = rbOffline;
    this.rbOnline = rbOnline;
    this.tvAsk = tvAsk;
    this.tvAskTitle = tvAskTitle;
    this.tvOffline = tvOffline;
    this.tvOfflineTitle = tvOfflineTitle;
    this.tvOnline = tvOnline;
    this.tvOnlineTitle = tvOnlineTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCloudLocalDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the layout's root gets no parent-derived layout params, so whoever adds
    // it to a container later decides its sizing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCloudLocalDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Attaching happens through addView below, and the tree
    // is bound afterwards either way.
    View root = inflater.inflate(R.layout.item_cloud_local_dialog, parent, false);
    // attachToParent true with a null parent reaches parent.addView on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCloudLocalDialogBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that the error path after it can still read the
    // last id that was tried.
    int id;
    // Every successful path returns from inside this block, so control only reaches the code after
    // it through a break on a missing view.
    missingId: {
      id = R.id.ll_ask;
      // Each lookup assigns id first, which keeps id equal to the view being searched for. When,
      // say, ll_ask exists but ll_offline does not, the break leaves id at R.id.ll_offline.
      ConstraintLayout llAsk = ViewBindings.findChildViewById(rootView, id);
      if (llAsk == null) {
        break missingId;
      }

      id = R.id.ll_offline;
      ConstraintLayout llOffline = ViewBindings.findChildViewById(rootView, id);
      if (llOffline == null) {
        break missingId;
      }

      id = R.id.ll_online;
      ConstraintLayout llOnline = ViewBindings.findChildViewById(rootView, id);
      if (llOnline == null) {
        break missingId;
      }

      id = R.id.rb_ask;
      RadioButton rbAsk = ViewBindings.findChildViewById(rootView, id);
      if (rbAsk == null) {
        break missingId;
      }

      id = R.id.rb_offline;
      RadioButton rbOffline = ViewBindings.findChildViewById(rootView, id);
      if (rbOffline == null) {
        break missingId;
      }

      id = R.id.rb_online;
      RadioButton rbOnline = ViewBindings.findChildViewById(rootView, id);
      if (rbOnline == null) {
        break missingId;
      }

      id = R.id.tv_ask;
      TextView tvAsk = ViewBindings.findChildViewById(rootView, id);
      if (tvAsk == null) {
        break missingId;
      }

      id = R.id.tv_ask_title;
      TextView tvAskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAskTitle == null) {
        break missingId;
      }

      id = R.id.tv_offline;
      TextView tvOffline = ViewBindings.findChildViewById(rootView, id);
      if (tvOffline == null) {
        break missingId;
      }

      id = R.id.tv_offline_title;
      TextView tvOfflineTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineTitle == null) {
        break missingId;
      }

      id = R.id.tv_online;
      TextView tvOnline = ViewBindings.findChildViewById(rootView, id);
      if (tvOnline == null) {
        break missingId;
      }

      id = R.id.tv_online_title;
      TextView tvOnlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineTitle == null) {
        break missingId;
      }

      // The cast runs only after all twelve lookups succeed. A root that is not a ScrollView
      // therefore throws ClassCastException rather than the missing-view error.
      return new ItemCloudLocalDialogBinding((ScrollView) rootView, llAsk, llOffline, llOnline,
          rbAsk, rbOffline, rbOnline, tvAsk, tvAskTitle, tvOffline, tvOfflineTitle, tvOnline,
          tvOnlineTitle);
    }
    // Only the first missing id in lookup order is reported, even when several are absent. Adding
    // or removing one shifts which name appears.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
