/*
 * Draws a sound-level meter: a filled circle whose size and opacity follow the recorder's peak
 * amplitude, plus extra rings added on sharp rises in opacity. setRecorder supplies the recorder
 * and triggers a draw, and while the recorder's state is 1, onDraw schedules itself again every 70
 * ms. Detaching recycles the bitmap and drops the recorder, after which onDraw draws nothing. The
 * decoded bitmap is not drawn here; only its width sets the circle's base radius.
 */
package com.teltario.soundrecorder.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.Recorder;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class VUMeter extends MeterBase {
    Recorder mService;

    public VUMeter(Context context) {
        super(context);
        init(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
    	circleItemsList = new ArrayList<CircleItem>();
    	animcolor = context.getResources().getColor(R.color.recordanimationbg);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mService = null;
        mCurrentAngle = 0.0f;

        BitmapFactory.Options mBgOpt = new BitmapFactory.Options();
        // Decoding with options also fills in the bitmap's dimensions, read just below.
        mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.asus_ic_circle, mBgOpt);
        mOutHeight = mBgOpt.outHeight;
        mOutWidth = mBgOpt.outWidth;
    }

    public void setRecorder(Recorder recorder) {
        mService = recorder;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mBmp != null && !mBmp.isRecycled()) {
            mBmp.recycle();
            mBmp = null;
        }
        
        mService = null;
        
        super.onDetachedFromWindow();
    }

    /**
     * Dimensions change only when the dual bitmap decodes; with false nothing is done.
     */
    public void resize(boolean isdualapp) {
        if (isdualapp) {
            BitmapFactory.Options mBgOpt = new BitmapFactory.Options();
            mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.asus_ic_circle_dual,
                    mBgOpt);
            if (mBmp != null) {
                mOutHeight = mBgOpt.outHeight;
                mOutWidth = mBgOpt.outWidth;
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBmp != null) {
            float angle = 0.8f;
            int tempalpha = minAlpha;
            if (mService != null) {
                // Maps amplitude to an extra 0 to 0.4 on the base 0.8; an amplitude of 16384 gives
                // 0.2, so angle 1.0 and alpha minAlpha plus half of alphaspan.
                float cha = 0.4f * mService.getMaxAmplitude() / 32768.0f;//0~0.4
                angle += cha;

                tempalpha = (int) (tempalpha + cha / 0.4 * alphaspan);
            }
            // Outside state 1 the circle is reset to its minimum size and drawn fully opaque.
            if (mService != null && mService.state() != 1) {
                mCurrentAngle = minAngle;
                tempalpha = 0xff;
            }

            float preangle = 0.0f;// 圆圈间隔，半径差——0.03
            // A rise jumps straight to the new size and remembers the old one for a spawned ring;
            // a fall shrinks by at most 0.03 per frame.
            if (angle > mCurrentAngle) {
                preangle = mCurrentAngle;
                mCurrentAngle = angle;
            } else {
                mCurrentAngle = Math.max(angle, mCurrentAngle - 0.03f);
            }
            mCurrentAngle = Math.min(maxAngle, mCurrentAngle);

            if (tempalpha > mCurrentAlpha) {
            	// Only a jump of more than 12 alpha steps spawns a ring, starting from the
            	// previous alpha and size.
            	if(tempalpha - mCurrentAlpha > 12){
                    CircleItem itcircle = new CircleItem(mCurrentAlpha, preangle, 0.03f, maxAngle, mOutWidth);
                    circleItemsList.add(itcircle);
            	}

                mCurrentAlpha = tempalpha;
            } else {
                // Opacity falls by 3 percent of alphaspan per frame, never below the new target.
                mCurrentAlpha = (int) Math.max(tempalpha,mCurrentAlpha- 0.03f*alphaspan);
            }
            mCurrentAlpha = Math.min(maxAlpha, mCurrentAlpha);

            float tranx = (float) getWidth() / 2.0f;
            float trany = (float) getHeight() / 2.0f;
            // With a 200 px bitmap and size 1.0 the radius is 125.2.
            float radius = mOutWidth / 2.0f * 1.252f * mCurrentAngle;// bitmap比圆环直径小，1.252000f其实是2/1.596

            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(animcolor);
            mPaint.setAlpha(mCurrentAlpha);
            canvas.drawCircle(tranx, trany, radius, mPaint);
            
            mPaint.setColor(animcolor);
            for (CircleItem cItem : circleItemsList) {
                mPaint.setAntiAlias(true);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setAlpha(cItem.alpha);
                
                // Each ring updates its own radius and size every frame before it is drawn.
                cItem.CalcRadius();
                canvas.drawCircle(tranx, trany, cItem.radius, mPaint);
            }
            Iterator<CircleItem> it = circleItemsList.iterator();
            while(it.hasNext()) {
            	CircleItem ci = it.next();
            	// Rings whose size has dropped below 0.8 are removed after this frame.
            	if(ci.angle < 0.8) {
            		it.remove();
            	}
            }
            
            if (mService != null && mService.state() == 1) {
                postInvalidateDelayed(70L);
            }
        }
    }
}
