/*
 * Binds the three views of a custom list preference row, whose root is a TableRow, into final
 * fields. inflate builds the row from R.layout.custom_list_preference and hands it to bind. bind
 * returns a binding only when all three ids are found; otherwise it throws a NullPointerException
 * naming the first id that is missing.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class CustomListPreferenceBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  /**
   * Checked first in bind, so if it is absent the error names this id even when the text views are
   * missing as well.
   */
  @NonNull
  public final RadioButton customListViewRowSelectedIndicator;

  @NonNull
  public final TextView customListViewRowSubtextView;

  @NonNull
  public final TextView customListViewRowTextView;

  /**
   * Private, so only bind creates instances, after every lookup has succeeded.
   */
  private CustomListPreferenceBinding(@NonNull TableRow rootView,
      @NonNull RadioButton customListViewRowSelectedIndicator,
      @NonNull TextView customListViewRowSubtextView,
      @NonNull TextView customListViewRowTextView) {
    this.rootView = rootView;
    this.customListViewRowSelectedIndicator = customListViewRowSelectedIndicator;
    this.customListViewRowSubtextView = customListViewRowSubtextView;
    this.customListViewRowTextView = customListViewRowTextView;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomListPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomListPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the TableRow itself, which bind needs for
    // its cast.
    View root = inflater.inflate(R.layout.custom_list_preference, parent, false);
    // A true attachToParent needs a non-null parent here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomListPreferenceBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.custom_list_view_row_selected_indicator;
      RadioButton customListViewRowSelectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowSelectedIndicator == null) {
        break missingId;
      }

      id = R.id.custom_list_view_row_subtext_view;
      TextView customListViewRowSubtextView = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowSubtextView == null) {
        break missingId;
      }

      id = R.id.custom_list_view_row_text_view;
      TextView customListViewRowTextView = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowTextView == null) {
        break missingId;
      }

      // A root that is not a TableRow makes this cast throw a ClassCastException, even after all
      // three lookups have passed.
      return new CustomListPreferenceBinding((TableRow) rootView,
          customListViewRowSelectedIndicator, customListViewRowSubtextView,
          customListViewRowTextView);
    }
    // id still holds the lookup that failed; getResourceName turns it into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
