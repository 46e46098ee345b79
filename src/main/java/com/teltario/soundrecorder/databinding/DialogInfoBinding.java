/*
 * Binds the five file-detail TextViews of the dialog_info layout, which sit under a FrameLayout
 * root: duration, location, modified, name and size. inflate creates the view tree and passes it
 * to bind. bind looks up the ids in that order and either returns a complete binding or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class DialogInfoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView infoFileDuration;

  @NonNull
  public final TextView infoFileLocation;

  @NonNull
  public final TextView infoFileModified;

  @NonNull
  public final TextView infoFileName;

  @NonNull
  public final TextView infoFileSize;

  /**
   * Private, so a binding exists only once bind has found all five text views.
   */
  private DialogInfoBinding(@NonNull FrameLayout rootView, @NonNull TextView infoFileDuration,
      @NonNull TextView infoFileLocation, @NonNull TextView infoFileModified,
      @NonNull TextView infoFileName, @NonNull TextView infoFileSize) {
    this.rootView = rootView;
    this.infoFileDuration = infoFileDuration;
    this.infoFileLocation = infoFileLocation;
    this.infoFileModified = infoFileModified;
    this.infoFileName = infoFileName;
    this.infoFileSize = infoFileSize;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the FrameLayout root is returned rather than the parent; if
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // If info_file_location is absent, id keeps that value and the remaining three lookups are
    // skipped, so the message names info_file_location alone.
    missingId: {
      id = R.id.info_file_duration;
      TextView infoFileDuration = ViewBindings.findChildViewById(rootView, id);
      if (infoFileDuration == null) {
        break missingId;
      }

      id = R.id.info_file_location;
      TextView infoFileLocation = ViewBindings.findChildViewById(rootView, id);
      if (infoFileLocation == null) {
        break missingId;
      }

      id = R.id.info_file_modified;
      TextView infoFileModified = ViewBindings.findChildViewById(rootView, id);
      if (infoFileModified == null) {
        break missingId;
      }

      id = R.id.info_file_name;
      TextView infoFileName = ViewBindings.findChildViewById(rootView, id);
      if (infoFileName == null) {
        break missingId;
      }

      id = R.id.info_file_size;
      TextView infoFileSize = ViewBindings.findChildViewById(rootView, id);
      if (infoFileSize == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with a ClassCastException after every
      // lookup has passed.
      return new DialogInfoBinding((FrameLayout) rootView, infoFileDuration, infoFileLocation,
          infoFileModified, infoFileName, infoFileSize);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
