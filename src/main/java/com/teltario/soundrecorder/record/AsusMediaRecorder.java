/*
 * Drives an Android `MediaRecorder` that writes one recording through a file descriptor opened on
 * the item's content Uri. The constructor picks an audio source, container, encoder and bit rate
 * through one of three configuration paths. It does this from the quality, call state and headset
 * state, then sets the duration and file-size limits. Callers then use `prepare`, `start`,
 * optionally `pause`/`resume`, `stop` and finally `release`. `mSampleStart`, `mAllTime` and
 * `mState` together track elapsed recording time across pauses. Recorder errors and the
 * max-duration event are forwarded to the `RecordingCallback`.
 */
package com.teltario.soundrecorder.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.teltario.soundrecorder.file.RecordItem;
import com.teltario.soundrecorder.utils.OzoHelper;
import com.teltario.soundrecorder.utils.QctHelper;
import com.teltario.soundrecorder.utils.RemainingStorageUtils;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.SkuUtils;

import java.io.IOException;

public class AsusMediaRecorder implements IRecorder {
    private static final String TAG = "AsusMediaRecorder";
    private final IRecorder.RecordingCallback mRecordingCallback;
    private final Quality mQuality;
    private final Context mContext;

    private MediaRecorder mRecorder;
    /**
     * `elapsedRealtime` when the current segment began (on start, resume or pause); zeroed by
     * `stop`.
     */
    private long mSampleStart = 0;
    /**
     * Milliseconds recorded in finished segments, not counting the running one.
     */
    private long mAllTime;
    private RecorderState mState = RecorderState.IDLE;
    private AutomaticGainControl mAutomaticGainControl;
    /**
     * Stays open for the recorder's whole life, since `MediaRecorder` writes through its
     * `FileDescriptor`; `release` closes it.
     */
    private ParcelFileDescriptor mParcelFileDescriptor;
    private int mAudioSource = MediaRecorder.AudioSource.DEFAULT;
    /**
     * Set only by the enhanced path, so that `release` knows to restore the `AudioManager`
     * parameters that path changes.
     */
    private boolean mShouldResetHdrParameters = false;

    public AsusMediaRecorder(Context context, RecordItem recordItem, RecordParams parameter,
            IRecorder.RecordingCallback recordingCallback) throws IOException {
        mContext = context;
        setState(RecorderState.IDLE);
        mQuality = parameter.quality;
        mRecordingCallback = recordingCallback;

        mRecorder = new MediaRecorder(context);
        mRecorder.setOnErrorListener((mr, what, extra) -> {
                AsusLog.d(TAG, "MediaRecorder onError what:" + what + ", extra: " + extra);
                if (recordingCallback != null) {
                    recordingCallback.onError(ErrorCode.INTERNAL_ERROR);
                }
            }
        );

        mRecorder.setOnInfoListener((mr, what, extra) -> {
                AsusLog.d(TAG, "MediaRecorder onInfo what:" + what + ", extra: " + extra);
                // Only the max-duration event reaches the callback. Other info codes, including
                // hitting the max file size set below, are only logged.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        && recordingCallback != null) {
                    recordingCallback.onInfo(what);
                }
            }
        );

        // `MediaRecorder` requires the audio source before the output format and the encoder after
        // it, so the encoder setup runs before the output file and limits. Any failure releases
        // the recorder and closes the descriptor before rethrowing, so a failed constructor leaves
        // nothing open.
        try {
            setEncoderParameters(mQuality, parameter.isPhoneCall(), getExternalMicrophone(context));

            mParcelFileDescriptor = context.getContentResolver().openFileDescriptor(recordItem.getUri(), "rw");
            mRecorder.setMaxDuration(getMaxRecordingTime(context));
            mRecorder.setOutputFile(mParcelFileDescriptor.getFileDescriptor());
            // The size limit is the free space on the target storage at construction time.
            mRecorder.setMaxFileSize(RemainingStorageUtils.getDiskAvailableBytes(context,
                    recordItem.getStorageType()));
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }

        AsusLog.d(TAG, "mAudioSource: " + mAudioSource + ", type: " + mQuality);
        mAllTime = 0;
    }

    private void setState(RecorderState state) {
        mState = state;
    }

    /**
     * Chooses among three paths. HIGH_AAC uses setOzoEncoderParameters when it is supported, with
     * no external mic and no voice call, and either no VoIP call or VoIP support. Otherwise it
     * uses the enhanced path when supported with no calls and no external mic, else the default
     * path. LOW_AMR always uses the default path. Other qualities use Ozo when supported, not
     * recording a call, with no external mic and no voice call (VoIP is not checked), else the
     * default path.
     */
    private void setEncoderParameters(final Quality quality, final boolean isFromVoiceCall,
            final boolean isExternalMicrophone) {
        boolean isInVoiceCall = Utils.isInVoiceCall(mContext);
        boolean isInVoipCall = Utils.isInVoipCall(mContext);
        AsusLog.d(TAG, "setEncoderParameters(): quality = [" + quality + "], "
                + "isFromVoiceCall = [" + isFromVoiceCall + "], "
                + "isExternalMicrophone = [" + isExternalMicrophone + "], "
                + "isInVoiceCall = [" + isInVoiceCall + "], "
                + "isInVoipCall = [" + isInVoipCall + "]");
        // Gain control is enabled only for recordings that do not come from a voice call.
        if (!isFromVoiceCall) {
            setEnableAGC();
        }
        if (quality == Quality.HIGH_AAC) {
            if (OzoHelper.isSupportOzo() && !isExternalMicrophone && !isInVoiceCall
                    && (!isInVoipCall || OzoHelper.isSupportOzoInVoipCall())) {
                setOzoEncoderParameters(quality);
            } else if (QctHelper.isSupportQctEnhancement() && !isInVoiceCall && !isInVoipCall
                    && !isExternalMicrophone) {
                setQctEncoderParameters();
            } else {
                setAospEncoderParameters(quality, isFromVoiceCall);
            }
        } else if (quality == Quality.LOW_AMR) {
            setAospEncoderParameters(quality, isFromVoiceCall);
        } else {
            if (OzoHelper.isSupportOzo() && !isFromVoiceCall && !isExternalMicrophone
                    && !isInVoiceCall) {
                setOzoEncoderParameters(quality);
            } else {
                setAospEncoderParameters(quality, isFromVoiceCall);
            }
        }
    }

    // Voice calls record from VOICE_CALL, everything else from MIC.
    @SuppressLint("WrongConstant")
    private void setAospEncoderParameters(Quality quality, boolean isFromVoiceCall) {
        mAudioSource = isFromVoiceCall ? MediaRecorder.AudioSource.VOICE_CALL :
                MediaRecorder.AudioSource.MIC;
        mRecorder.setAudioSource(mAudioSource);

        // Call recordings are mono; all others are stereo.
        if (isFromVoiceCall) {
            mRecorder.setAudioChannels(1);
        } else {
            mRecorder.setAudioChannels(2);
        }

        if (SkuUtils.isToronto() || SkuUtils.isMiami()) {
            mRecorder.setOrientationHint(0);
        }

        // HIGH_AAC writes AAC in an ADTS stream at 192 kbps and 48 kHz. LOW_AMR writes raw AMR-NB
        // with the encoder's default rate. Any other quality writes AAC at 96 kbps and 48 kHz.
        if (quality == Quality.HIGH_AAC) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(192000);
            mRecorder.setAudioSamplingRate(48000);
        } else if (quality == Quality.LOW_AMR) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(48000);
        }
    }

    private void setOzoEncoderParameters(Quality quality) {
        // vendor audio source used for OZO recording
        mAudioSource = 9;
        mRecorder.setAudioSource(mAudioSource);
        // Unlike the default path, this path uses an MPEG-4 container and leaves the channel count
        // unset.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(quality == Quality.HIGH_AAC ? 192000 : 96000);
        mRecorder.setAudioSamplingRate(48000);

        // Index 1 is parsed as an integer key and index 2 is passed as the value. An array that is
        // too short is logged and skipped. A non-numeric key throws `NumberFormatException`, which
        // reaches the constructor's catch and aborts construction.
        String[] params = OzoHelper.getOzoAudioParameters();
        if (params != null) {
            try {
                int key = Integer.parseInt(params[1]);
                OzoHelper.setOzoAudioParameters(mRecorder, params[2], key);
            } catch (ArrayIndexOutOfBoundsException e) {
                AsusLog.d(TAG, "Can't get uuid: ", e);
            }
        }
    }

    private void setQctEncoderParameters() {
        // Raised before anything below can throw, so a constructor failure still makes `release`
        // reset the `AudioManager` parameters.
        mShouldResetHdrParameters = true;
        // QCT enhanced audio config: HDR audio source, THREE_GPP,
        //                            AAC, 256000, 48000.

        mAudioSource = 9;
        mRecorder.setAudioSource(mAudioSource);
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Routes input to the first built-in microphone found; if none is listed, the default
        // routing stays.
        AudioDeviceInfo[] audioDeviceList = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo dev : audioDeviceList) {
            if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                mRecorder.setPreferredDevice(dev);
                break;
            }
        }
        AsusLog.d(TAG, "QCT enhanced audio config: "
                + "OutputFormat: " + MediaRecorder.OutputFormat.THREE_GPP
                + ", AudioEncoder: " + MediaRecorder.AudioEncoder.AAC
                + ", AudioEncodingBitRate: " + 256000
                + ", AudioSamplingRate: " + 48000);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(256000);
        mRecorder.setAudioSamplingRate(48000);
        final QctHelper.QctParameters qctAudioParameters = QctHelper.getQctAudioParameters();
        // Channels and extra `AudioManager` parameters are applied only when the helper supplies
        // them. A failure while setting parameters is logged, and the recorder keeps the format
        // already configured.
        if (qctAudioParameters != null) {
            mRecorder.setAudioChannels(qctAudioParameters.channels);
            try {
                for (String para: qctAudioParameters.audioParameters) {
                    am.setParameters(para);
                    AsusLog.d(TAG, "QCT enhanced audio param["+para+"]");
                }
            } catch (Throwable e) {
                AsusLog.d(TAG, "Can't set AudioManager params", e);
            }
        }
    }

    private void setEnableAGC() {
        try {
            // Any exception or missing native library is only printed, so recording goes on
            // without gain control.
            mAutomaticGainControl = AutomaticGainControl.create(-1);
            if (mAutomaticGainControl != null) {
                mAutomaticGainControl.setEnabled(true);
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fixed set of values back to the `AudioManager`. It is called from `release`, once
     * per recorder that used the enhanced path.
     */
    private void resetQctHdrParameters() {
        AsusLog.d(TAG, "resetQctHdrParameters()");
        AudioManager audioManager = mContext.getSystemService(AudioManager.class);
        audioManager.setParameters("hdr_record_on=false");
        audioManager.setParameters("wnr_on=false");
        audioManager.setParameters("ans_focus_on=false");
        audioManager.setParameters("orientation=landscape");
        audioManager.setParameters("inverted=false");
        audioManager.setParameters("facing=none");
        audioManager.setParameters("hdr_audio_channel_count=" + 0);
        audioManager.setParameters("hdr_audio_sampling_rate=" + 0);
    }

    /**
     * While recording it adds the running segment to the finished total. For example, `mAllTime`
     * 5000 with the segment started at t=100000 and now t=103000 gives 8000. While paused, the
     * pause already folded the segment in, so only `mAllTime` is returned.
     */
    public long progress() {
        if (mState == RecorderState.PAUSED) {
            return duration();
        } else {
            return duration() + SystemClock.elapsedRealtime() - mSampleStart;
        }
    }

    public void prepare() throws RuntimeException, IOException {
        AsusLog.i(TAG, "++prepare()");
        mRecorder.prepare();
        AsusLog.i(TAG, "--prepare()");
        // Reached only if `prepare` did not throw, so the callback here always reports success.
        mRecordingCallback.onPrepareFinish(true);
    }

    public void start() {
        AsusLog.i(TAG, "++startRecording()");
        // Each start counts from zero, discarding time from any earlier session.
        mAllTime = 0;
        AsusLog.i(TAG, "++mRecorder.start()");
        mRecorder.start();
        AsusLog.i(TAG, "--mRecorder.start()");
        // Timed after `start()` returns, so the encoder's startup delay is not counted as recorded
        // time.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RecorderState.RECORDING);
        AsusLog.i(TAG, "--startRecording()");
    }

    // Release resources occupied by MediaRecorder.
    public void release() {
        AsusLog.i(TAG, "++release(): mRecorder.release...");
        // Each resource is nulled after release, so a second call skips it. Afterwards `amplitude`
        // returns 0 and `stop` skips the recorder.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor.close();
            } catch (IOException e) {
                AsusLog.w(TAG, "release(): close ParcelFileDescriptor failed.", e);
            }
            mParcelFileDescriptor = null;
        }
        AsusLog.i(TAG, "++release(): mAutomaticGainControl.release...");
        if (mAutomaticGainControl != null) {
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }
        if (mShouldResetHdrParameters) {
            resetQctHdrParameters();
            mShouldResetHdrParameters = false;
        }
        AsusLog.i(TAG, "--release()");
        // Clears the chosen source and returns to IDLE, so nothing configured is reported after
        // release.
        mAudioSource = MediaRecorder.AudioSource.DEFAULT;
        setState(RecorderState.IDLE);
    }

    public void stop() {
        // Captured before resumeForAmr() may switch the state to RECORDING.
        boolean wasRecording = mState != RecorderState.PAUSED;
        AsusLog.i(TAG, "++stop(): " + wasRecording + ", mAllTime=" + mAllTime);
        // A paused AMR recording is resumed before stopping; other formats stop straight from the
        // paused state.
        if (mState == RecorderState.PAUSED) {
            resumeForAmr();
        }
        if (mAutomaticGainControl != null) {
            mAutomaticGainControl.setEnabled(false);
        }
        if (mRecorder != null) {
            // Detached first so a max-duration event cannot reach the callback while the recorder
            // stops.
            mRecorder.setOnInfoListener(null);
            // Paused time was already added by `pause`. For example, 3 s recorded then paused
            // leaves `mAllTime` at 3000 and stop keeps 3000.
            if (wasRecording) {
                mAllTime += SystemClock.elapsedRealtime() - mSampleStart;
            }
            // `MediaRecorder.stop` throws a `RuntimeException` when no valid data was captured.
            // That exception propagates, and the state is then not set to IDLE.
            mRecorder.stop();
            mSampleStart = 0;
        }
        setState(RecorderState.IDLE);
        AsusLog.i(TAG, "--stop(): mAllTime=" + mAllTime);
    }

    public long duration() {
        return mAllTime;
    }

    public float amplitude() {
        if (mRecorder != null) {
            int amplitude;
            try {
                // `getMaxAmplitude` returns the peak since the previous call and throws when no
                // audio source is active; that case yields 0.
                amplitude = mRecorder.getMaxAmplitude();
            } catch (IllegalStateException e) {
                return  0;
            }
            // Scales the 16-bit peak into the range 0 to 1; for example, 16384 gives about 0.5.
            return amplitude / 32767F;
        } else {
            return 0;
        }
    }

    public void pause() {
        AsusLog.i(TAG, "++pause()");
        // The segment length is measured before pausing. For example, a start at t=1000 and a
        // pause at t=4000 add 3000 to `mAllTime`.
        long delta = SystemClock.elapsedRealtime() - mSampleStart;
        mRecorder.pause();
        mAllTime += delta;
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RecorderState.PAUSED);
        AsusLog.i(TAG, "--pause()");
    }

    public void resume() {
        AsusLog.i(TAG, "++resume()");
        // The timestamp is taken before `resume()`, so the time spent resuming counts toward the
        // new segment.
        mSampleStart = SystemClock.elapsedRealtime();
        mRecorder.resume();
        setState(RecorderState.RECORDING);
        AsusLog.i(TAG, "--resume()");
    }

    // A paused AMR recording is resumed before it is stopped.
    private void resumeForAmr(){
        if (mQuality == Quality.LOW_AMR) {
            AsusLog.d(TAG, "resumeForAmr()");
            resume();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean getExternalMicrophone(Context context) {
        // Registering a null receiver just returns the last sticky headset broadcast without
        // subscribing. The result is true only when `state` is 1 and `microphone` is 1, with
        // missing extras defaulting to 0 and 1. No broadcast means false.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        boolean isExternalMicEnabled = false;
        if (intent != null) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 1);
                isExternalMicEnabled = ((0x01 == state) && (microphone == 1));
                AsusLog.d(TAG, "getExternalMicrophone - IsExternalMicrophone: "
                        + isExternalMicEnabled);
            }
        } else {
            AsusLog.d(TAG, "getExternalMicrophone - ACTION_HEADSET_PLUG return null");
        }
        return isExternalMicEnabled;
    }
}
