/*
 * Runs streaming speaker diarization. init loads a model into a native context, and start posts a
 * loop to a private handler thread. The loop reads 16-bit mono PCM from an InputStream in 200 ms
 * chunks and feeds it to the native engine in 10 ms frames. It turns the returned segments into
 * per-speaker start and end callbacks plus one segment update per chunk. A small state machine
 * gates the public calls: init moves IDLE to INIT, start moves INIT to START, stop goes back to
 * INIT, and deInit moves INIT to IDLE; the loop itself also sets INIT when a stream ends. With
 * debugging on, speaker and segment events are appended to a timestamped log file by a
 * single-thread executor.
 */
package com.qualcomm.qti.voice.assist.speakerdiarization.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeakerDiarization {
  private static final String TAG = SpeakerDiarization.class.getSimpleName();

  /**
   * One read chunk is 200 ms: 16000 × 1 × 16 / 8 = 32000 bytes per second, so 6400 bytes or 3200
   * samples per read.
   */
  private static final int FRAME_IN_MILLISECOND = 200;
  /**
   * 32 bytes per millisecond is 16000 samples per second × 2 bytes / 1000.
   */
  private static final int BYTES_PER_MILLI_SECOND = 32;
  /**
   * A native frame of 10 ms is 16000 × 10 / 1000 = 160 samples; the first call of a stream takes
   * twice that.
   */
  private static final int NATIVE_FRAME_IN_MILLISECOND = 10;

  private static final int DEFAULT_AUDIO_SAMPLE_RATE = 16000;
  private static final int DEFAULT_BITS_PER_SAMPLE = 16;
  private static final int DEFAULT_NUMBER_OF_CHANNELS = 1;
  private static final String KEY_MAX_SPEAKERS = "max_speakers";

  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMddyy_HHmmss");

  /**
   * Gates which public calls act; the handler loop also writes it when a stream finishes.
   */
  enum State {
    STATE_IDLE,
    STATE_INIT,
    STATE_START
  }

  /**
   * Passed to the listener's onError together with a message.
   */
  public static final int ERROR_UNKNOWN = -1;
  public static final int ERROR_NOT_INIT = -2;
  public static final int ERROR_INVALID_PARAMS = -3;

  /**
   * Runs each stream's read loop and the native reset posted by stop, in posting order, on
   * mHandlerThread.
   */
  private Handler mHandler;
  private HandlerThread mHandlerThread;

  private final Configuration mConfiguration;
  private SpeakerDiarizationNative mNative;
  private boolean mDebuggable;
  private File mDebugLogDir;
  private File mDebugLogFile;
  private SpeakerDiarizationListener mDiarizationListener;
  private InputStream mInputStream;
  private ExecutorService mDebugFileExecutor;

  /**
   * Set by stop on the caller's thread and read by the loop after each chunk, hence volatile;
   * start clears it before posting.
   */
  private volatile boolean mCancel = false;

  private State mState = State.STATE_IDLE;

  static {
    // Loads the JNI library once, when this class is first initialized, before any instance
    // creates its native wrapper.
    System.loadLibrary("speaker_diarization_jni");
  }

  /**
   * Starts the handler thread at once, so each instance owns a live thread until deInit quits it.
   */
  private SpeakerDiarization(Configuration configuration) {
    mConfiguration = configuration;
    mNative = new SpeakerDiarizationNative();
    mHandlerThread = new HandlerThread(TAG);
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());
  }

  public static SpeakerDiarization newInstance() {
    Configuration configuration = new Configuration();
    return new SpeakerDiarization(configuration);
  }

  /**
   * Only acts from IDLE and reports errors on the caller's thread. A missing, non-file or
   * unreadable model reports ERROR_INVALID_PARAMS, and a native init that yields no context
   * reports ERROR_UNKNOWN.
   */
  public void init(String modelPath) {
    if (mState != State.STATE_IDLE) return;
    File modelFile = new File(modelPath);
    if (!modelFile.exists() || !modelFile.isFile() || !modelFile.canRead()) {
      onError(ERROR_INVALID_PARAMS, "model file is invalid");
      return;
    }
    if (mNative.init(modelFile.getAbsolutePath(), mConfiguration.toBundle()) == SpeakerDiarizationNative.ERROR) {
      onError(ERROR_UNKNOWN, "init failed");
    }
    // The state moves to INIT only when a native context exists, so a failed init stays IDLE and
    // can be retried.
    if (!mNative.initialized()) {
      Log.d(TAG, "mNative.initialized() failed ");
    } else {
      // deInit ended the handler thread: a new one takes the next start's loop.
      if (!mHandlerThread.isAlive()) {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
      }
      mState = State.STATE_INIT;
    }
  }

  /**
   * Logs the error, then forwards it if a listener is registered; it runs on whichever thread
   * detected the error.
   */
  private void onError(int error, String message) {
    Log.e(TAG, "onError(" + error +") " + message);
    if (mDiarizationListener != null) {
      mDiarizationListener.onError(error, message);
    }
  }

  /**
   * Any state but INIT reports ERROR_NOT_INIT. Otherwise it pushes the current configuration to
   * the native context, posts the read loop and returns without waiting for it.
   */
  public void start(InputStream inputStream) {
    Log.d(TAG, "start mState=" + mState.name());
    if (mState == State.STATE_INIT) {
      mCancel = false;
      updateConfigurations();
      doStart(inputStream);
      mState = State.STATE_START;
    } else {
      onError(ERROR_NOT_INIT, "Speaker Diarization is not initialized");
    }
  }

  /**
   * Does nothing unless started. The loop breaks after the chunk in progress and still sends its
   * end callbacks and onFinished, and the posted reset runs behind it; the state is INIT as soon
   * as this returns.
   */
  public void stop() {
    Log.d(TAG, "stop mState=" + mState.name());
    if (mState == State.STATE_START) {
      mCancel = true;
      doStop();
      mState = State.STATE_INIT;
    }
  }

  /**
   * Only acts from INIT. Quits the handler thread once its queued work is done, then frees the
   * native context.
   */
  public void deInit() {
    Log.d(TAG, "deInit mState=" + mState.name());
    if (mState == State.STATE_INIT) {
      doDeInit();
      mState = State.STATE_IDLE;
    }
  }

  public void registerListener(SpeakerDiarizationListener listener) {
    mDiarizationListener = listener;
  }

  /**
   * Also creates the executor that log writes need; without a call here nothing is written even if
   * the flag were set.
   */
  public void enableDebug(boolean enable) {
    mDebuggable = enable;
    mDebugFileExecutor = Executors.newSingleThreadExecutor();
  }

  /**
   * The directory must already exist when a stream starts, or no log file is created for that
   * stream.
   */
  public void setDebugLogDir(File logDir) {
    mDebugLogDir = logDir;
  }

  /**
   * Splits one read into native frames and concatenates the segments each call returns. On a
   * stream's first read the first call gets 320 samples and then 160-sample frames follow: a full
   * first read of 3200 samples makes 1 + 19 = 20 calls, and later full reads make 20 calls of 160.
   * The last frame is shorter when the count isn't a multiple of 160.
   */
  private List<Segment> process(short[] shorts, boolean isFirst) {
    List<Segment> segments = new ArrayList<>();
    int start = 0;
    if (isFirst) {
      short[] samples_pre_init = Arrays.copyOfRange(shorts, start,
          Math.min(DEFAULT_AUDIO_SAMPLE_RATE * NATIVE_FRAME_IN_MILLISECOND * 2 / 1000,
              shorts.length));
      Segment[] segments_pre_init = mNative.process(samples_pre_init);
      segments.addAll(Arrays.asList(segments_pre_init));
      // Advances by a full 320 even when fewer samples were read, so a short first read goes in a
      // single call and the loop below is skipped.
      start += DEFAULT_AUDIO_SAMPLE_RATE * NATIVE_FRAME_IN_MILLISECOND * 2 / 1000;
    }

    while (start < shorts.length) {
      short[] samples = Arrays.copyOfRange(shorts, start, Math.min(start + DEFAULT_AUDIO_SAMPLE_RATE
          * NATIVE_FRAME_IN_MILLISECOND / 1000, shorts.length));
      Segment[] segs = mNative.process(samples);
      segments.addAll(Arrays.asList(segs));
      start += DEFAULT_AUDIO_SAMPLE_RATE * NATIVE_FRAME_IN_MILLISECOND / 1000;
    }
    return segments;
  }

  private void doStart(InputStream inputStream) {
    this.mInputStream = inputStream;
    mHandler.post(() -> {
      createDebugFileIfNeeded();
      long startTime = System.currentTimeMillis();
      // Speakers currently talking, each mapped to the end of its latest segment; membership
      // decides when start and end callbacks fire.
      Map<Integer, Long> speakerEnds = new HashMap<>();
      byte[] bytes = new byte[DEFAULT_AUDIO_SAMPLE_RATE * DEFAULT_NUMBER_OF_CHANNELS * DEFAULT_BITS_PER_SAMPLE / 8
          * FRAME_IN_MILLISECOND / 1000];
      boolean mIsFirst = true;
      int size;
      try {
        while (true) {
          try {
            // A read may fill less than the buffer, and 0 or -1 ends the stream. An odd byte count
            // drops the trailing byte because size / 2 rounds down.
            if ((size = inputStream.read(bytes)) <= 0) break;
            final short[] shorts = new short[size / 2];
            // Decodes little-endian 16-bit samples and takes only the first size / 2, so leftover
            // bytes from an earlier, longer read are ignored.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            List<Segment> segmentsPerUpdate = process(shorts, mIsFirst);
            List<Integer> endSpeakerIds = new ArrayList<>();
            // A tracked speaker with no segment in this chunk has stopped and gets its last stored
            // end. If chunk 1 has speaker 1 and chunk 2 has only speaker 2, speaker 1 ends at
            // chunk 2. A chunk with no segments ends every tracked speaker.
            for (Map.Entry<Integer, Long> entry : speakerEnds.entrySet()) {
              if (isSpeakerEnd(entry.getKey(), segmentsPerUpdate)) {
                if (mDiarizationListener != null) {
                  mDiarizationListener.onSpeakerSpeechEnd(entry.getKey(), entry.getValue());
                }
                endSpeakerIds.add(entry.getKey());
                if (mDebuggable) {
                  addLogToFile("onSpeakerSpeechEnd, speaker id: " + entry.getKey()
                      + ", end timestamp: " + entry.getValue() + "\n", mDebugLogFile);
                }
              }
            }
            // Removal waits until here because removing during the entry-set iteration above would
            // throw ConcurrentModificationException.
            for (Integer id : endSpeakerIds) {
              speakerEnds.remove(id);
            }
            // An untracked speaker fires onSpeakerSpeechStart with its segment's start. Later
            // segments of the same speaker, in this chunk or the next, only replace its stored
            // end.
            for (Segment segment : segmentsPerUpdate) {
              if (!speakerEnds.containsKey(segment.getSpeakerId())) {
                if (mDiarizationListener != null) {
                  mDiarizationListener.onSpeakerSpeechStart(segment.getSpeakerId(), segment.getStart());
                }
                if (mDebuggable) {
                  addLogToFile("onSpeakerSpeechStart, speaker id: " + segment.getSpeakerId()
                      + ", start timestamp: " + segment.getStart() + "\n", mDebugLogFile);
                }
              }
              speakerEnds.put(segment.getSpeakerId(), segment.getEnd());
            }
            // Sent once per chunk even when the list is empty; segment logging happens only when a
            // listener is registered.
            if (mDiarizationListener != null) {
              mDiarizationListener.onSegmentUpdate(segmentsPerUpdate);
              if (mDebuggable) {
                StringBuilder logs = new StringBuilder();
                for (Segment segment : segmentsPerUpdate) {
                  logs.append("onSegmentUpdate, ").append(segment.toString()).append("\n");
                }
                addLogToFile(logs.toString(), mDebugLogFile);
              }
            }
            // Cancel is checked only after a chunk is fully handled, so stop never cuts a chunk
            // short.
            if (mCancel) break;
            if (mIsFirst) {
              mIsFirst = false;
            }
          } catch (IOException e) {
            Log.w(TAG, "read input stream error");
            break;
          }
        }
      } finally {
        // The finally block also closes the stream if a listener callback throws out of the loop.
        try {
          inputStream.close();
        } catch (IOException e) {
          Log.w(TAG, "close input stream error");
        }
      }
      // Speakers still talking when input ends receive their end callback with their last segment
      // end.
      if (!speakerEnds.isEmpty()) {
        for (Map.Entry<Integer, Long> entry : speakerEnds.entrySet()) {
          if (mDiarizationListener != null) {
            mDiarizationListener.onSpeakerSpeechEnd(entry.getKey(), entry.getValue());
          }
          if (mDebuggable) {
            addLogToFile("onSpeakerSpeechEnd, speaker id: " + entry.getKey()
                + ", end timestamp: " + entry.getValue() + "\n", mDebugLogFile);
          }
        }
      }
      if (mDebuggable) {
        long processedTime = System.currentTimeMillis() - startTime;
        addLogToFile("Speaker diarization is finished, totally cost: "
            + processedTime + "ms\n", mDebugLogFile);
      }
      speakerEnds.clear();
      if (mDiarizationListener != null) {
        mDiarizationListener.onFinished();
      }
      // The reset and the INIT state let the next start run without another init.
      mNative.reset();
      mState = State.STATE_INIT;
      try {
        inputStream.close();
      } catch (IOException e) {
        Log.w(TAG, "close input stream error");
      }
    });
  }

  /**
   * Returns true when no segment in the list belongs to the speaker, which includes an empty list.
   */
  private boolean isSpeakerEnd(int speakerId, List<Segment> segments) {
    for (Segment segment : segments) {
      if (speakerId == segment.getSpeakerId()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sends the current configuration, such as a changed speaker cap, before each stream; with no
   * native context nothing is sent.
   */
  private void updateConfigurations() {
    if (mNative.initialized()) {
      mNative.setParams(mConfiguration.toBundle());
    }
  }

  // Native state is touched on the handler thread only, after the loop's current chunk.
  private void doStop() {
    mHandler.post(mNative::reset);
  }

  /**
   * Blocks the caller until the handler thread has run its queued work, including any pending
   * reset, and has exited, so that work finishes before the native context is freed. If
   * interrupted, it restores the flag and frees anyway.
   */
  private void doDeInit() {
    mHandlerThread.quitSafely();
    try {
      mHandlerThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    mNative.free();
  }

  /**
   * Runs on the handler thread at each stream start. Files.createFile throws if the name already
   * exists, as with two starts in the same second; the error is logged and mDebugLogFile keeps its
   * previous value.
   */
  private void createDebugFileIfNeeded() {
    if (mDebuggable && mDebugLogDir != null && mDebugLogDir.exists()) {
      String currentTime = DATE_FORMAT.format(System.currentTimeMillis());
      try {
        mDebugLogFile = Files.createFile(mDebugLogDir.toPath().resolve(currentTime
            + "_sdz.log")).toFile();
      } catch (IOException e) {
        Log.e(TAG, "create log file failed");
      }
    }
  }

  /**
   * Appends on the single executor thread, so writes land in submission order and file I/O stays
   * off the handler loop. The file is captured per call, and a null file writes nothing.
   */
  private void addLogToFile(String info, File file) {
    if (!mDebuggable) return;
    if (mDebugFileExecutor == null) return;
    mDebugFileExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          if (file != null && (file.exists() || file.createNewFile())) {
            Files.write(file.toPath(), info.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
          }
        } catch (IOException e) {
          Log.e(TAG, "save log to file failed");
        }
      }
    });
  }

  /**
   * Settings sent to the native context as a Bundle at init and again at each start, so a change
   * takes effect at the next start.
   */
  public static class Configuration {
    private int maxSpeakers;

    Configuration() {
      maxSpeakers = 10;
    }

    public void setMaxSpeakers(int maxSpeakers) {
      this.maxSpeakers = maxSpeakers;
    }

    public int getMaxSpeakers() {
      return maxSpeakers;
    }

    /**
     * Builds a new Bundle on each call holding one int under max_speakers.
     */
    public Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_MAX_SPEAKERS, maxSpeakers);
      return bundle;
    }
  }
}
