/*
 * Background drawing loop for WaveBackView. Every 200 ms it locks the view's surface, clears it,
 * strokes waveCount faint sine curves whose phases drift, and posts the frame. All geometry and
 * animation state live in fields of the view. The loop ends once the view sets stopped, or when
 * any exception leaves the loop, including an interrupt during the sleep.
 */
package com.teltario.soundrecorder.view;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;

final class WaveBackThread extends Thread {
	
	private WaveBackView waveView;

    WaveBackThread(WaveBackView paramSoundProgressWaveView) {
		this.waveView = paramSoundProgressWaveView;
	}

    public final void run() {
        try {
          do {
            Canvas canvas = this.waveView.holder.lockCanvas();
            if (canvas != null) {
              // Clearing to transparent matters because the surface is translucent and each frame
              // is drawn from scratch.
              canvas.drawColor(0, PorterDuff.Mode.CLEAR);

              this.waveView.phase += this.waveView.speed;
              float centerY   = waveView.radius / 2.0f;
              float amplitude = centerY - 4.0f;
              
              waveView.paint.setStrokeWidth(waveView.strokeWidth);

              waveView.paint.setStrokeWidth(waveView.strokeWidth);
              waveView.paint.setAlpha(50);
              
		      // With this second step the phase advances by twice speed per frame, which is -1.0
		      // with the default -0.5.
		      waveView.phase += waveView.speed;
		      // randomPhase moves by a random fraction of speed, from 0 to 29/30, so the first
		      // sine term drifts unevenly.
		      waveView.randomPhase += waveView.speed * waveView.random.nextInt(30) / 30.0f;
              for (int w = 0;w < waveView.waveCount;w++) {
                Path localPath = new Path();
                for (float x = 0.0f; x < this.waveView.width + waveView.density; x += waveView.density) {
                  // Sum of two sines, each of amplitude/3.3, around centerY; curve w is shifted by
                  // 2w radians in the first term, so the curves separate.
                  float y = (float)(amplitude/3.3 * Math.sin(Math.PI * (x / waveView.width) * waveView.frequency / 1.7 + w*2 + waveView.randomPhase)+ centerY) 
                		  + (float)(amplitude/3.3 * Math.sin(Math.PI * (x / waveView.width) * waveView.frequency / 1.2+ waveView.phase));
                  if (x == 0.0f)
                    localPath.moveTo(x, y);
                  else
        	        localPath.lineTo(x, y);
                }
                canvas.drawPath(localPath, waveView.paint);
              }
              waveView.holder.unlockCanvasAndPost(canvas);
            }
            // The sleep also runs when lockCanvas returned null, so an unavailable surface is
            // retried every 200 ms until stopped.
            Thread.sleep(200L);
          }while (!waveView.stopped);
        } catch (Exception localException) {
          localException.printStackTrace();
        }
    }
}
