/*
 * Holds the shared animation state of meter views: step and frame-interval constants, the bounds
 * of the scale and alpha ranges, and the current scale, alpha and ripple list. A subclass reads
 * and updates these in its onDraw. This class draws nothing itself.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class MeterBase extends ImageView {
    static final float DROPOFF_STEP = 0.03f;
    static final long ANIMATION_INTERVAL = 70;

    int mCurrentAlpha = 255; // 0-255
    float mCurrentAngle;
    Matrix mMatrix = new Matrix();
    Paint mPaint;
    Bitmap mBmp = null;

    int mOutWidth = 0;
    int mOutHeight = 0;

    /**
     * The scale multiplies the base radius, so the circle grows at most 1.5 times its resting size
     * (1.2 / 0.8).
     */
    float minAngle = 0.8f;
    float maxAngle = 1.2f;
    int maxAlpha = 153;
    int minAlpha = 51;
    /**
     * This is fixed at 153 − 51 = 102 when the fields are initialized, so later changes to
     * maxAlpha or minAlpha do not update it.
     */
    int alphaspan = maxAlpha - minAlpha;
    int animcolor = 0;

    ArrayList<CircleItem> circleItemsList;

    public MeterBase(Context context) {
        super(context);
    }

    public MeterBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
