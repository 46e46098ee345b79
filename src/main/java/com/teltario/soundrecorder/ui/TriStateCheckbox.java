/*
 * Image-based checkbox with none, intermediate and checked states, each shown by its own drawable.
 * A click toggles it: none or intermediate becomes checked, and checked becomes none. The
 * intermediate state is therefore reachable only through setState. The listener hears every click
 * change, but setState changes only when notify is true. A disabled view draws its image at half
 * alpha.
 */
package com.teltario.soundrecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.teltario.soundrecorder.R;

/**
 * Simplified 3-state representative checkbox.
 * No animation implementation since we only show the representative result.
 */
public class TriStateCheckbox extends androidx.appcompat.widget.AppCompatImageView
    implements View.OnClickListener {
  /**
   * 3 state for representative checkbox.
   */
  public enum State {
    /**
     * Unchecked state.
     */
    NONE,
    /**
     * State that represent intermediate state, which is the half checked.
     */
    INTERMEDIATE,
    /**
     * Checked state.
     */
    CHECKED
  }

  public interface OnCheckChangeListener {
    void onCheckChanged(@NonNull State state);
  }

  /**
   * Null means changes go unreported.
   */
  private OnCheckChangeListener mOnCheckChangeListener;
  private State mState = State.NONE;

  /**
   * The view registers itself as its own click listener in init. Calling setOnClickListener from
   * outside replaces it and stops the toggling.
   */
  public TriStateCheckbox(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setOnClickListener(this);
    updateResource();
    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  }

  public void setCheckChangeListener(OnCheckChangeListener l) {
    mOnCheckChangeListener = l;
  }

  public void setState(@NonNull State state, boolean notify) {
    // Setting the current state again does nothing, not even a notification.
    if (mState == state) {
      return;
    }
    mState = state;
    updateResource();

    if (mOnCheckChangeListener != null && notify) {
      mOnCheckChangeListener.onCheckChanged(state);
    }
  }

  public State getState() {
    return mState;
  }

  private void updateResource() {
    switch (mState) {
      case NONE:
        setImageResource(R.drawable.ic_check_off);
        break;
      case CHECKED:
        setImageResource(R.drawable.ic_check_on);
        break;
      case INTERMEDIATE:
        setImageResource(R.drawable.ic_check_intermediate);
        break;
      default:
        /* Do nothing. */
    }
  }

  @Override
  public void onClick(View v) {
    switch (mState) {
      case INTERMEDIATE:
      case NONE:
        // Intermediate goes to checked, the same as none.
        mState = State.CHECKED;
        updateResource();
        if (mOnCheckChangeListener != null) {
          mOnCheckChangeListener.onCheckChanged(mState);
        }
        break;
      case CHECKED:
        mState = State.NONE;
        updateResource();
        if (mOnCheckChangeListener != null) {
          mOnCheckChangeListener.onCheckChanged(mState);
        }
        break;
      default:
        /* Do nothing. */
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (getDrawable() != null) {
      // Applied on every draw, so a change to enabled shows at the next redraw. 128 is about half
      // of the full 255.
      getDrawable().setAlpha(isEnabled() ? 255 : 128);
    }
    super.onDraw(canvas);
  }
}
