/*
 * Wraps the floating window cancel layout, a FrameLayout whose single referenced child is the
 * ImageView dumpBtn. Both inflate overloads end in bind, which looks up that one child, throws if
 * it is absent, and otherwise builds the binding.
 */
package com.teltario.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.soundrecorder.R;

public final class FloatingWindowCancelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView dumpBtn;

  /**
   * Private; bind is the only caller and has already confirmed that dumpBtn exists.
   */
  private FloatingWindowCancelBinding(@NonNull FrameLayout rootView, @NonNull ImageView dumpBtn) {
    this.rootView = rootView;
    this.dumpBtn = dumpBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWindowCancelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWindowCancelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params without attaching; addView below attaches it only on
    // request.
    View root = inflater.inflate(R.layout.floating_window_cancel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWindowCancelBinding bind(@NonNull View rootView) {
    // id holds the last looked-up ID so a missing view can be reported by name.
    int id;
    // With one lookup, the only way out through the break is a missing dump_btn, so the error
    // always names that ID.
    missingId: {
      id = R.id.dump_btn;
      ImageView dumpBtn = ViewBindings.findChildViewById(rootView, id);
      if (dumpBtn == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or the cast throws ClassCastException.
      return new FloatingWindowCancelBinding((FrameLayout) rootView, dumpBtn);
    }
    // Resolves the ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
