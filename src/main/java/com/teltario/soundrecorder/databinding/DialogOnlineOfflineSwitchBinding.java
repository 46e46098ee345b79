/*
 * Wraps the online/offline switch dialog layout, whose root is a ScrollView, and holds typed
 * references to its ten named child views. Both inflate overloads end in bind. Bind looks up every
 * child by ID, stops at the first one that is missing, and calls the private constructor only
 * after all ten are found. All fields are final and set once, so the references stay tied to the
 * one view tree that was bound.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.google.android.material.textview.MaterialTextView;

public final class DialogOnlineOfflineSwitchBinding implements ViewBinding {
  /**
   * The layout root, kept private and exposed only through getRoot with its concrete ScrollView
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout llOffline;

  @NonNull
  public final LinearLayout llOnline;

  @NonNull
  public final RadioButton rbOffline;

  @NonNull
  public final RadioButton rbOnline;

  @NonNull
  public final MaterialTextView tvInfo;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvOffline;

  @NonNull
  public final TextView tvOfflineTitle;

  @NonNull
  public final TextView tvOnline;

  @NonNull
  public final TextView tvOnlineTitle;

  /**
   * The constructor is private so every instance comes from bind, which has already checked that
   * none of the child views is null.
   */
  private DialogOnlineOfflineSwitchBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout llOffline, @NonNull LinearLayout llOnline,
      @NonNull RadioButton rbOffline, @NonNull RadioButton rbOnline,
      @NonNull MaterialTextView tvInfo, @NonNull TextView tvMessage, @NonNull TextView tvOffline,
      @NonNull TextView tvOfflineTitle, @NonNull TextView tvOnline,
      @NonNull TextView tvOnlineTitle) {
    this.rootView = rootView;
    this.llOffline = llOffline;
    this.llOnline = llOnline;
    this.rbOffline = rbOffline;
    this.rbOnline = rbOnline;
    this.tvInfo = tvInfo;
    this.tvMessage = tvMessage;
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

  /**
   * Same as the three-argument form with no parent and no attachment, so the root gets no layout
   * params from a parent.
   */
  @NonNull
  public static DialogOnlineOfflineSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOnlineOfflineSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can build layout params from
    // it without adding the view; attaching happens on the next step instead.
    View root = inflater.inflate(R.layout.dialog_online_offline_switch, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOnlineOfflineSwitchBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // A lookup that returns null breaks out of this block while id still holds that lookup's ID,
    // so reaching the return means all ten were found. Lookups run in a fixed order, so if both
    // ll_offline and ll_online are missing, only ll_offline is reported.
    missingId: {
      id = R.id.ll_offline;
      LinearLayout llOffline = ViewBindings.findChildViewById(rootView, id);
      if (llOffline == null) {
        break missingId;
      }

      id = R.id.ll_online;
      LinearLayout llOnline = ViewBindings.findChildViewById(rootView, id);
      if (llOnline == null) {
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

      id = R.id.tv_info;
      MaterialTextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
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

      // The cast assumes the layout root is a ScrollView; any other root type fails here with a
      // ClassCastException.
      return new DialogOnlineOfflineSwitchBinding((ScrollView) rootView, llOffline, llOnline,
          rbOffline, rbOnline, tvInfo, tvMessage, tvOffline, tvOfflineTitle, tvOnline,
          tvOnlineTitle);
    }
    // Turns the numeric ID into its full resource name so the exception names the missing view
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
