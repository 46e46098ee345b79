/*
 * Shows one recording passed in the intent as LocalData, with its tags, waveform and seek bar, and
 * drives playback through the player owned by the bound SoundRecorderService. onCreate wires the
 * views and listeners, builds the tag list and then binds the service; once connected, the player
 * callback and the rapid progress updates feed updatePlayerState and updateProgress, but only
 * while the service player holds this activity's file path. The seek bar and the waveform view
 * share one ProgressChangeListener, and mProgressCtrlView marks the one being dragged so that
 * updateProgress leaves it alone and the other ignores touches. Adding or deleting a tag rewrites
 * the tag list on the waveform, on mData and in the database.
 */
package com.teltario.soundrecorder.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.commonresx.AsusResxUtils;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.SoundRecorderActivity;
import com.teltario.soundrecorder.SoundRecorderService;
import com.teltario.soundrecorder.analytic.Fb$Event;
import com.teltario.soundrecorder.analytic.Fb$Label;
import com.teltario.soundrecorder.analytic.FirebaseAnalyticManager;
import com.teltario.soundrecorder.list.TagRecyclerAdapter;
import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.provider.LocalDb;
import com.teltario.soundrecorder.settings.SettingsActivity;
import com.teltario.soundrecorder.ui.PlayerWaveformView;
import com.teltario.soundrecorder.utils.ThemeUtils;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The activity to show the recording file content, including file info,
 * waveform info, can play the file here.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * When true, updateTimerFlickerAnimation never starts the flicker; it is only read there.
     */
    private boolean mDisableAnimation = false;
    /**
     * Recording shown here, read from the "local_data" intent extra; its path is compared with the
     * service player's file path to decide whether player events belong to this screen.
     */
    private LocalData mData;
    private PlayerWaveformView mWaveformView;
    private RecyclerView mTagRcv;
    private ProgressBar mProgressBar;
    private TextView mTagTv;
    private TextView mTimerTv;
    private TextView mTotalTimeTxv;
    private TextView mPlayTv;
    private ImageView mTagBtn;
    private ImageView mPlayBtn;
    private SeekBar mSeekBar;
    private Toast mToast;
    private TagRecyclerAdapter mTagAdapter;
    /** Record for checking if the seek needs to resume playing. */
    private boolean mResumeAfterSeek;
    /**
     * Set on service connection and cleared on disconnection and in onDestroy; the other methods
     * check it for null before reaching the player.
     */
    private SoundRecorderService mService;
    /** Current progress control view: either seek bar or waveform view. */
    private View mProgressCtrlView;
    /**
     * Last state given to updatePlayerState; starting at UNKNOWN lets the first real state take
     * effect, and onClick uses it to choose between pause, start and prepare.
     */
    private PlayerState mPlayerState = PlayerState.UNKNOWN;
    /**
     * Highlight color for the time span built in updateProgress, loaded in onCreate.
     */
    private int mTimerColor;
    @SuppressLint("ClickableViewAccessibility")
    private final ProgressChangeListener mProgressChangeListener = new ProgressChangeListener() {
        @Override
        public void onProgressChanged(View progressCtrlView, int progress, boolean fromUser) {
            // Programmatic progress changes made by updateProgress arrive with fromUser false and
            // are ignored, so display updates do not feed back into themselves.
            if (!fromUser || mProgressCtrlView != progressCtrlView) return;
            updateProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(View progressCtrlView) {
            mProgressCtrlView = progressCtrlView;

            // Block touch events on the other progress control view while tracking.
            if (mProgressCtrlView != mSeekBar) {
                // A touch listener that returns true consumes every event, so the seek bar cannot
                // start a second drag while the waveform is being tracked.
                mSeekBar.setOnTouchListener((v, event) -> true);
            }

            if (mProgressCtrlView != mWaveformView) {
                mWaveformView.setOnTouchListener((v, event) -> true);
            }

            // Pausing during the drag keeps the playhead from moving under the finger;
            // mResumeAfterSeek tells onStopProgressControl to restart playback.
            if (mService != null) {
                // Resume playing after seeking if we are currently playing.
                if (mPlayerState == PlayerState.PLAYING) {
                    mService.player().pause();
                    mResumeAfterSeek = true;
                } else {
                    // mProgressCtrlView is already set here, so this call stops any running timer
                    // flicker for the duration of the drag.
                    updateTimerFlickerAnimation(mPlayerState, mService.player().getCurrentPosition());
                }
            }
        }

        @Override
        public void onStopTrackingTouch(View progressCtrlView) {
            // Events from a view other than the tracked one are ignored, so they cannot lift the
            // touch blocking in the middle of a drag.
            if (progressCtrlView != mProgressCtrlView) return;

            // Release touch event blocking.
            mSeekBar.setOnTouchListener(null);
            mWaveformView.setOnTouchListener(null);
        }

        @Override
        public void onStopProgressControl(View progressCtrlView) {
            if (progressCtrlView != mProgressCtrlView) return;
            // Cleared before seekTo so that updateProgress moves both controls again and the
            // flicker logic no longer sees a drag in progress.
            mProgressCtrlView = null;

            // Both controls report milliseconds, matching the seek bar max that updateDuration
            // sets from the duration.
            int progress = progressCtrlView == mSeekBar
                ? mSeekBar.getProgress()
                : progressCtrlView == mWaveformView
                ? mWaveformView.getProgressMillis()
                : 0;
            seekTo(progress);

            // Resume playing after seeking if we were playing,
            // unless we seeked to the end.
            if (mResumeAfterSeek) {
                mResumeAfterSeek = false;
                // A seek to the seek bar max has already stopped the player in seekTo, so playback
                // is not restarted there; while the service is recording, only a toast is shown.
                if (mService != null && progress != mSeekBar.getMax()) {
                    if (mService.isRecording()) toast(R.string.can_play_message);
                    else mService.player().start();
                }
            } else {
                // Without a resume, the timer flickers when the new position lies strictly between
                // zero and the end.
                updateTimerFlickerAnimation(mPlayerState, progress);
            }

            // The analytics event records which control did the seek.
            FirebaseAnalyticManager.createEvent(progressCtrlView == mSeekBar
                    ? Fb$Event.FULLSCREEN_PLAYER_SEEKBAR_SEEK
                    : Fb$Event.FULLSCREEN_PLAYER_WAVEFORM_SEEK)
                .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
                .send();
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            AsusLog.d("PlayerActivity", "onServiceConnected()");

            mService = ((SoundRecorderService.MyBinder) service).getService();

            // Use the longer of the player's and the stored duration when it holds this file.
            if (mData.getPath().equals(mService.player().getFilePath()))
                updateDuration(Math.max(mService.player().getDuration(), mData.getDuration()));

            // The callback is posted on the main looper so it can update views directly; it reads
            // mService, which is why it is registered after mService is assigned.
            mService.player().registerCallback(mPlayerCallback, new Handler(Looper.getMainLooper()));
            // Progress updates for a file other than mData's path are dropped, and the observer is
            // tied to this activity as lifecycle owner.
            mService.player().rapidUpdateProgressMs.observe(PlayerActivity.this, progressMs -> {
                if (mService != null && mData.getPath().equals(mService.player().getFilePath()))
                    updateProgress(progressMs);
            });

            // Update the play btn state if we are using the same data source as the service player.
            if (mData.getPath().equals(mService.player().getFilePath()))
                updatePlayerState(mService.player().getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AsusLog.d("PlayerActivity", "onServiceDisconnected()");

            // Unregistered before the reference is dropped so the callback stops firing once
            // mService is null.
            mService.player().unregisterCallback(mPlayerCallback);
            mService = null;
        }
    };
    /**
     * Receives state changes for whatever file the service player handles; only those for mData's
     * path update this screen.
     */
    private final PlayerCallback mPlayerCallback = new PlayerCallback() {
        @Override
        public void onPlayerStateChanged(PlayerState state, String filePath) {
            AsusLog.d("PlayerActivity",
                "onPlayerStateChanged(): state = [" + state + "], filePath = [" + filePath + "]"
            );
            if (mData == null || !mData.getPath().equals(filePath)) {
                AsusLog.d("PlayerActivity",
                    "onPlayerStateChanged: filePath mismatch, skip."
                );
                return;
            }

            updatePlayerState(state);

            // FINISHED passes -1, which updateProgress turns into the seek bar max; READY starts
            // playback at once unless the service is recording, in which case only a toast is
            // shown.
            if (state == PlayerState.FINISHED) {
                // move the playhead to the end
                updateProgress(-1);
            } else if (state == PlayerState.READY && mService != null) {
                if (mService.isRecording()) toast(R.string.can_play_message);
                else mService.player().start();
            }
        }
    };

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemes(this, false, R.style.StatusBarColorStyle);
        AsusResxUtils.setNavigationBar(this);
        setContentView(R.layout.activity_playback);

        mProgressBar = findViewById(R.id.progressbar);
        mTimerTv = findViewById(R.id.txt_playback_current_time);
        mTotalTimeTxv = findViewById(R.id.txt_playback_total_time);
        mTagRcv = findViewById(R.id.rcv_tag_list);
        mWaveformView = findViewById(R.id.freq_view);
        mSeekBar = findViewById(R.id.player_seekBar);
        mPlayBtn = findViewById(R.id.iv_playback_play);
        mPlayTv = findViewById(R.id.txt_playback_play);
        mTagBtn = findViewById(R.id.iv_playback_tag);
        mTagTv = findViewById(R.id.txt_playback_tag);

        mTagBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        // Returns false so the click still reaches onClick after the press and release scale
        // animations.
        mPlayBtn.setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    SoundRecorderActivity.animate(v, R.anim.scale_animation_press_btn);
                    break;
                case MotionEvent.ACTION_UP:
                    SoundRecorderActivity.animate(v, R.anim.scale_animation_release_btn);
                    break;
            }
            return false;
        });

        mWaveformView.setProgressChangeListener(mProgressChangeListener);
        mSeekBar.setOnSeekBarChangeListener(mProgressChangeListener);

        // mData must be read before setupLocalData and the action bar setup, since both
        // dereference it.
        mData = getIntent().getSerializableExtra("local_data", LocalData.class);

        setupLocalData();

        mTimerColor = ContextCompat.getColor(this, R.color.colorPrimary);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(mData.displayName());
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.actionbar_color)));
        }

        // Starts from the stored duration; onServiceConnected and updatePlayerState may later
        // raise it to the player's longer value.
        updateDuration(mData.getDuration());
        mTimerTv.setText("00:00:00");

        Intent intent = new Intent(this, SoundRecorderService.class);
        // BIND_AUTO_CREATE creates the service if needed; player wiring waits until
        // onServiceConnected.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        FirebaseAnalyticManager.createEvent(Fb$Event.FULLSCREEN_PLAYER_ENTER)
            .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
            .send();
    }

    /**
     * Builds the tag adapter from the stored tag string, routes tag taps to seeking and tag
     * deletions to saving, then points the waveform at the file and shows the tag controls.
     */
    private void setupLocalData() {
        AsusLog.d("PlayerActivity", "setupLocalData()");

        mTagAdapter = new TagRecyclerAdapter(this, convertTags(mData.getTag()));

        mTagAdapter.setListener(new TagRecyclerAdapter.Listener() {
            @Override
            public void onClick(long millisecond) {
                AsusLog.d("PlayerActivity",
                    "TagAdapter.onClick(): millisecond = [" + millisecond + "]"
                );
                // Rounds to the nearest multiple of 200 ms: a tag at 1,330 ms gives 1330 / 200 =
                // 6.65, rounded to 7, so the seek goes to 1,400 ms.
                final int seek = Math.round(((float) millisecond) / 200) * 200;
                seekTo(seek);

                FirebaseAnalyticManager.createEvent(Fb$Event.FULLSCREEN_PLAYER_TAG_SEEK)
                    .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
                    .send();
            }

            // The tag list is read back from the adapter rather than removing millisecond here, so
            // the adapter's list is the one copied to the waveform, mData and the database.
            @Override
            public void onDeleteButtonClicked(long millisecond) {
                AsusLog.d("PlayerActivity",
                    "TagAdapter.onDeleteButtonClicked(): millisecond = [" + millisecond + "]"
                );

                // update wave view data
                mWaveformView.setTags(mTagAdapter.getTags());

                // update local data in db
                mData.setTag(mTagAdapter.getTags());
                LocalDb.dao().update(mData);

                FirebaseAnalyticManager.createEvent(Fb$Event.FULLSCREEN_PLAYER_TAG_REMOVE)
                    .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
                    .send();
            }
        });

        mTagRcv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mTagRcv.setAdapter(mTagAdapter);

        // prepare wave view data
        mWaveformView.prepareMediaExtractor(mData);
        // The waveform gets the adapter's list, the same source used after every tag add or
        // delete.
        mWaveformView.setTags(mTagAdapter.getTags());
        mWaveformView.setVisibility(View.VISIBLE);
        mTagBtn.setVisibility(View.VISIBLE);
        mTagTv.setVisibility(View.VISIBLE);

        // do not need this anymore
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Parses comma-separated millisecond positions, e.g. "1000,5400" gives [1000, 5400]; null or
     * empty gives an empty list, and a non-numeric entry makes Long.valueOf throw
     * NumberFormatException.
     */
    private static ArrayList<Long> convertTags(String tagString) {
        return TextUtils.isEmpty(tagString)
            ? new ArrayList<>()
            : Arrays.stream(tagString.split(","))
            .map(Long::valueOf)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    protected void onDestroy() {
        // onServiceDisconnected does not run on a normal unbind, so the callback is removed here
        // explicitly before unbinding.
        if (mService != null) mService.player().unregisterCallback(mPlayerCallback);
        unbindService(mServiceConnection);
        mService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sound_recorder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_setting) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored before the service is bound and while either progress control is
        // being dragged.
        if (mService == null || mProgressCtrlView != null) return;

        if (v.getId() == R.id.iv_playback_play) {
            if (mPlayerState == PlayerState.PLAYING) {
                mService.player().pause();
            } else {
                if (mService.isRecording()) {
                    toast(R.string.can_play_message);
                } else {
                    // PAUSED and READY resume the loaded file; any other state, including UNKNOWN
                    // and FINISHED, prepares mData's path afresh, and mPlayerCallback starts
                    // playback when READY is reported for it.
                    if (mPlayerState == PlayerState.PAUSED
                        || mPlayerState == PlayerState.READY
                    ) {
                        mService.player().start();
                    } else {
                        mService.player().prepare(mData.getPath());
                    }

                    FirebaseAnalyticManager.createEvent(Fb$Event.FULLSCREEN_PLAYER_PLAY)
                        .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
                        .send();
                }
            }
        } else if (v.getId() == R.id.iv_playback_tag) {
            long position = mService.player().getCurrentPosition();
            // A negative position is treated as the end, so the tag lands at the player's
            // duration.
            if (position < 0) position = mService.player().getDuration();
            final long finalPosition = position;
            // A tag within one second of an existing one is rejected: with a tag at 5,000 ms, a
            // new one at 5,800 ms differs by 800, below 1000, and only shows a toast.
            final boolean invalid = mTagAdapter
                .getTags()
                .stream()
                .anyMatch(tag -> Math.abs(tag - finalPosition) < 1000L);
            if (!invalid) {
                AsusLog.d("PlayerActivity",
                    "onClick(): Add tag = [" + position + "]");
                // through add method , update adapter data
                mTagAdapter.add(position);

                // update wave view data
                mWaveformView.setTags(mTagAdapter.getTags());

                // update local data in db
                mData.setTag(mTagAdapter.getTags());
                // The tag list is saved on each add, in the same order as on delete: waveform,
                // then mData, then the database.
                LocalDb.dao().update(mData);

                FirebaseAnalyticManager.createEvent(Fb$Event.FULLSCREEN_PLAYER_TAG_ADD)
                    .putString(Fb$Label.RECORD_TYPE, mData.firebaseRecordType())
                    .send();
            } else {
                AsusLog.d("PlayerActivity",
                    "onClick(): Add tag = [" + position + "] failed.");
                toast(R.string.invalid_tag_position_toast);
            }
        }
    }

    /**
     * Cancels the previous toast so repeated taps replace the message instead of queuing several.
     */
    private void toast(int strRes) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(this, strRes, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void updatePlayBtn(PlayerState state) {
        final boolean isPlaying = state == PlayerState.PLAYING;
        final int resourceId = isPlaying
            ? R.drawable.svg_asus_soundrecorder_ic_player_pause
            : R.drawable.svg_asus_soundrecorder_ic_player_play;

        mPlayBtn.setImageResource(resourceId);
        // The drawable id is also stored as the view tag, recording which icon is currently shown.
        mPlayBtn.setTag(resourceId);
        mPlayTv.setText(isPlaying ? R.string.pause : R.string.manager_play);
    }

    /**
     * Keeps the seek bar max equal to the duration, which seekTo and the flicker logic treat as
     * the end position, and rewrites the total time text only when the formatted string changes.
     */
    private void updateDuration(long duration) {
        if (mSeekBar.getMax() != duration) mSeekBar.setMax((int) duration);

        final String timeStr = Utils.formatDuration(duration);
        if (!timeStr.contentEquals(mTotalTimeTxv.getText())) mTotalTimeTxv.setText(timeStr);
    }

    /**
     * Negative input means the end, so -1 from the FINISHED callback becomes the seek bar max; the
     * control being dragged is skipped so the update does not fight the user's finger.
     */
    private void updateProgress(final int progressMs) {
        int progress = 0;
        if (progressMs < 0) {
            progress = mSeekBar.getMax();
        } else {
            progress = progressMs;
        }

        // Update current progress for all progress controllers.
        if (mProgressCtrlView != mWaveformView) mWaveformView.setProgressMillis(progress);
        if (mProgressCtrlView != mSeekBar) mSeekBar.setProgress(progress);

        // Update timer text content.
        final String timeStr = Utils.formatDuration(progress);

        // Start index of the highlighted part:
        // 0: hours, minutes and seconds.
        // 3: minutes and seconds.
        // 6: seconds only.
        // 8: nothing, at the start while not playing.
        final int timeStartIndex = (progress >= 60 * 60 * 1000) ? 0 :
            (progress >= 60 * 1000) ? 3 :
                (progress <= 1 && mPlayerState != PlayerState.PLAYING) ? 8 : 6;

        // Use the combination of string and span start index as the tag.
        final String oldTimerStr = mTimerTv.getTag() instanceof String
            ? (String) mTimerTv.getTag() : "";
        // At 75,000 ms the position is at least 60,000, so index 3 highlights minutes and seconds
        // and the tag ends in "_3"; a later call with the same text and index skips rebuilding the
        // span, and 0 ms while paused gives index 8, which highlights nothing.
        final String newTimerStr = timeStr + "_" + timeStartIndex;
        if (!oldTimerStr.equals(newTimerStr)) {
            Spannable spannable = new SpannableString(timeStr);
            final int timeEndIndex = 8; // end of the time string
            spannable.setSpan(
                new ForegroundColorSpan(mTimerColor),
                timeStartIndex,
                timeEndIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            mTimerTv.setText(spannable, TextView.BufferType.SPANNABLE);
            mTimerTv.setTag(newTimerStr);
        }
    }

    /**
     * Flickers the timer only when not playing, at a position strictly between 0 and the seek bar
     * max, with no control dragged; every other case stops a running flicker. Pausing at 30,000 of
     * 90,000 ms starts it, while finishing at 90,000 clears it.
     */
    private void updateTimerFlickerAnimation(PlayerState newState, int currPosMs) {
        if (newState != PlayerState.PLAYING) {
            // Add flicker animation for timer text if playing stopped in mid way.
            if (currPosMs > 0
                && currPosMs != mSeekBar.getMax()
                && mProgressCtrlView == null
            ) {
                if (mTimerTv.getAnimation() == null && !mDisableAnimation) {
                    // Fades between full and 0.1 alpha over 700 ms, reversing until cancelled; an
                    // animation already attached is left running so the fade does not restart.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.1f);
                    alphaAnimation.setDuration(700);
                    alphaAnimation.setRepeatCount(Animation.INFINITE);
                    alphaAnimation.setRepeatMode(Animation.REVERSE);
                    mTimerTv.startAnimation(alphaAnimation);
                }
            } else if (mTimerTv.getAnimation() != null) {
                mTimerTv.getAnimation().cancel();
                mTimerTv.clearAnimation();
            }
        } else if (mTimerTv.getAnimation() != null) {
            mTimerTv.getAnimation().cancel();
            mTimerTv.clearAnimation();
        }
    }

    /**
     * A seek to exactly the seek bar max stops the player instead of seeking, so dragging to the
     * end acts like finishing; other positions go to the player's seekTo.
     */
    private void seekTo(int progress) {
        // make sure all controls are updated even when player is not ready yet
        updateProgress(progress);
        if (mService == null) return;

        if (progress == mSeekBar.getMax()) mService.player().stop();
        else mService.player().seekTo(progress);
    }

    private void updatePlayerState(PlayerState state) {
        AsusLog.d("PlayerActivity",
            "updatePlayerState(): state = [" + state + "], oldState = [" + mPlayerState + "]"
        );
        // Repeated states are ignored, so the button, waveform and timer change only on a real
        // transition.
        if (mPlayerState == state) return;

        mPlayerState = state;

        updatePlayBtn(state);

        // Without the service only the button follows the state, since the flicker logic needs the
        // player's position.
        if (mService == null) return;

        final int currPosMs = mService.player().getCurrentPosition();
        if (state == PlayerState.PLAYING) {
            // update the duration with the most accurate value
            updateDuration(Math.max(mService.player().getDuration(), mData.getDuration()));
        }

        // The waveform animation runs only while playing.
        mWaveformView.setRunning(state == PlayerState.PLAYING);
        updateTimerFlickerAnimation(state, currPosMs);
    }
}
