/*
 * Drawing loop for WaveMainView that animates a level meter. Every 200 ms it clears the surface
 * and draws waveCount sine curves whose height follows the current recording level. The level
 * comes from the recorder service's getMaxAmplitude when a service is set, otherwise from the
 * amplitudeLevel field. It is scaled into waveView.amplitude, capped at 0.9, and set to 0 when not
 * recording. Each curve gets its own weight, opacity, stroke and color, and is pinched to zero at
 * both edges.
 */
package com.teltario.soundrecorder.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.RemoteException;

import com.teltario.soundrecorder.R;

final class WaveMainThread extends Thread {
	
	private WaveMainView waveView;

    WaveMainThread(WaveMainView paramSoundProgressWaveView) {
		this.waveView = paramSoundProgressWaveView;
	}

    public final void run() {
        try {
          do {
            Canvas canvas = this.waveView.holder.lockCanvas();
            if (canvas != null) {
              canvas.drawColor(0, PorterDuff.Mode.CLEAR);

              this.waveView.phase += this.waveView.speed;
              float maxAmplitude = 0;
              // When not recording the level drops to 0, so every curve lies flat on the center
              // line.
              if(waveView.recording == false) {
            	  waveView.amplitude = 0;
              } else {
            	  if(waveView.recorderService != null) {
            		  try {
		            	  maxAmplitude = waveView.recorderService.getMaxAmplitude();
		            	  // Scales the raw peak down: 4500 gives 0.45, and 20000 gives 2.0, which
		            	  // is clipped to 0.9.
		            	  waveView.amplitude = maxAmplitude/10000;
		            	  waveView.amplitude = waveView.amplitude > 0.9f ? 0.9f : waveView.amplitude;
	            	  }catch(RemoteException exception) {
	            		  exception.printStackTrace();
	            	  }catch(NullPointerException exception) {
	            		  // The service was released by the UI thread after the check above.
	            	  }
            	  } else {
		            	  // A zero level leaves the previous amplitude in place; otherwise 1500
		            	  // gives 0.5, and 3000 or more is clipped to 0.9.
		            	  if(waveView.amplitudeLevel != 0) {
		            		  waveView.amplitude = waveView.amplitudeLevel/3000f;
			            	  waveView.amplitude = waveView.amplitude > 0.9f ? 0.9f : waveView.amplitude;
		            	  }
            	  }
              }

              float centerY   = waveView.radius / 2.0f;
              float centerX   = waveView.width / 2.0f;
              // This pixel amplitude is 4 px less than the center line, so peaks stay inside the
              // view; it is separate from the 0 to 0.9 level field.
              float amplitude = centerY - 4.0f;
              
              Resources res = waveView.getResources();
              
              for (int i = 0; i < waveView.waveCount; i++) {
                // For 4 curves, opacity is 1, 0.75, 0.5 and 0.25.
                float opacity = 1.0f - (float)i / waveView.waveCount;
                // Gives weights of 1, 0.625, 0.25 and -0.125 for 4 curves, so the last curve is a
                // small inverted copy.
                float multiplier = opacity * 1.5f - 0.5F;
                multiplier = multiplier * waveView.amplitude;

                // Alpha is 1, 0.83, 0.67 and 0.5 for 4 curves; Math.min keeps it from exceeding 1.
                float alpha = Math.min(1.0f, opacity / 3.0f * 2.0f + 0.33333334F);
                waveView.paint.setAlpha((int)(255.0f * alpha));
                if(i == 0) {
                    waveView.paint.setStrokeWidth(waveView.firstStrokeWidth);
                } else {
                    waveView.paint.setStrokeWidth(waveView.strokeWidth);
                }
                // With 4 curves, the last two use the white color and the first two the main wave
                // color; the color is set on every pass because the Paint is shared.
                if(i == 2 || i == 3) {
                	waveView.paint.setColor(res.getColor(R.color.wave_white_color));
                } else {
                	waveView.paint.setColor(res.getColor(R.color.wave_color));
                }

                Path localPath = new Path();
                for (float x = 0.0f; x < waveView.width + waveView.density; x += waveView.density) {
                  // parabolic envelope: 1 at the center, 0 at both edges
                  float x1 = 1.0f / centerX * (x - centerX);
                  float y1 = (float)(-Math.pow(x1, 2.0) + 1.0);
                  // With frequency 4 the sine covers one full period across the width, and phase
                  // moves by speed each frame, so the wave scrolls.
                  float y2 = (float)(y1 * amplitude * multiplier * Math.sin(Math.PI * (x / waveView.width) * waveView.frequency / 2.0 + waveView.phase) + centerY);

                  if (x == 0.0f) {
                	  localPath.moveTo(x, y2);
                  } else {
                	  localPath.lineTo(x, y2);
                  }
                }
                
                canvas.drawPath(localPath, waveView.paint);
              }
              waveView.holder.unlockCanvasAndPost(canvas);
            }
            try {
				// An interrupt here is caught inside the loop, so the thread goes on to check
				// stopped rather than leaving through the outer catch.
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
          }while (!waveView.stopped);
        } catch (Exception localException) {
          localException.printStackTrace();
        }
    }
}
