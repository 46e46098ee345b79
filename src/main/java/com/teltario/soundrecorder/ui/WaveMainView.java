/*
 * Draws four sine waves on a transparent surface, with heights that follow the current recording
 * level and a parabolic envelope that pins them to the centre line at both edges. The level comes
 * from RecorderService.getAmplitude when a service has been set through setmService, and otherwise
 * from the last value passed to setMesgAmplitude. After set_run(false) the waves flatten to a
 * straight line. surfaceCreated starts a RenderThread that repaints every 200 ms, and
 * surfaceDestroyed stops it and waits for it to end before returning.
 */
package com.teltario.soundrecorder.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.service.RecorderService;

public class WaveMainView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private float width;
    private float height;
    private float frequency = 4f;
    /**
     * Normalised level in the range 0 to 0.9; it keeps the previous frame's value when no new
     * reading arrives.
     */
    private float amplitude = 1f;
    private int waveCount = 4;
    private float phaseStep = -1.8f;
    private float phase = 0f;
    private float sampleStep = 5f;
    private float firstStrokeWidth = 2.0f;
    private float strokeWidth = 1.0f;
    private Paint paint;
    private int count = 0;
    private int waveColor;
    private boolean running = false;
    private RecorderService service;
    private int micAmplitude = 0;
    private boolean stopped = false;
    private RenderThread thread;
    private boolean idle = false;

    public WaveMainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        waveColor = getResources().getColor(R.color.wave);
        paint.setColor(waveColor);
        service = null;

        getHolder().addCallback(this);
    }

    public RenderThread getThread() {
        return thread;
    }

    public boolean get_run() {
        return running;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once the service is cleared, the render loop falls back to micAmplitude.
        service = null;
    }

    @Override
    protected void onLayout(boolean xChanged, int left, int top, int right, int bottom) {
        super.onLayout(xChanged, left, top, right, bottom);
        width = bottom - top;
        height = right - left;
    }

    public void setCount(int i) {
        count = i;
    }

    public void setMesgAmplitude(int i) {
        micAmplitude = i;
    }

    public void set_run(boolean value) {
        running = value;
    }

    public void setmService(RecorderService rService) {
        service = rService;
    }

    class RenderThread extends Thread {
        public void run() {
            try {
                while (true) {

                    Canvas c = holder.lockCanvas();
                    float middle;

                    if (c != null) {
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        phase += phaseStep;
                        // A level of 0 makes lamda 0 for every wave, so all of them draw as a flat
                        // line at middle.
                        if (!running) {
                            amplitude = 0;
                            idle = true;
                        } else {
                            if (service != null) {
                                try {
                                    // Service level scaled by 1/10000 and capped at 0.9, e.g. 4500
                                    // gives 0.45 and 12000 gives 0.9.
                                    amplitude = (float)service.getAmplitude() / 10000;
                                    amplitude = amplitude > 0.9f ? 0.9f : amplitude;

                                } catch (RemoteException e) {
                                    // After a failed remote call the previous amplitude is kept.
                                    e.printStackTrace();
                                }
                            } else if (micAmplitude != 0) {
                                // The fallback uses a divisor of 3000, e.g. 1500 gives 0.5; when
                                // micAmplitude is 0 the previous amplitude stays.
                                amplitude = (float) micAmplitude / 3000;
                                amplitude = amplitude > 0.9f ? 0.9f : amplitude;
                            }
                        }

                        middle = width / 2;
                        // Half the horizontal extent, the centre the envelope is built around.
                        float amplitudeWidth = height / 2;
                        // Keeps 4 px free from the top and bottom edges.
                        float maxAmplitude = middle - 4;

                        Resources res = getResources();

                        for (int j = 0; j < waveCount; j++) {
                            // base runs 1, 0.75, 0.5, 0.25 for j = 0 to 3, so lamda is amplitude
                            // times 1.0, 0.625, 0.25 and -0.125, which draws the last wave
                            // inverted.
                            float base = 1 - (float) j / waveCount;
                            float lamda = (base * 1.5f - 0.5f) * amplitude;
                            float mathUp = base / 3 * 2;
                            float mathDown = 1f / 3;
                            // Gives 1, 0.833, 0.667 and 0.5, which become alpha 255, 212, 170 and
                            // 127.
                            float alphan = Math.min(1f, mathUp + mathDown);

                            if (j == 0) {
                                paint.setStrokeWidth(firstStrokeWidth);
                            } else {
                                paint.setStrokeWidth(strokeWidth);
                            }

                            // setColor also replaces the alpha, so setAlpha has to follow it;
                            // waves 2 and 3 use the second background colour.
                            if (j == 2 || j == 3) {
                                paint.setColor(res
                                        .getColor(R.color.second_wave_background));
                            } else {
                                paint.setColor(res.getColor(R.color.wave));
                            }
                            paint.setAlpha((int) (255 * alphan));

                            Path path = new Path();
                            for (float i = 0f; i < height + sampleStep; i += sampleStep) {
                                // parabolic envelope that is 1 in the middle and 0 at both edges
                                float x = (i - amplitudeWidth);
                                // Maps i to the range -1 to 1 across the width, e.g. height 400
                                // and i = 100 give -0.5, which becomes an envelope of 0.75.
                                x = 1 / amplitudeWidth * x;
                                x = (float) (-Math.pow(x, 2) + 1);
                                // x = i, y = A * sin(2.pi.f + w*t)
                                float y = (float) (x * maxAmplitude * lamda
                                        * Math.sin(i / height * Math.PI * frequency
                                        / 2
                                        + phase) + middle);

                                if (i == 0) {
                                    path.moveTo(i, y);
                                } else {
                                    path.lineTo(i, y);
                                }
                            }
                            c.drawPath(path, paint);
                        }

                        holder.unlockCanvasAndPost(c);
                    }
                    // An interrupt during sleep is caught here, so the loop ends through the
                    // stopped check below.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (stopped) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Clearing stopped first keeps the fresh thread running; a new Thread is needed for each
        // surface.
        stopped = false;
        thread = new RenderThread();
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // join waits until the render loop exits so that nothing draws after this callback
        // returns; if the wait is itself interrupted, the current thread's interrupt status is
        // restored.
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
