/*
 * SurfaceView showing a slow decorative wave behind other content. It sets up a translucent,
 * on-top surface and a stroke Paint, and starts a WaveBackThread when the surface is created. That
 * thread reads and updates the package-visible fields directly. surfaceDestroyed sets stopped,
 * then interrupts and joins the thread.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.soundrecorder.R;

import java.util.Random;

public class WaveBackView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Drawing width in pixels, set through setWidth; the thread spans each curve from 0 to this
	 * value.
	 */
	float width;
    float frequency = 4.0f;
    int waveCount   = 3;
    float speed     = -0.5f;
    float phase     = 0.0f;
    float randomPhase     = 0.0f;
    float density   = 5.0f;
    float strokeWidth = 1.0f;
    
    /**
     * Read in pixels from a dimension resource; the thread uses half of it as the wave's center
     * line.
     */
    float radius;

    /**
     * Volatile because the UI thread writes it and the drawing thread polls it.
     */
    volatile boolean stopped = false;
    
    SurfaceHolder holder;
    Paint paint;
    Random random;
    
    private WaveBackThread thread;
    private int waveColor;

    public WaveBackView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
        // The on-top placement plus the translucent format let cleared pixels show what lies
        // beneath.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        waveColor = getResources().getColor(R.color.wave_gray_color);
		paint.setColor(waveColor);
        random = new Random();
        
        radius = paramContext.getResources().getDimension(R.dimen.wave_view_radius);
        
        getHolder().addCallback(this);
	}

    public final void setWidth(int width) {
        this.width = width;
    }
    
    public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1,
			int paramInt2, int paramInt3) {
	}
	
	public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        stopped = false;
        thread = new com.teltario.soundrecorder.view.WaveBackThread(this);
        thread.start();
	}

    public void surfaceDestroyed(SurfaceHolder arg1) {
        stopped = true;
        if (thread != null) {
          thread.interrupt();
          try {
              thread.join();
          } catch (InterruptedException e) {
              // Restores the interrupt flag and stops waiting, so this callback can return before
              // the thread finishes.
              Thread.currentThread().interrupt();
          }
        }
    }
}
