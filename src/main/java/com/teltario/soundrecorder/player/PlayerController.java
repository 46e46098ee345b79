/*
 * Runs audio playback on a dedicated HandlerThread: the public commands only post enum messages,
 * and handleMessage dispatches them to the do methods, so every call into the player goes through
 * one queue. State changes go through notifyPlayerState to the registered callbacks, each on its
 * own Handler. While playing, UpdateProgress (every 16 ms) and TimeCorrection (every 30 s)
 * reschedule themselves, feeding the two LiveData fields from a SmoothTimer that is re-synced to
 * the player's real position. mPlayer is set only in the prepared listener, so start, pause and
 * seek do nothing until a prepare completes.
 */
package com.teltario.soundrecorder.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.teltario.soundrecorder.utils.EnumHandler;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class PlayerController implements EnumHandler.CallBack<PlayerController.Msg> {
    private static final String LOG_TAG = "PlayerController";

    /**
     * Keeps the path the player was built for and the duration cached once prepared, so
     * getDuration never calls into MediaPlayer.
     */
    private static class Player extends MediaPlayer {
        private int duration = 0;
        private final String path;

        private Player(String path) {
            this.path = path;
        }
    }

    enum Msg {
        Start, Stop, Pause, Prepare, SeekTo, Release, TimeCorrection, UpdateProgress
    }

    private final EnumHandler<Msg> mHandler;
    private Player mPlayer;
    /**
     * progressSec is posted only when the rounded second changes; rapidUpdateProgressMs is posted
     * on every tick.
     */
    public final MutableLiveData<Integer> progressSec = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> rapidUpdateProgressMs = new MutableLiveData<>(0);
    private final SmoothTimer mSmoothTimer = new SmoothTimer();
    private PlayerState mState = PlayerState.UNKNOWN;
    /**
     * Path and millisecond offset of a seek made after playback finished; the prepared listener
     * applies it only if that same path is prepared next, and clears it either way.
     */
    private Pair<String, Integer> mPendingSeek = null;
    private String mLastPlayedFile = null;
    private final HandlerThread mThread;
    /**
     * Guarded by synchronizing on the map itself, so registration cannot interleave with the
     * notify loop.
     */
    private final Map<PlayerCallback, Handler> mCallbacks = new ArrayMap<>();

    public PlayerController() {
        mThread = new HandlerThread("PlayerThread");
        mThread.start();
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        mHandler = new EnumHandler<>(Msg.values(), mThread.getLooper(), this);
    }

    @Override
    public void handleMessage(Msg what, Object[] obj) {
        // UpdateProgress is not logged because it repeats every 16 ms.
        if (what != Msg.UpdateProgress) AsusLog.d(LOG_TAG, "handleMessage: " + what + ", obj=" + Arrays.toString(obj));
        switch (what) {
            case Start -> doStart();
            case Pause -> doPause();
            case Stop -> doStop();
            case Prepare -> doPrepare((String) obj[0]);
            case SeekTo -> doSeekTo((Integer) obj[0]);
            case Release -> {
                doStop();
                // quitSafely ends the thread's looper, so commands sent after Release are not
                // handled.
                mThread.quitSafely();
            }
            case TimeCorrection -> {
                // Start and seek each post a correction; removing pending ones first keeps the
                // loop to a single chain.
                mHandler.removeMessages(Msg.TimeCorrection);
                try {
                    // Throws when mPlayer is null or in a bad state; the timer then keeps its own
                    // estimate.
                    mSmoothTimer.setTime(mPlayer.getCurrentPosition());
                } catch (Exception ignored) {
                }
                if (isPlaying()) {
                    mHandler.sendMessageDelayed(Msg.TimeCorrection, 30000);
                }
            }
            case UpdateProgress -> {
                mHandler.removeMessages(Msg.UpdateProgress);
                long currentPosition = getCurrentPosition();
                // Math.round rounds half up: 2,499 ms gives 2 and 2,500 ms gives 3.
                int sec = Math.round(currentPosition / 1000.0f);
                if (!Objects.equals(progressSec.getValue(), sec)) {
                    progressSec.postValue(sec);
                }
                rapidUpdateProgressMs.postValue((int) currentPosition);
                if (getState() == PlayerState.PLAYING) {
                    // The 16 ms loop runs only while PLAYING; pause and stop also remove it.
                    mHandler.sendMessageDelayed(Msg.UpdateProgress, 16);
                }
            }
        }
    }

    public PlayerState getState() {
        return mState;
    }

    public void registerCallback(PlayerCallback callback, Handler handler) {
        if (callback != null) {
            synchronized (mCallbacks) {
                // A null handler falls back to the main looper; registering the same callback
                // again replaces its handler.
                mCallbacks.put(callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
            }
        }
    }

    public void unregisterCallback(PlayerCallback callback) {
        if (callback != null) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    public boolean isPlaying() {
        return mState == PlayerState.PLAYING;
    }

    public int getDuration() {
        // Local copy because mPlayer is written on the player thread; 0 before a prepare completes
        // or after a stop.
        var player = mPlayer;
        return player != null ? player.duration : 0;
    }

    public void start() {
        // Commands return before the action runs, so getState may still report the old state.
        mHandler.sendMessage(Msg.Start);
    }

    public void pause() {
        mHandler.sendMessage(Msg.Pause);
    }

    public void stop() {
        mHandler.sendMessage(Msg.Stop);
    }

    public void prepare(String filePath) {
        mHandler.sendMessage(Msg.Prepare, filePath);
    }

    public void seekTo(int progress) {
        mHandler.sendMessage(Msg.SeekTo, progress);
    }

    public void release() {
        mHandler.sendMessage(Msg.Release);
    }

    //region handle message
    private void doPause() {
        var player = mPlayer;
        if (player == null) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                notifyPlayerState(PlayerState.PAUSED, player);
                //保存一份最新的时间，以备后续恢复播放时中使用。
                mSmoothTimer.pause();
                // Removing both timers stops progress posts while paused; doStart posts fresh
                // ones.
                mHandler.removeMessages(Msg.TimeCorrection);
                mHandler.removeMessages(Msg.UpdateProgress);
            }
        } catch (IllegalStateException ignored) {
            AsusLog.w(LOG_TAG, "pause() failed.", ignored);
        }
    }

    private void doStop() {
        var player = mPlayer;
        // The timer and progress loops are cleared even with no player, so a stop always resets
        // the shown position.
        mSmoothTimer.reset();
        mHandler.removeMessages(Msg.TimeCorrection);
        mHandler.removeMessages(Msg.UpdateProgress);
        if (player == null) return;
        try {
            // Cleared before calls that may throw, so a failed stop still leaves no reference to
            // the released player.
            mPlayer = null;
            // A player never started and still at 0 is released without a FINISHED notification.
            if (player.getCurrentPosition() > 0 || player.isPlaying()) {
                player.stop();
                notifyPlayerState(PlayerState.FINISHED, player);
            }
        } catch (IllegalStateException ignored) {
            AsusLog.w(LOG_TAG, "stop() failed.", ignored);
        } finally {
            player.release();
        }
    }

    private void doStart() {
        var player = mPlayer;
        if (player == null) return;
        try {
            player.start();
            notifyPlayerState(PlayerState.PLAYING, player);
            mSmoothTimer.start();
            // The first correction comes 500 ms after start to resync the timer soon, then every
            // 30 s.
            mHandler.sendMessageDelayed(Msg.TimeCorrection, 500);
            mHandler.sendMessage(Msg.UpdateProgress);
        } catch (IllegalStateException ignored) {
            AsusLog.w(LOG_TAG, "start() failed.", ignored);
        }
    }

    private void doPrepare(final String filePath) {
        Player created = null;
        try {
            // Any existing player is stopped and released before the new one is built.
            if (mPlayer != null) {
                AsusLog.i(LOG_TAG, "prepare(): stop current player.");
                doStop();
            }
            if (filePath == null) {
                AsusLog.i(LOG_TAG, "prepare(): filePath is null.");
                notifyPlayerState(PlayerState.UNKNOWN, null);
                return;
            }
            var player = new Player(filePath);
            created = player;
            AsusLog.i(LOG_TAG, "prepare(): start the MediaPlayer...");
            player.setDataSource(filePath);
            // Remembered so a seek made after playback finishes can be tied to this file.
            mLastPlayedFile = filePath;
            player.setOnPreparedListener(mediaPlayer -> {
                AsusLog.i(LOG_TAG, "prepare(): prepare finished.");
                mSmoothTimer.reset();
                mPlayer = (Player) mediaPlayer;
                ((Player) mediaPlayer).duration = mediaPlayer.getDuration();
                //处理跳转到指定文件的播放进度
                if (mPendingSeek != null) {
                    // A pending seek for a different path is dropped at the clear below.
                    if (filePath.equals(mPendingSeek.first)) {
                        player.seekTo(mPendingSeek.second);
                        // NoSmooth so the shown position jumps to the seek point instead of
                        // gliding there.
                        mSmoothTimer.setTimeNoSmooth(mPendingSeek.second);
                    }
                }
                mPendingSeek = null;
                // READY is allowed to repeat in notifyPlayerState, so each newly prepared file is
                // announced with its path.
                notifyPlayerState(PlayerState.READY, (Player) mediaPlayer);
            });
            player.setOnCompletionListener(mediaPlayer -> {
                AsusLog.i(LOG_TAG, "MediaPlayer completed.");
                // Completion and error post Stop rather than calling doStop, so teardown goes
                // through the queue; returning true marks the error handled, which keeps the
                // completion listener from firing too.
                stop();
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                AsusLog.i(LOG_TAG, "MediaPlayer error - what: " + what + ", extra: " + extra);
                stop();
                return true;
            });
            player.prepare();
        } catch (Exception e) {
            // Releases a player created in this call if setDataSource or prepare throws; mPlayer
            // never points at it.
            if (created != null) created.release();
            notifyPlayerState(PlayerState.UNKNOWN, null);
            AsusLog.w(LOG_TAG, "prepare(): failed.", e);
        }
    }

    private void doSeekTo(int progress) {
        var player = mPlayer;
        try {
            if (player != null) {
                player.seekTo(progress);
                mSmoothTimer.setTimeNoSmooth(progress);

                // Both messages are posted so the UI updates even while paused; UpdateProgress
                // then runs once without rescheduling.
                mHandler.sendMessageDelayed(Msg.TimeCorrection, 500);
                mHandler.sendMessage(Msg.UpdateProgress);
                return;
            }
        } catch (IllegalStateException ignored) {

        }
        //播放已结束时，记录跳转进度，待同一文件下次准备完成后应用。
        if (mState == PlayerState.FINISHED) {
            // For example, seekTo(42000) after a stop stores (last path, 42000), and
            // getCurrentPosition reports 42000 while FINISHED.
            mPendingSeek = new Pair<>(mLastPlayedFile, progress);
        }
    }
    //endregion

    public String getFilePath() {
        var player = mPlayer;
        return player != null ? player.path : null;
    }

    /**
     * 播放、暂停、就绪状态返回平滑后的时间；
     * 结束状态返回待跳转的进度，没有则返回-1；其他状态返回0。
     */
    public int getCurrentPosition() {
        return switch (mState) {
            case PLAYING, PAUSED, READY -> (int) mSmoothTimer.time();
            case FINISHED -> mPendingSeek != null ? mPendingSeek.second : -1;
            default -> 0;
        };
    }

    private void notifyPlayerState(PlayerState state, @Nullable Player player) {
        AsusLog.d(LOG_TAG, "notifyPlayerState(): oldState = [" + mState + "], newState = [" + state + "]");
        // Repeats are suppressed except READY: a second start while PLAYING sends no callback.
        if (state == mState && state != PlayerState.READY)  return;
        mState = state;
        // The path is captured now because callbacks run later, when mPlayer may have changed.
        String filePath = player != null ? player.path : null;
        synchronized (mCallbacks) {
            mCallbacks.forEach(((playerCallback, handler)  -> {
                handler.post(() -> playerCallback.onPlayerStateChanged(state, filePath));
            }));
        }
    }
}
