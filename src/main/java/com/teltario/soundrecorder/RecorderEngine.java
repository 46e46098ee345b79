/*
 * Drives a single sample through recording with MediaRecorder and playback with MediaPlayer,
 * keeping one output file, its length in seconds and a state code (0 idle, 1 recording, 2 playing,
 * 3 paused) reported to an optional RecorderListener. Both start methods call stop first, so at
 * most one recorder or player is live, and stop both measures the recording length and releases
 * whatever exists. Failures reach the listener as codes: 1 for file or player errors, 4 for
 * recorder setup or start, 5 for a rejected data source.
 */
package com.teltario.soundrecorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;

import com.teltario.soundrecorder.storage.StorageUtils;
import com.teltario.soundrecorder.utils.common.AsusCommon;

import java.io.File;
import java.io.IOException;

public final class RecorderEngine implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    int mState = 0; // idle
    /**
     * Kept between recordings: when non-null, startRecording records into it again instead of
     * creating a new file.
     */
    File outputFile = null; // the audio recording file

    MediaPlayer player = null;
    MediaRecorder recorder = null;

    // time at which the currently pending operation started, used to track the progress of recording and playback
    long startTimeMs = 0;
    // length of the current sample in seconds
    int durationSeconds = 0;

    RecorderListener listener = null;

    private void notifyStateChanged(int state) {
        if (listener != null) listener.onStateChanged(state);
    }

    private void setError(int error) {
        if (listener != null) listener.onError(error);
    }

    private void setState(int state) {
        // Calls with the current state are silent, so listeners see only transitions.
        if (state != mState) {
            mState = state;
            notifyStateChanged(mState);
        }
    }

    public final void startRecording(int outputfileformat, String displayName, String recordingAbsolutePath, Context context) {
        // Ends any recording or playback first, which also fixes the length of a previous
        // recording.
        stop();

        if (outputFile == null) {
            // Create a file for the raw audio
            File mediaDir;
            if(recordingAbsolutePath != null) {
                mediaDir = new File(recordingAbsolutePath);
            } else {
                // Without an explicit path the file goes in the messagerecordings folder of the
                // configured storage location.
                mediaDir = StorageUtils.getRecordingDir("messagerecordings", AsusCommon.getStorageLocation(context));
            }
            if (!mediaDir.exists()) {
                mediaDir.mkdirs();
            }

            try {
                File file = new File(mediaDir, StorageUtils.generateFileName(context, displayName, mediaDir));
                if (file.exists()) {
                    // An existing file with the generated name is reported as error code 1 instead
                    // of being overwritten.
                    throw new IOException("Duplicate filename!");
                } else {
                    file.createNewFile();
                }

                // outputFile is set only after the file exists, so a failure here leaves it null
                // and the next attempt creates a file again.
                StorageUtils.ensureNoMedia(mediaDir);
                outputFile = file;
            } catch (IOException  e) {
                setError(1); // location error
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // Setup MediaRecorder for microphone input:
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputfileformat);
            // Source, format and encoder are set in this order before setOutputFile and prepare,
            // as MediaRecorder requires.
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            setError(4); // internal error
            return;
        }

        recorder.setOutputFile(outputFile.getAbsolutePath());

        // Handle IOException
        try {
            recorder.prepare();
        }catch(IOException exception){
            // delete discards the output file and clears outputFile, so the next start creates a
            // new one.
            delete();
            setError(4); // internal error
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        // Handle RuntimeException if the recording couldn't start
        try {
            recorder.start();
        } catch (RuntimeException exception) {
            delete();
            setError(4); // internal error
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        // Recording time is measured from here, after start succeeds; stop turns the elapsed time
        // into durationSeconds.
        startTimeMs = SystemClock.elapsedRealtime();

        setState(1); // recording
    }

    public final void loadSample(Bundle savedState) {
        // load a sample from a previously persisted save state:
        String sampleFilename;
        // Nothing changes unless the saved state names a path and a length, the file exists and it
        // differs from the current sample.
        if ((sampleFilename = savedState.getString("sample_path")) != null) {

            int length = savedState.getInt("sample_length", -1);
            if (length == -1)
                return;

            File file = new File(sampleFilename);
            if (!file.exists()) {
                return;
            }

            if (outputFile != null && outputFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0) {
                return;
            }

            // discard the current sample
            delete();

            // The previous sample's file has already been removed from disk by delete.
            outputFile = file;
            durationSeconds = length;

            // notify listeners of the loaded sample
            notifyStateChanged(0);
        }
    }

    public final void startPlayback() {
        stop();
        if (outputFile != null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(outputFile.getAbsolutePath());
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.prepare();
                player.start();
            } catch (IllegalArgumentException e) {
                // Code 5 reports a data source the player rejects; an unreadable file reports code
                // 1.
                setError(5);
                player.release();
                player = null;
                return;
            } catch (IOException e) {
                setError(1); // location error
                player.release();
                player = null;
                return;
            }

            // Set current time and notify listeners
            startTimeMs = SystemClock.elapsedRealtime();
            setState(2); // playing
        }
    }

    public final void delete() {
        stop();

        if (outputFile != null) {
            outputFile.delete();
        }

        outputFile = null;
        durationSeconds = 0;

        setState(0); // idle
    }

    public final void setPaused(boolean pause) {
        // Has no effect without a player, so a recording cannot be paused through this method.
        if (player != null) {
            if (pause) {
                player.pause();
                setState(3); // paused
            } else {
                player.start();
                setState(2); // playing
            }
        }
    }

    public final void seekToProgress(int progress, int granularity) {
        if (player != null) {
            int duration = player.getDuration();
            // Maps progress onto the track length: with a 200000 ms track, progress 25 of 100
            // seeks to 50000 ms.
            int seekTo = duration * progress / granularity;
            player.seekTo(seekTo);
            // Shifting startTimeMs back by the seek target keeps the time since start equal to the
            // playback position.
            startTimeMs = SystemClock.elapsedRealtime() - seekTo;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(1);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public final void stop() {
        if (recorder != null) {
            long deltaMs = SystemClock.elapsedRealtime() - startTimeMs;
            durationSeconds = (int) (deltaMs / 1000);

            // Check remainder:
            double decimalSecond = (double) deltaMs / (double) 1000;
            int intSecond = (int) decimalSecond;
            // Rounds to the nearest second with halves going up: 2499 ms gives 2 and 2500 ms gives
            // 3.
            if (decimalSecond >= ((double) intSecond) + 0.5)
                durationSeconds = (int) Math.ceil(decimalSecond);
            else
                durationSeconds = (int) Math.floor(decimalSecond);

            // Any recording under one second counts as 1, so a 400 ms take is not reported as 0
            // seconds.
            if (intSecond == 0)
                durationSeconds = 1;

            // MediaRecorder can throw when stopped right after starting; the error is printed and
            // the recorder is still released.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;

            setState(0); // idle
        }

        // Playback is checked too, so one stop call ends whichever activity is running.
        stopPlayback();
    }

    public final void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;

            // The state goes to idle once the player is released.
            setState(0); // idle
        }
    }
}
