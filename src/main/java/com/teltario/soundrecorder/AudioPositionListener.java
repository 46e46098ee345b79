/*
 * Drains captured audio from an AudioRecord on each periodic notification, appends it to the
 * AsusMediaRecorder's WAV output and raises peakAmplitude to the largest sample seen, all through
 * that recorder's shared fields.
 */
package com.teltario.soundrecorder;

import android.media.AudioRecord;

import java.io.IOException;

final class AudioPositionListener implements AudioRecord.OnRecordPositionUpdateListener {
    private AsusMediaRecorder recorder;

    AudioPositionListener(AsusMediaRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onMarkerReached(AudioRecord audioRecord) {
    }

    @Override
    public final void onPeriodicNotification(AudioRecord audioRecord) {
        if (recorder.audioRecord != null) {
            try {
                int bytesRead = recorder.audioRecord.read(recorder.buffer, 0, recorder.buffer.length);
                // A zero or negative count means nothing usable was read, so nothing is written
                // and the peak is left as it was.
                if (bytesRead <= 0) {
                    return;
                }
                // The file write and the byte counter change together under writeLock, so code
                // holding the same lock sees a count that matches the file.
                synchronized (recorder.writeLock) {
                    recorder.wavFile.write(recorder.buffer, 0, bytesRead);
                    recorder.bytesWritten += bytesRead;
                }
                if (recorder.bitsPerSample == 16) {
                    // For 16-bit audio each pair of bytes forms one sample, so a 4096-byte buffer
                    // gives 2048 samples to compare.
                    for (int i = 0; i < (recorder.buffer.length / 2); i++) {
                        short curSample = AsusMediaRecorder.access$2700(recorder, recorder.buffer[i * 2], recorder.buffer[i * 2 + 1]);
                        if (curSample > recorder.peakAmplitude) {
                            recorder.peakAmplitude = curSample;
                        }
                    }
                } else {
                    for (int i = 0; i < recorder.buffer.length; i++) {
                        if (recorder.buffer[i] > recorder.peakAmplitude) {
                            recorder.peakAmplitude = recorder.buffer[i];
                        }
                    }
                }
            } catch (IOException ex) {
                // An I/O failure while writing stops the recorder; any error from stopping is only
                // printed.
                try {
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
