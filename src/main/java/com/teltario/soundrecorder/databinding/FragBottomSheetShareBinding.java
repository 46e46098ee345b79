/*
 * Wraps the share bottom sheet layout, rooted at a ConstraintLayout, and exposes four TextViews.
 * Both inflate overloads end in bind. Bind checks the four views in order, tvAudio, tvTitle,
 * tvTranscript and then tvTranscriptAndSummary, and creates the binding only if all are present.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FragBottomSheetShareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvAudio;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTranscript;

  @NonNull
  public final TextView tvTranscriptAndSummary;

  private FragBottomSheetShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvAudio, @NonNull TextView tvTitle, @NonNull TextView tvTranscript,
      @NonNull TextView tvTranscriptAndSummary) {
    this.rootView = rootView;
    this.tvAudio = tvAudio;
    this.tvTitle = tvTitle;
    this.tvTranscript = tvTranscript;
    this.tvTranscriptAndSummary = tvTranscriptAndSummary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragBottomSheetShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragBottomSheetShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent decides attachment below and, when
    // true, requires a non-null parent.
    View root = inflater.inflate(R.layout.frag_bottom_sheet_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragBottomSheetShareBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id set to that view's ID. For example, a layout missing
    // tvTranscript reports tvTranscript even if tvTranscriptAndSummary is also missing, because
    // lookups stop at the first gap.
    missingId: {
      id = R.id.tvAudio;
      TextView tvAudio = ViewBindings.findChildViewById(rootView, id);
      if (tvAudio == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTranscript;
      TextView tvTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscript == null) {
        break missingId;
      }

      id = R.id.tvTranscriptAndSummary;
      TextView tvTranscriptAndSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptAndSummary == null) {
        break missingId;
      }

      // Fails with a ClassCastException if the root is not a ConstraintLayout.
      return new FragBottomSheetShareBinding((ConstraintLayout) rootView, tvAudio, tvTitle,
          tvTranscript, tvTranscriptAndSummary);
    }
    // Turns the numeric ID into its resource name so the missing view is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
