/*
 * Gives touch feedback by tinting a background while a finger is down. normal_icon tints the
 * touched view share_blue at 60% alpha. actionbar_back tints a separate view given to the
 * constructor cornflower_blue. Lifting or cancelling clears that background. Returning false
 * leaves the event to the view's own click handling.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.soundrecorder.R;

public class ImageTouchListener implements View.OnTouchListener {

    public enum touchType {
        actionbar_back, normal_icon
    }

    private touchType mTouchType;
    private View mTouchView;

    /**
     * With this constructor actionbar_back has no view to tint, so it gives no feedback.
     */
    public ImageTouchListener(touchType tType) {
        mTouchType = tType;
    }

    public ImageTouchListener(touchType tType, View v) {
        mTouchType = tType;
        mTouchView = v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != null) {
            Context context = v.getContext();
            Resources resources = context.getResources();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (mTouchType == touchType.normal_icon) {
                        v.setBackgroundColor(resources.getColor(R.color.share_blue));
                        // 255 × 0.6 is cast to 153.
                        v.getBackground().setAlpha((int) (255 * 0.6));
                    } else if (mTouchType == touchType.actionbar_back) {
                        if (mTouchView != null) {
                            mTouchView.setBackgroundColor(resources.getColor(R.color.cornflower_blue));
                        }
                    }
                    break;
                }

                // The empty block falls through, so lifting a finger clears the tint the same way
                // a cancel does.
                case MotionEvent.ACTION_UP: {
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (mTouchType == touchType.normal_icon) {
                        // This removes whatever background the view had, not only the tint set on
                        // touch down.
                        v.setBackground(null);
                    } else if (mTouchType == touchType.actionbar_back) {
                        if (mTouchView != null) {
                            mTouchView.setBackground(null);
                        }
                    }
                }
            }
        }

        return false;
    }
}
