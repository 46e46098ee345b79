/*
 * Gives typed access to the views of the custom notification layout. Under a RelativeLayout root
 * sit a title, a content line, an action container and seven image views: cancel, plus pause,
 * resume and stop, each with a second _play variant. inflate creates the tree from
 * R.layout.custom_notification and passes it to bind. bind checks the ten ids in a fixed order and
 * either returns a binding with every field set or throws a NullPointerException carrying the
 * first missing id's resource name.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class CustomNotificationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up from the root like every other view, so moving views into or out of this container
   * in the layout does not affect bind.
   */
  @NonNull
  public final LinearLayout notificationAction;

  @NonNull
  public final ImageView notificationCancel;

  @NonNull
  public final TextView notificationContent;

  /**
   * Each plain image view and its _play counterpart have separate ids and are checked
   * independently; a layout that has only one of the pair fails bind.
   */
  @NonNull
  public final ImageView notificationPause;

  @NonNull
  public final ImageView notificationPausePlay;

  @NonNull
  public final ImageView notificationResume;

  @NonNull
  public final ImageView notificationResumePlay;

  @NonNull
  public final ImageView notificationStop;

  @NonNull
  public final ImageView notificationStopPlay;

  @NonNull
  public final TextView notificationTitle;

  /**
   * Private, so only bind creates instances, and only after all ten lookups have succeeded.
   */
  private CustomNotificationBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout notificationAction, @NonNull ImageView notificationCancel,
      @NonNull TextView notificationContent, @NonNull ImageView notificationPause,
      @NonNull ImageView notificationPausePlay, @NonNull ImageView notificationResume,
      @NonNull ImageView notificationResumePlay, @NonNull ImageView notificationStop,
      @NonNull ImageView notificationStopPlay, @NonNull TextView notificationTitle) {
    this.rootView = rootView;
    this.notificationAction = notificationAction;
    this.notificationCancel = notificationCancel;
    this.notificationContent = notificationContent;
    this.notificationPause = notificationPause;
    this.notificationPausePlay = notificationPausePlay;
    this.notificationResume = notificationResume;
    this.notificationResumePlay = notificationResumePlay;
    this.notificationStop = notificationStop;
    this.notificationStopPlay = notificationStopPlay;
    this.notificationTitle = notificationTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is left detached with no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the RelativeLayout root itself comes back for bind to cast; a true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.custom_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomNotificationBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // Ids are checked from notification_action down to notification_title; a layout lacking both
    // notification_pause and notification_title therefore reports notification_pause, and the
    // later lookups never run.
    missingId: {
      id = R.id.notification_action;
      // ViewBindings.findChildViewById searches below rootView and yields null on no match, which
      // becomes the break.
      LinearLayout notificationAction = ViewBindings.findChildViewById(rootView, id);
      if (notificationAction == null) {
        break missingId;
      }

      id = R.id.notification_cancel;
      ImageView notificationCancel = ViewBindings.findChildViewById(rootView, id);
      if (notificationCancel == null) {
        break missingId;
      }

      id = R.id.notification_content;
      TextView notificationContent = ViewBindings.findChildViewById(rootView, id);
      if (notificationContent == null) {
        break missingId;
      }

      id = R.id.notification_pause;
      ImageView notificationPause = ViewBindings.findChildViewById(rootView, id);
      if (notificationPause == null) {
        break missingId;
      }

      id = R.id.notification_pause_play;
      ImageView notificationPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (notificationPausePlay == null) {
        break missingId;
      }

      id = R.id.notification_resume;
      ImageView notificationResume = ViewBindings.findChildViewById(rootView, id);
      if (notificationResume == null) {
        break missingId;
      }

      id = R.id.notification_resume_play;
      ImageView notificationResumePlay = ViewBindings.findChildViewById(rootView, id);
      if (notificationResumePlay == null) {
        break missingId;
      }

      id = R.id.notification_stop;
      ImageView notificationStop = ViewBindings.findChildViewById(rootView, id);
      if (notificationStop == null) {
        break missingId;
      }

      id = R.id.notification_stop_play;
      ImageView notificationStopPlay = ViewBindings.findChildViewById(rootView, id);
      if (notificationStopPlay == null) {
        break missingId;
      }

      id = R.id.notification_title;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a RelativeLayout, even though
      // every child was found.
      return new CustomNotificationBinding((RelativeLayout) rootView, notificationAction,
          notificationCancel, notificationContent, notificationPause, notificationPausePlay,
          notificationResume, notificationResumePlay, notificationStop, notificationStopPlay,
          notificationTitle);
    }
    // Only reached through a break; id still holds the failed lookup, and getResourceName gives
    // its package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
