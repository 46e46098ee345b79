/*
 * Records audio in one of two ways behind one prepare/start/pause/resume/stop/release sequence.
 * AMR and AAC use MediaRecorder writing straight to the file. PCM uses AudioRecord with 16-bit
 * stereo and a WAV file whose size fields are patched in stop(). Elapsed recording time is kept as
 * finished segments plus the current segment's start time. state moves through 2000 (constructed,
 * stopped, released), 2003 (inside start/stop), 2001 (recording) and 2004 (paused). For PCM,
 * positionListener is registered to receive periodic callbacks every notificationPeriod frames.
 */
package com.teltario.soundrecorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.SystemClock;

import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.SamplingRateConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AsusMediaRecorder
{
  /**
   * stop() holds this lock while rewriting the WAV header sizes. It is public so other writers to
   * wavFile can serialize with it.
   */
  public Object writeLock = new Object();

  private AutomaticGainControl gainControl = null;
  private int sampleRate;
  private short channelCount;
  private AsusMediaRecorderType recorderType;
  private int bufferSize;
  private int notificationPeriod;
  RandomAccessFile wavFile;
  short bitsPerSample;
  private File outputFile;
  byte[] buffer;
  private int state;
  /**
   * Milliseconds from completed segments. segmentStartTime is the elapsedRealtime at which the
   * current segment began.
   */
  long recordedDuration;
  long segmentStartTime;
  /**
   * Used only for PCM: getMaxAmplitude returns this value and resets it to 0.
   */
  int peakAmplitude;
  /**
   * Number of PCM data bytes written, reset by start() and used for the header sizes in stop().
   */
  int bytesWritten;
  AudioRecord audioRecord;
  private MediaRecorder mediaRecorder;
  private AudioRecord.OnRecordPositionUpdateListener positionListener;

  public AsusMediaRecorder()
  {
    this.mediaRecorder = null;
    this.audioRecord = null;
    this.outputFile = null;
    this.recorderType = AsusMediaRecorderType.AAC;
    this.recordedDuration = 0L;
    this.segmentStartTime = 0L;
    this.peakAmplitude = 0;
    this.bufferSize = 0;
    this.state = 2000;

    this.positionListener = new AudioPositionListener(this);
  }

  public AsusMediaRecorder(AsusMediaRecorderType paramAsusMediaRecorderType, int paramInt1, int paramInt2, int paramInt3, Boolean paramBoolean, File paramFile, long paramLong)
  {
    this.mediaRecorder = null;
    this.audioRecord = null;

    this.outputFile = null;
    this.recorderType = AsusMediaRecorderType.AAC;
    this.recordedDuration = 0L;
    this.segmentStartTime = 0L;
    this.peakAmplitude = 0;
    this.bufferSize = 0;
    this.state = 2000;

    this.positionListener = new AudioPositionListener(this);

    // Gain control is attempted only when the boolean is false. Link or creation failures are
    // printed and swallowed, so the recorder is still built without AGC.
    if (!paramBoolean.booleanValue()) {
      try {
        this.gainControl = AutomaticGainControl.create(-1);
        if (this.gainControl != null)
          this.gainControl.setEnabled(true);
      }
      catch (UnsatisfiedLinkError localUnsatisfiedLinkError) {
        localUnsatisfiedLinkError.printStackTrace();
      }
      catch (Exception localException1) {
        localException1.printStackTrace();
      }
    }

    this.outputFile = paramFile;
    this.recorderType = paramAsusMediaRecorderType;

    if (paramAsusMediaRecorderType == AsusMediaRecorderType.PCM) {
      this.bitsPerSample = 16;
      this.channelCount = 2;
      this.sampleRate = paramInt1;

      // Frames in 120 ms: for example, 44100 Hz gives 5292 frames per position callback.
      this.notificationPeriod = (120 * this.sampleRate / 1000);

      this.bufferSize = (2 * this.notificationPeriod * this.bitsPerSample * this.channelCount / 8);

      this.bufferSize = 40960;
      int i = AudioRecord.getMinBufferSize(paramInt1, 3, 2);

      // When the device minimum is larger, the period is recomputed as bufferSize / 8, which is
      // half the buffer's 4-byte frames. For example, 81920 bytes gives 10240 frames.
      if (this.bufferSize < i) {
        this.bufferSize = i;

        this.notificationPeriod = (this.bufferSize / (2 * this.bitsPerSample * this.channelCount / 8));
      }

      this.audioRecord = new AudioRecord(1, paramInt1, 3, 2, this.bufferSize);

      // On failed initialization the constructor returns early without registering the listener.
      // prepare() then reports 3002 because prepareWavFile checks the same state.
      if (this.audioRecord.getState() != 1) {
        try {
          throw new Exception("AudioRecord initialization failed");
        }
        catch (Exception localException2) {
          localException2.printStackTrace();
          return;
        }
      }
      this.audioRecord.setRecordPositionUpdateListener(this.positionListener);
      this.audioRecord.setPositionNotificationPeriod(this.notificationPeriod);
    }
    else
    {
      this.mediaRecorder = new MediaRecorder();
      // A true flag picks audio source 4 instead of 0 and also skipped gain control above.
      if (paramBoolean.booleanValue())
        this.mediaRecorder.setAudioSource(4);
      else {
        this.mediaRecorder.setAudioSource(0);
      }
      // AMR and AAC use different container and encoder settings. Only AAC sets a 96 kbps bit rate
      // and the configured sampling rate.
      if (paramAsusMediaRecorderType == AsusMediaRecorderType.AMR) {
        this.mediaRecorder.setOutputFormat(3);
        this.mediaRecorder.setAudioEncoder(1);
      }
      else {
        this.mediaRecorder.setOutputFormat(1);
        this.mediaRecorder.setAudioEncoder(3);
        this.mediaRecorder.setAudioEncodingBitRate(96000);

        this.mediaRecorder.setAudioSamplingRate(SamplingRateConfig.getInstance().getSamplingRate());
      }
      this.mediaRecorder.setOutputFile(paramFile.getAbsolutePath());
      this.mediaRecorder.setMaxFileSize(paramLong);
    }
    this.recordedDuration = 0L;
  }

  // Combines a little-endian byte pair into a 16-bit sample
  short bytesToShort(byte lowByte, byte highByte)
  {
    // The mask keeps the low byte from sign-extending. For example, low 0xFF and high 0x00 gives
    // 255, not -1.
    return (short)(highByte << 8 | (lowByte & 0xFF));
  }

  /**
   * Writes the 44-byte WAV header in little-endian order via reverseBytes, since RandomAccessFile
   * writes big-endian. The RIFF size at offset 4 and the data size at offset 40 are left as 0 for
   * stop() to fill in. It then sizes the read buffer. It returns false for an uninitialized
   * recorder or on any exception.
   */
  private Boolean prepareWavFile()
  {
    String str = this.outputFile.getAbsolutePath();
    try
    {
      if (!(str != null & this.audioRecord.getState() == 1)) {
        AppLog.error(AsusMediaRecorder.class.getName(), "prepare() method called on uninitialized recorder");
        return Boolean.valueOf(false);
      }

      // WAV header; the RIFF and data sizes are filled in by stop()
      this.wavFile = new RandomAccessFile(str, "rw");
      this.wavFile.setLength(0L);
      this.wavFile.writeBytes("RIFF");
      this.wavFile.writeInt(0);
      this.wavFile.writeBytes("WAVE");
      this.wavFile.writeBytes("fmt ");
      this.wavFile.writeInt(Integer.reverseBytes(16));
      this.wavFile.writeShort(Short.reverseBytes((short)1));
      this.wavFile.writeShort(Short.reverseBytes(this.channelCount));
      this.wavFile.writeInt(Integer.reverseBytes(this.sampleRate));
      // Byte rate: at 44100 Hz, 44100·16·2/8 = 176400 bytes per second.
      this.wavFile.writeInt(Integer.reverseBytes(this.sampleRate * this.bitsPerSample * this.channelCount / 8));
      this.wavFile.writeShort(Short.reverseBytes((short)(this.channelCount * this.bitsPerSample / 8)));
      this.wavFile.writeShort(Short.reverseBytes(this.bitsPerSample));
      this.wavFile.writeBytes("data");
      this.wavFile.writeInt(0);

      // One notification period of frames at 4 bytes each: 5292 frames gives 21168 bytes.
      this.buffer = new byte[this.notificationPeriod * this.bitsPerSample / 8 * this.channelCount];
      return Boolean.valueOf(true); } catch (Exception localException) {
    }
    return Boolean.valueOf(false);
  }

  /**
   * Returns 3000 on success and 3002 when the WAV file could not be set up. MediaRecorder.prepare
   * failures propagate as exceptions.
   */
  public final int prepare()
    throws IOException
  {
    if (this.recorderType != AsusMediaRecorderType.PCM) {
      this.mediaRecorder.prepare();
    }
    else if (!prepareWavFile().booleanValue()) {
      return 3002;
    }
    return 3000;
  }

  /**
   * The segment clock starts only after recording has begun. state is 2003 while that happens.
   */
  public final int start()
  {
    this.recordedDuration = 0L;
    this.state = 2003;
    if (this.recorderType == AsusMediaRecorderType.PCM) {
      this.bytesWritten = 0;
      this.audioRecord.startRecording();
      this.audioRecord.read(this.buffer, 0, this.buffer.length);
    }
    else {
      this.mediaRecorder.start();
    }
    this.segmentStartTime = SystemClock.elapsedRealtime();
    this.state = 2001;
    return 3000;
  }

  /**
   * For PCM this is the peak seen since the previous call. For MediaRecorder it is its own
   * reading, or 0 if the recorder is not in a state to give one.
   */
  public final int getMaxAmplitude()
  {
    int i = 0;
    if (this.recorderType != AsusMediaRecorderType.PCM) {
      if (this.mediaRecorder != null)
      {
        try
        {
          i = this.mediaRecorder.getMaxAmplitude();
        }
        catch (IllegalStateException localIllegalStateException1)
        {
          i = 0;
        }
      }

    }
    else if (this.audioRecord != null) {
      i = this.peakAmplitude;
      this.peakAmplitude = 0;
    }

    return i;
  }

  public final int getState()
  {
    return this.state;
  }

  /**
   * Adds the running segment to recordedDuration. MediaRecorder.pause is called by reflection.
   * Reflection failures propagate before the duration or state are updated.
   */
  public final void pause() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    long l = SystemClock.elapsedRealtime() - this.segmentStartTime;
    if (this.recorderType != AsusMediaRecorderType.PCM) {
      Method localMethod2 = MediaRecorder.class.getMethod("pause", new Class[0]);
      localMethod2.setAccessible(true);

      localMethod2.invoke(this.mediaRecorder, new Object[0]);
    }
    else {
      this.audioRecord.stop();
    }

    this.recordedDuration += l;
    this.segmentStartTime = SystemClock.elapsedRealtime();
    this.state = 2004;
  }

  public final void release()
  {
    if (this.mediaRecorder != null) {
      this.mediaRecorder.release();
      this.mediaRecorder = null;
    }

    if (this.audioRecord != null) {
      this.audioRecord.release();
      this.audioRecord = null;

      if (this.wavFile != null) {
        try { this.wavFile.close(); }
        catch (IOException localIOException2) {
        }
      }
    }

    if (this.gainControl != null) this.gainControl.release();
    this.state = 2000;
  }

  /**
   * The segment clock restarts before recording resumes. MediaRecorder uses resume when AsusCommon
   * reports support, otherwise start, both via reflection. PCM gets a fresh buffer and a restarted
   * AudioRecord.
   */
  public final void resume()
    throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    this.segmentStartTime = SystemClock.elapsedRealtime();
    if (this.recorderType != AsusMediaRecorderType.PCM) {
      boolean bool = AsusCommon.supportsMediaRecorderResume();
      Method localMethod;
      if (bool)
        localMethod = MediaRecorder.class.getMethod("resume", new Class[0]);
      else {
        localMethod = MediaRecorder.class.getMethod("start", new Class[0]);
      }
      localMethod.setAccessible(true);

      localMethod.invoke(this.mediaRecorder, new Object[0]);
    }
    else {
      this.buffer = new byte[this.notificationPeriod * this.bitsPerSample / 8 * this.channelCount];
      this.audioRecord.startRecording();
      this.audioRecord.read(this.buffer, 0, this.buffer.length);
    }
    this.state = 2001;
  }

  /**
   * When paused, pause() already counted the last segment, so bool skips adding it again.
   * Afterwards the WAV header gets RIFF size = 36 + data bytes. For example, one second at 44.1
   * kHz stereo is 176400 data bytes and 176436 RIFF. On an IOException the file is closed and
   * wavFile cleared.
   */
  public final void stop()
  {
    boolean bool = this.state != 2004;
    this.state = 2003;

    if (this.gainControl != null) {
      this.gainControl.setEnabled(false);
      this.gainControl.release();
    }
    this.gainControl = null;

    if (this.mediaRecorder != null) {
      this.mediaRecorder.setOnInfoListener(null);

      if (bool) {
        this.recordedDuration += SystemClock.elapsedRealtime() - this.segmentStartTime;
      }

      this.mediaRecorder.stop();
      this.segmentStartTime = 0L;
    }

    if (this.audioRecord != null) {
      try {
        if (bool)
          this.recordedDuration += SystemClock.elapsedRealtime() - this.segmentStartTime;
        this.audioRecord.stop();
      }
      catch (IllegalStateException localIllegalStateException1)
      {
      }
      this.segmentStartTime = 0L;

      try
      {
        synchronized (this.writeLock) {
          this.wavFile.seek(4L);
          int i = Integer.reverseBytes(36 + this.bytesWritten);
          AppLog.info("smile", String.valueOf(this.bytesWritten) + " paysizetotallen " + String.valueOf(i));
          this.wavFile.writeInt(i);
          this.wavFile.seek(40L);
          this.wavFile.writeInt(Integer.reverseBytes(this.bytesWritten));
        }

        this.wavFile.close();
      }
      catch (IOException localIOException2) {
        if (this.wavFile != null) {
          try { this.wavFile.close(); } catch (IOException localIOException1) {
            localIOException1.printStackTrace();
          }
        }
        this.wavFile = null;
      }
    }

    this.state = 2000;
  }
}
