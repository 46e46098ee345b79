/*
 * SurfaceView that shows a live recording-level wave on a translucent, on-top surface. The owner
 * feeds it state through setRecording, setRecorderService and setAmplitudeLevel. A WaveMainThread
 * started in surfaceCreated reads those fields each frame and updates amplitude and phase.
 * surfaceDestroyed sets stopped, interrupts the thread and waits for it.
 */
package com.teltario.soundrecorder.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.service.IRecorderService;

public class WaveMainView extends SurfaceView implements SurfaceHolder.Callback {

	float width;
	float frequency = 4.0f;
	/**
	 * Current level, written by the drawing thread; it starts at 1.0 and is clipped to 0.9
	 * whenever it is recomputed.
	 */
	float amplitude = 1.0f;
	int waveCount = 4;
	float speed = -1.8f;
	float phase = 0.0f;
	float density = 5.0f;
	float firstStrokeWidth = 2.0f;
    float strokeWidth = 1.0f;
    /**
     * When false, the thread draws flat lines whatever the service or level is.
     */
    boolean recording = false;
    /**
     * Fallback level, used only while recording with no service; the thread scales it by 1/3000.
     */
    int amplitudeLevel = 0;
    volatile boolean stopped = false;
    /**
     * When set, it takes priority over amplitudeLevel as the level source; it is cleared on
     * detach.
     */
    IRecorderService recorderService;
    
    float radius;
    
    SurfaceHolder holder;
    Paint paint;
    
    private WaveMainThread thread;
    private int waveColor;

    public WaveMainView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        waveColor = getResources().getColor(R.color.wave_color);
        paint.setColor(waveColor);
        recorderService = null;
        
        radius = paramContext.getResources().getDimension(R.dimen.wave_view_radius);
        
        getHolder().addCallback(this);
    }

    public final void setAmplitudeLevel(int amplitude) {
    	amplitudeLevel = amplitude;
    }

    public final void setRecorderService(IRecorderService recorderService) {
    	this.recorderService = recorderService;
    }

    public final boolean isRecording() {
        return recording;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Dropping the reference on detach stops the thread from polling the service; the thread
    	// tolerates it becoming null mid-frame.
    	recorderService = null;
	}
    
    public final void setRecording(boolean isRecording) {
    	this.recording = isRecording;
	}
    
    public final void setWidth(int width) {
        this.width = width;
    }

    public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1,
			int paramInt2, int paramInt3) {
	}
	
	/**
	 * A fresh thread is made for each surface, since a finished Thread cannot be restarted;
	 * stopped is reset first so the new loop keeps running.
	 */
	public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        stopped = false;
        thread = new com.teltario.soundrecorder.view.WaveMainThread(this);
        thread.start();
	}

    public void surfaceDestroyed(SurfaceHolder arg1) {
        // The thread must be out of its loop before this returns, because the surface may not be
        // drawn on after this callback; the join is retried so an interrupt on the calling thread
        // cannot cut the wait short.
        stopped = true;
        if (thread != null) {
          thread.interrupt();
          boolean retry = true;
          while (retry) {
            try {
              thread.join();
              retry = false;
            } catch (InterruptedException e) {
              // keep waiting until the old thread has left its loop
            }
          }
        }
    }
}
