/*
 * Binds the player layout's waveform view, two time texts, list and two guidelines to typed fields
 * of an object rooted in a ConstraintLayout. Inflation feeds bind, which looks up six required
 * children in order. It throws naming the first absent one, so a returned binding never holds a
 * null view.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.player_page.PlayerWaveformView;

public final class FragmentPlayerGeneralBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvTime;

  /**
   * Held as PlayerWaveformView, so the lookup in bind throws ClassCastException if the view under
   * this id is of another class.
   */
  @NonNull
  public final PlayerWaveformView waveform;

  private FragmentPlayerGeneralBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline1, @NonNull Guideline guideline2, @NonNull RecyclerView rcv,
      @NonNull TextView tvDuration, @NonNull TextView tvTime,
      @NonNull PlayerWaveformView waveform) {
    this.rootView = rootView;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.rcv = rcv;
    this.tvDuration = tvDuration;
    this.tvTime = tvTime;
    this.waveform = waveform;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here; attaching is done separately and requires a non-null
    // parent when requested.
    View root = inflater.inflate(R.layout.fragment_player_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerGeneralBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.guideline1;
      Guideline guideline1 = ViewBindings.findChildViewById(rootView, id);
      if (guideline1 == null) {
        // The first missing view breaks out to the throw, leaving later ids unchecked.
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.waveform;
      PlayerWaveformView waveform = ViewBindings.findChildViewById(rootView, id);
      if (waveform == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentPlayerGeneralBinding((ConstraintLayout) rootView, guideline1, guideline2,
          rcv, tvDuration, tvTime, waveform);
    }
    // Example: if tv_duration is absent, id holds R.id.tv_duration, tv_time and waveform are never
    // looked up, and the message names tv_duration.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
