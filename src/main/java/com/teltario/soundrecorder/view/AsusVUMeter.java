/*
 * Draws an animated circular level meter. Each frame reads the recorder service's peak amplitude
 * and maps it to a scale between 0.8 and 1.2 and an alpha between the MeterBase bounds. It then
 * draws a filled centre circle and the shrinking ripple rings (CircleItem) that sharp alpha rises
 * spawn. Rising values jump at once, falling values decay by a fixed step per frame, and the view
 * redraws itself every 70 ms while the service reports recording. setRecorderService starts the
 * cycle and detaching stops it.
 */
package com.teltario.soundrecorder.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.adapter.StateEnum;
import com.teltario.soundrecorder.service.IRecorderService;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class AsusVUMeter extends MeterBase {
    IRecorderService mService;

    public AsusVUMeter(Context context) {
        super(context);
        init(context);
    }

    public AsusVUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The circle drawable is decoded only to learn its width, which scales every radius drawn, and
     * the bitmap is then recycled.
     */
    void init(Context context) {
        circleItemsList = new ArrayList<CircleItem>();
        animcolor = context.getResources().getColor(R.color.recordanimationbg);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mService = null;

        mCurrentAngle = 0.0f;

        BitmapFactory.Options mBgOpt = new BitmapFactory.Options();
        mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.asus_ic_circle, mBgOpt);
        mOutHeight = mBgOpt.outHeight;
        mOutWidth = mBgOpt.outWidth;
        if (mBmp != null) {
            mBmp.recycle();
        }
    }

    /**
     * For dual-app layout the size comes from the smaller-screen drawable instead. This bitmap
     * stays in mBmp until the view is detached.
     */
    public void resize(boolean isdualapp) {
        if (isdualapp) {
            BitmapFactory.Options mBgOpt = new BitmapFactory.Options();
            mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.asus_ic_circle_dual, mBgOpt);
            if (mBmp != null) {
                mOutHeight = mBgOpt.outHeight;
                mOutWidth = mBgOpt.outWidth;
            }
        }
    }

    public void setRecorderService(IRecorderService service) {
        mService = service;
        invalidate();
    }

    /**
     * Clearing mService also stops the redraw loop, because onDraw only reschedules itself while a
     * service is set.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mBmp != null && !mBmp.isRecycled()) {
            mBmp.recycle();
            mBmp = null;
        }
        mService = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no service the frame uses the resting scale 0.8 and minAlpha 51.
        float angle = 0.8f;
        int tempalpha = minAlpha;

        try {
            if (mService != null) {
                // Peak amplitude is scaled by 32768 into 0 to 0.4. For example, 16384 gives cha
                // 0.2, angle 1.0 and tempalpha 51 + 0.2 / 0.4 × 102 = 102.
                float cha = 0.4f * mService.getMaxAmplitude() / 32768f;
                angle += cha;
                tempalpha = (int) (tempalpha + (cha / 0.4 * alphaspan));
            }
            // When not recording, the scale resets to the minimum. Alpha 255 is later capped to
            // maxAlpha 153, so an idle meter shows a solid resting circle.
            if (mService != null && mService.getState() != StateEnum.RECORDING_STATE) {
                mCurrentAngle = minAngle;
                tempalpha = 255;
            }

        } catch (RemoteException e) {
            // ignore
        }
        float preangle = 0;
        // A rise replaces the scale at once and remembers the old one as the ripple's start. A
        // fall drops by at most 0.03 per frame, and the result never exceeds maxAngle 1.2.
        if (angle > mCurrentAngle) {
            preangle = mCurrentAngle;
            mCurrentAngle = angle;
        } else {
            mCurrentAngle = Math.max(angle, mCurrentAngle - DROPOFF_STEP);
        }
        mCurrentAngle = Math.min(maxAngle, mCurrentAngle);

        // An alpha jump of more than 12 in one frame spawns a ripple that starts at the previous
        // alpha and scale.
        if (tempalpha > mCurrentAlpha) {
            if ((tempalpha - mCurrentAlpha) > 12) {
                CircleItem circleItem = new CircleItem(mCurrentAlpha, preangle, DROPOFF_STEP, maxAngle, mOutWidth);
                circleItemsList.add(circleItem);
            }
            mCurrentAlpha = tempalpha;
        } else {
            // A falling alpha drops by at most 0.03 × 102 ≈ 3 per frame.
            mCurrentAlpha = (int) Math.max(tempalpha, mCurrentAlpha - DROPOFF_STEP * alphaspan);
        }
        mCurrentAlpha = Math.min(maxAlpha, mCurrentAlpha);

        float tranx = getWidth() / 2.0f;
        float trany = getHeight() / 2.0f;
        // For example, a 200-pixel-wide bitmap at scale 1.0 gives radius 100 × 1.252 = 125.2.
        float radius = (mOutWidth / 2.0f) * 1.252f * mCurrentAngle;
        // Center Circle
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(animcolor);
        mPaint.setAlpha(mCurrentAlpha);
        canvas.drawCircle(tranx, trany, radius, mPaint);

        mPaint.setColor(animcolor);
        // Each draw also advances every ripple: CalcRadius subtracts 0.03 from its scale, so rings
        // shrink from frame to frame.
        for (CircleItem cItem : circleItemsList) {
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAlpha(cItem.alpha);
            cItem.CalcRadius();
            canvas.drawCircle(tranx, trany, cItem.radius, mPaint);
        }

        // A ripple is dropped after the frame in which its scale falls below 0.8, so rings never
        // draw smaller than the resting circle for long.
        Iterator<CircleItem> it = circleItemsList.iterator();
        while (it.hasNext()) {
            CircleItem ci = it.next();
            if (ci.angle < 0.8) {
                it.remove();
            }
        }

        try {
            // Redraws every 70 ms only while recording. Otherwise the animation stops until the
            // next invalidate.
            if (mService != null && mService.getState() == StateEnum.RECORDING_STATE) {
                postInvalidateDelayed(ANIMATION_INTERVAL);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
