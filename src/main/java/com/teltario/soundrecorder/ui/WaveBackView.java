/*
 * Draws three translucent background sine waves on a transparent surface placed above the window,
 * repainting about five times per second from its own RenderThread. The surface callbacks control
 * that thread: surfaceCreated starts a new one and surfaceDestroyed sets the stop flag and
 * interrupts it. While running is true the waves are painted with alpha 0, and while it is false
 * with alpha 80.
 */
package com.teltario.soundrecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.soundrecorder.R;

import java.util.Random;

public class WaveBackView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    /**
     * Set by onLayout to the view's vertical extent, so width / 2 is the centre line the waves
     * oscillate around.
     */
    private float width;
    /**
     * Set to the horizontal extent; the sample loop walks x from 0 up to this value.
     */
    private float height;
    private float frequency = 4f;
    private int waveCount = 3;
    private float phaseStep = -0.5f;
    private float phase = 0f;
    private float sampleStep = 5f;
    private float strokeWidth = 1.0f;
    /**
     * Random walk for the first sine term: each frame adds phaseStep times a random fraction of 0
     * to 29/30, so it moves by 0 to about -0.48.
     */
    private float phaseOffset = 0.0f;
    private Paint paint;
    private int waveColor;
    /**
     * Starts true, so the waves are drawn at alpha 0 until set_run(false) is called.
     */
    private boolean running = true;
    private boolean stopped = false;
    private RenderThread thread;
    private Random random;

    public WaveBackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An on-top translucent surface cleared to transparent each frame lets the views
        // underneath show between the strokes.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        waveColor = getResources().getColor(R.color.wave_background);
        paint.setColor(waveColor);
        random = new Random();

        getHolder().addCallback(this);
    }

    public RenderThread getThread() {
        return thread;
    }

    @Override
    protected void onLayout(boolean xChanged, int left, int top, int right, int bottom) {
        super.onLayout(xChanged, left, top, right, bottom);
        width = bottom - top;
        height = right - left;
    }

    public void set_run(boolean value) {
        running = value;
    }

    /**
     * Each pass locks, clears, draws and posts the canvas, then sleeps 200 ms; a null canvas skips
     * drawing for that pass. An interrupt during sleep throws into the outer catch and ends the
     * loop.
     */
    class RenderThread extends Thread {
        public void run() {
            try {
                while (true) {
                    Canvas c = holder.lockCanvas();
                    float middle;
                    if (c != null) {
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        phase += phaseStep;
                        middle = width / 2;
                        // Keeps 4 px free at the edges, e.g. width 200 gives middle 100 and
                        // amplitude 96.
                        float amplitude = middle - 4;

                        paint.setStrokeWidth(strokeWidth);
                        paint.setStrokeWidth(strokeWidth);

                        if (running) {
                            paint.setAlpha(0);
                        } else {
                            paint.setAlpha(80);
                        }

                        phase += phaseStep;
                        phaseOffset += phaseStep * random.nextInt(30) / 30f;

                        // The waves differ only by j * 2 radians in the first sine term.
                        for (int j = 0; j < waveCount; j++) {
                            Path path = new Path();
                            // Samples every 5 px up to and including height when it is a multiple
                            // of 5, e.g. height 100 gives i = 0, 5, ..., 100.
                            for (float i = 0f; i < height + sampleStep; i += sampleStep) {
                                // x = i, y = A * sin(2.pi.f + w*t)
                                double scale = amplitude / 3.3;
                                // Sum of two sines, each scaled by amplitude / 3.3, e.g. amplitude
                                // 96 gives scale about 29.1 and a maximum swing of about 58 px
                                // from middle.
                                float y = (float) (Math.sin(i / height * Math.PI * frequency
                                        / 1.7 + j * 2 + phaseOffset) * scale + middle)
                                        + (float) (scale * Math.sin(i / height * Math.PI
                                        * frequency / 1.2 + phase));
                                // i is exactly 0 only on the first sample, which starts the path.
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
                    Thread.sleep(200);

                    // Checked after the sleep, so a stop request made during a frame still lets
                    // that frame be posted.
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
        // stopped is cleared before starting so the new thread does not leave its loop after the
        // first frame; a new Thread is created because a finished one cannot be restarted.
        stopped = false;
        thread = new RenderThread();
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag ends the loop after the current sleep, and the interrupt ends it at once if the
        // thread is sleeping.
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
        running = false;
    }
}
