/*
 * Shows a draggable overlay bubble that starts, finishes or cancels a VoIP call recording on a
 * SoundRecorderService, plus a full-width drop-target window used to dismiss the bubble. Public
 * calls such as show, hide and dragToDump, and the bubble's touch and button handlers, post
 * message codes to UiHandler, which adds and removes both views through WindowManager and drives
 * the service. A RecorderCallback registered in show and unregistered in hide switches the bubble
 * between idle and recording layouts. A progress observer refreshes the timer each second. Every
 * layout change is measured and then animated to its new width by expand.
 */
package com.teltario.soundrecorder.voip;

import static java.lang.Math.abs;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.SoundRecorderService;
import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.record.ErrorCode;
import com.teltario.soundrecorder.record.RecordParams;
import com.teltario.soundrecorder.record.RecorderCallback;
import com.teltario.soundrecorder.record.RecorderState;
import com.teltario.soundrecorder.record.StopReason;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.lang.ref.WeakReference;

/**
 * Listens for touches on the bubble view, so a drag moves the overlay window and a release without
 * dragging acts as a press on the main button.
 */
public class FloatingWindow implements View.OnTouchListener {
    private static final String TAG = "FloatingWindow";

    /**
     * Runs every window and recording action on the main looper. It holds the owner only weakly,
     * so a queued message does not keep a discarded FloatingWindow alive, and messages that arrive
     * after collection are dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<FloatingWindow> mRef;

        public UiHandler(FloatingWindow floatingWindow) {
            // View and WindowManager calls must run on the UI thread, so the handler is bound to
            // the main looper whatever thread posts to it.
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(floatingWindow);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final FloatingWindow floatingWindow = mRef.get();
            if (floatingWindow == null) {
                return;
            }
            switch (msg.what) {
                case SHOW: {
                    // A repeated SHOW while the bubble is already displayed does nothing, so the
                    // views are never added twice.
                    if (floatingWindow.mView.isShown()) {
                        return;
                    }
                    try {
                        // The bubble returns to its idle look before it is attached, so a stale
                        // recording layout from an earlier session is not shown.
                        floatingWindow.reset();
                        // A view is added only when it has neither a window token nor a parent,
                        // since adding a view that is already attached would throw.
                        if (null == floatingWindow.mDumpView.getWindowToken() && null == floatingWindow.mDumpView.getParent()) {
                            AsusLog.d(TAG, "run() add dump view");
                            floatingWindow.mWindowManager.addView(floatingWindow.mDumpView, floatingWindow.mDumpParams);
                        }
                        if (null == floatingWindow.mView.getWindowToken() && null == floatingWindow.mView.getParent()) {
                            AsusLog.d(TAG, "run() add view");
                            // expand writes fixed pixel widths into the layout params, so the
                            // width is set back to WRAP_CONTENT here and the newly added bubble
                            // sizes to its content.
                            floatingWindow.mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            floatingWindow.mWindowManager.addView(floatingWindow.mView, floatingWindow.mParams);
                            AsusLog.d(TAG, "floatingWindow.mParams type " + floatingWindow.mParams.type);
                            // If a recording was requested before a VoIP call was communicating,
                            // posting RECORDING again shows the preparing state and retries the
                            // start.
                            if (floatingWindow.mService.isVoipRecordingAwaits()) {
                                AsusLog.d(TAG, "SHOW: isVoipRecordingAwaits = true, obtainMessage(RECORDING).sendToTarget();");
                                obtainMessage(RECORDING).sendToTarget();
                            }
                        }

                        // observeForever has no lifecycle owner, so the HIDE case must remove this
                        // observer, or timer updates keep reaching a detached view.
                        floatingWindow.mService.getRecordingProgressSec().observeForever(floatingWindow.progressObserver);
                    } catch (Exception e) {
                        AsusLog.w("SHOW", e.toString());
                    }
                    break;
                }
                case HIDE: {
                    if (false == floatingWindow.mView.isShown()) {
                        return;
                    }
                    try {
                        floatingWindow.mService.getRecordingProgressSec().removeObserver(floatingWindow.progressObserver);

                        // The drop-target removal is posted rather than done inline, so it runs
                        // after this bubble removal in queue order.
                        obtainMessage(HIDE_DUMP).sendToTarget();
                        floatingWindow.mWindowManager.removeView(floatingWindow.mView);
                    } catch (Exception e) {
                        AsusLog.w("HIDE", e.toString());
                    }
                    break;
                }
                case MOVE: {
                    try {
                        floatingWindow.mWindowManager.updateViewLayout(floatingWindow.mView, floatingWindow.mParams);
                    } catch (Exception e) {
                        AsusLog.w("MOVE", e.toString());
                    }
                    break;
                }
                // Shows the preparing state first. It starts recording at once only when the
                // service reports a communicating VoIP call. Otherwise it sets the await flag,
                // which SHOW and the main-button tap both check later.
                case RECORDING: {
                    try {
                        AsusLog.d(TAG, "RECORDING : state = " + floatingWindow.mService.getRecorderState());
                        floatingWindow.expandToPreparingState();
                        if (floatingWindow.mService.getCommunicatingVoip() != null) {
                            AsusLog.d(TAG, "RECORDING :startRecording");
                            floatingWindow.mService.startRecording(new RecordParams(floatingWindow.mService).voipCall());
                        } else {
                            AsusLog.d(TAG, "RECORDING :setVoipRecordingAwaits = true");
                            floatingWindow.mService.setVoipRecordingAwaits(true);
                        }
                    } catch (Exception e) {
                        AsusLog.w("RECORDING", e.toString());
                    }
                    break;
                }
                case DONE: {
                    try {
                        // Stopping is done only from the RECORDING state; in any other state DONE
                        // does nothing.
                        if (floatingWindow.mService.getRecorderState() == RecorderState.RECORDING) {
                            floatingWindow.mService.stopRecording();
                        }
                    } catch (Exception e) {
                        AsusLog.w("RECORDING", e.toString());
                    }
                    break;
                }
                case CANCEL_RECORDING: {
                    try {
                        // msg.obj is the Boolean true when DRAG_TO_DUMP forwards here, and null
                        // for the cancel button, which keeps the bubble on screen.
                        boolean hideFloatingBtn = false;
                        if (null != msg.obj) {
                            hideFloatingBtn = (boolean) msg.obj;
                        }
                        RecorderState state = floatingWindow.mService.getRecorderState();
                        AsusLog.d(TAG, "CANCEL_RECORDING: state = " + state + " hideFloatingBtn = " + hideFloatingBtn);

                        // While recording, cancelling asks for confirmation. OK cancels the
                        // recording and, for a drag to the drop target, also dismisses the bubble;
                        // the negative button leaves everything as it was.
                        if (state == RecorderState.RECORDING) {
                            // Copied into an effectively final local so the button lambda can
                            // capture it.
                            boolean finalHideFloatingBtn = hideFloatingBtn;
                            floatingWindow.mDialog = new AlertDialog.Builder(floatingWindow.mService, R.style.DialogStyle)
                                    .setTitle(R.string.cancelrecordingtitle)
                                    .setMessage(R.string.voip_recording_cancel_message)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        floatingWindow.mService.cancelRecording();
                                        if (finalHideFloatingBtn) {
                                            floatingWindow.mService.onDumpVoipBubble();
                                            obtainMessage(HIDE).sendToTarget();
                                        }
                                    })
                                    .setNegativeButton(R.string.deletecancel, null)
                                    .setOnDismissListener(dialog -> {
                                        // Clears mDialog only if it still refers to this dialog,
                                        // so a newer dialog stored in the meantime is not lost.
                                        if (floatingWindow.mDialog == dialog) {
                                            floatingWindow.mDialog = null;
                                        }
                                    })
                                    .create();
                            // The dialog is built on the service rather than an activity, so its
                            // window needs the application-overlay type before it can be shown.
                            floatingWindow.mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            floatingWindow.mDialog.show();
                        } else {
                            // When not recording but still waiting for a call, cancelling clears
                            // the await flag and returns the bubble to idle. With no recording and
                            // no wait, nothing happens.
                            if (floatingWindow.mService.isVoipRecordingAwaits()) {
                                floatingWindow.mService.setVoipRecordingAwaits(false);
                                floatingWindow.shrinkFloatingWindow(FloatingWindowState.IDLE);
                            }
                        }
                    } catch (Exception e) {
                        AsusLog.w("CANCEL_RECORDING", e.toString());
                    }
                    break;
                }
                case SHOW_DUMP: {
                    try {
                        // Uses the same attach guard as SHOW, so posting this while the drop
                        // target is already added does nothing.
                        if (null == floatingWindow.mDumpView.getWindowToken() && null == floatingWindow.mDumpView.getParent()) {
                            AsusLog.d(TAG, "run() add dump view");
                            floatingWindow.mWindowManager.addView(floatingWindow.mDumpView, floatingWindow.mDumpParams);
                        }
                    } catch (Exception e) {
                        AsusLog.w("SHOW_DUMP", e.toString());
                    }
                    break;
                }
                case HIDE_DUMP: {
                    try {
                        // The drop target is made invisible before removal, which matches the
                        // INVISIBLE state onTouch leaves it in between drags.
                        floatingWindow.mDumpView.setVisibility(View.INVISIBLE);
                        floatingWindow.mWindowManager.removeView(floatingWindow.mDumpView);
                    } catch (Exception e) {
                        AsusLog.w("HIDE_DUMP", e.toString());
                    }
                    break;
                }
                case DRAG_TO_DUMP: {
                    RecorderState state = floatingWindow.mService.getRecorderState();
                    AsusLog.d(TAG, "DRAG_TO_DUMP: state = " + state);
                    // Dropping while recording goes through CANCEL_RECORDING with true, so the
                    // user confirms and the bubble hides only on OK. Otherwise the service is told
                    // at once and the bubble is hidden.
                    if (state == RecorderState.RECORDING) {
                        obtainMessage(CANCEL_RECORDING, true).sendToTarget();
                    } else {
                        floatingWindow.mService.onDumpVoipBubble();
                        obtainMessage(HIDE).sendToTarget();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Message codes, each handled by exactly one case of UiHandler's switch.
     */
    private static final int SHOW = 1;
    private static final int HIDE = 2;
    private static final int MOVE = 3;
    private static final int RECORDING = 4;
    private static final int DONE = 5;
    private static final int CANCEL_RECORDING = 6;
    private static final int SHOW_DUMP = 7;
    private static final int HIDE_DUMP = 8;
    private static final int DRAG_TO_DUMP = 9;

    /**
     * x and y hold the finger's offset from the window origin at ACTION_DOWN, so the window
     * follows the finger without jumping to it.
     */
    private float x;
    private float y;
    /**
     * These hold the raw touch-down point, used to measure the 40-pixel drag threshold.
     */
    private float downX;
    private float downY;
    /**
     * Becomes true once the finger passes the drag threshold. It separates taps from drags until
     * ACTION_UP or ACTION_CANCEL resets it.
     */
    private boolean mIsMove = false;
    /**
     * This is the natural width of the single preparing text, measured once. Zero means it has not
     * been measured yet.
     */
    private int mOriPrepareTextViewWidth = 0;

    private final View mView;
    private final View mDumpView;
    private final WindowManager.LayoutParams mParams;
    private final WindowManager.LayoutParams mDumpParams;
    private final WindowManager mWindowManager;
    private final SoundRecorderService mService;
    private final UiHandler mUiHandler;
    private AlertDialog mDialog = null;
    private View mMainBtn;
    private View mDoneBtn;
    private View mCancelBtn;
    private View mDumpBtn;
    private View mRedDot;
    private View mEmptyView;
    private TextView mTimeTextView;
    private TextView mPrepareTextView;
    private TextView mSmallTimeTextView;
    private Vibrator mVibrator;

    /**
     * This holds the time of the last touch or recording start. updateTimerTextView dims the
     * collapsed bubble once more than 5000 ms have passed since it.
     */
    private long mFadeoutTimer = 0;

    /**
     * onStart ignores recordings that are not VoIP, restarts the fade timer and switches the
     * bubble to its compact recording look.
     */
    private final RecorderCallback mRecorderCallback = new RecorderCallback() {
        @Override
        public void onStart(RecordParams params) {
            if (!mService.isVoipRecording()) return; // do not response to normal recording
            AsusLog.d(TAG, "RecorderCallback, onStart: obtainMessage(UiHandler.UPDATE_TIME).sendToTarget()");
            mFadeoutTimer = System.currentTimeMillis();
            shrinkFloatingWindow(FloatingWindowState.RECORDING);
        }

        @Override
        public void onPause(RecordParams params) {
        }

        @Override
        public void onResume(RecordParams params) {
        }

        @Override
        public void onFinish(RecordParams params, StopReason reason, LocalData data) {
            // Any finish returns the bubble to idle and zeroes the timer text.
            shrinkFloatingWindow(FloatingWindowState.IDLE);
        }

        @Override
        public void onError(RecordParams params, ErrorCode error) {
            AsusLog.d(TAG, "RecorderCallback, onError:");
            // On error the visuals go back to idle without a width animation, unlike onFinish.
            reset();
        }
    };

    /**
     * Receives elapsed seconds. The same instance is passed to observeForever in SHOW and to
     * removeObserver in HIDE, so removal matches.
     */
    private final Observer<Integer> progressObserver = this::updateTimerTextView;

    @SuppressLint("InflateParams")
    public FloatingWindow(SoundRecorderService service) {
        mService = service;
        // The bubble is an overlay that takes no focus, so key input stays with the app
        // underneath. The drop target below is given MATCH_PARENT width so it spans the screen.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y absolute offsets from the top-left corner, which onTouch
        // and isNearDumpBtn rely on.
        mParams.gravity = Gravity.START | Gravity.TOP;
        mDumpParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mDumpParams.gravity = Gravity.START | Gravity.TOP;
        mView = LayoutInflater.from(service).inflate(R.layout.floating_window, null);
        mDumpView = LayoutInflater.from(service).inflate(R.layout.floating_window_cancel, null);
        mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        mUiHandler = new UiHandler(this);

        // findView must run before initFunction, because initFunction attaches listeners to the
        // views it finds.
        findView();
        initFunction();
    }

    private void findView() {
        mMainBtn = mView.findViewById(R.id.main_btn);
        mDoneBtn = mView.findViewById(R.id.pause_btn);
        mCancelBtn = mView.findViewById(R.id.stop_btn);
        mTimeTextView = mView.findViewById(R.id.time_tv);
        mPrepareTextView = mView.findViewById(R.id.prepare_tv);
        mSmallTimeTextView = mView.findViewById(R.id.time_tv_small);
        mRedDot = mView.findViewById(R.id.red_dot);
        mEmptyView = mView.findViewById(R.id.empty_view);
        mDumpBtn = mDumpView.findViewById(R.id.dump_btn);
    }

    private void initFunction() {
        mView.setOnTouchListener(this);
        mDoneBtn.setOnClickListener(view -> {
            AsusLog.d(TAG, "onClick: mDoneBtn");
            doneRecording();
        });
        mCancelBtn.setOnClickListener(view -> {
            AsusLog.d(TAG, "onClick: mCancelBtn");
            cancelRecording();
        });
        // VibratorManager is available from API level 31, so this line assumes that minimum.
        mVibrator = ((VibratorManager) mService.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }

    /**
     * Places the bubble 200 px left of the usable right edge and two thirds of the way down, with
     * the drop target 210 px above the bottom. For example, a usable area of 1080x2340 gives
     * x=880, y=1560 and a drop-target y of 2130. A pending SHOW is dropped first, so rapid calls
     * collapse into one.
     */
    public void show(@Nullable String info) {
        AsusLog.d(TAG, "show(): info = [" + info + "]");
        Size windowSize = getWindowSize(mWindowManager);
        mParams.x = windowSize.getWidth() - 200;
        mParams.y = windowSize.getHeight() * 2 / 3;
        mDumpParams.y = windowSize.getHeight() - 210;

        mUiHandler.removeMessages(SHOW);
        mUiHandler.obtainMessage(SHOW, info).sendToTarget();
        mService.registerRecorderCallback(mRecorderCallback, mUiHandler);
    }

    /**
     * Removing a pending SHOW here stops a show followed quickly by hide from re-adding the bubble
     * after it has been removed.
     */
    public void hide() {
        AsusLog.d(TAG, "hide()");
        mUiHandler.removeMessages(SHOW);
        mUiHandler.obtainMessage(HIDE).sendToTarget();
        mService.unregisterRecorderCallback(mRecorderCallback);
    }

    private void startRecording() {
        mUiHandler.obtainMessage(RECORDING).sendToTarget();
    }

    private void doneRecording() {
        mUiHandler.obtainMessage(DONE).sendToTarget();
    }

    private void cancelRecording() {
        mUiHandler.obtainMessage(CANCEL_RECORDING).sendToTarget();
    }

    /**
     * Any pending DRAG_TO_DUMP is removed first, so a double drop is handled once.
     */
    public void dragToDump() {
        AsusLog.d(TAG, "dragToDump()");
        mUiHandler.removeMessages(DRAG_TO_DUMP);
        mUiHandler.obtainMessage(DRAG_TO_DUMP).sendToTarget();
    }

    /**
     * Treats rawX and rawY as the bubble's top-left corner. It counts as near when it lies within
     * 1.1 widths horizontally of the button's x, and when the point shifted down by one button
     * height lies within 1.1 heights of the drop window's top. An x of 0 counts as not yet laid
     * out. For example, with a 100x100 button at x=490 and mDumpParams.y=2130, a bubble at (420,
     * 2060) gives dx=70 and dy=30, both under 110, so the result is true.
     */
    public boolean isNearDumpBtn(float rawX, float rawY) {
        float dumpBtnY = rawY + mDumpBtn.getHeight();
        if (mDumpBtn.getX() != 0
                && abs(mDumpBtn.getX() - rawX) < mDumpBtn.getWidth() * 1.1
                && abs(mDumpParams.y - dumpBtnY) < mDumpBtn.getHeight() * 1.1) {
            // It vibrates only when entering the zone, while the scale is still 1.0. Later calls
            // inside the zone keep the 1.38 scale without buzzing again.
            if (mDumpBtn.getScaleX() == 1.0f) {
                mVibrator.vibrate(VibrationEffect.createOneShot(10, 255));//Vibrate 10ms
            }
            mDumpBtn.setScaleX(1.38f);
            mDumpBtn.setScaleY(1.38f);
            mDumpBtn.invalidate();
            return true;
        }
        mDumpBtn.setScaleX(1.0f);
        mDumpBtn.setScaleY(1.0f);
        mDumpBtn.invalidate();
        return false;
    }

    /**
     * Returns the window bounds minus the navigation-bar and display-cutout insets. The insets are
     * taken regardless of whether the bars are visible, so the size stays the same when bars hide.
     * For example, 1080x2400 bounds with 60 px of combined top and bottom insets give 1080x2340.
     */
    private static Size getWindowSize(WindowManager windowManager) {
        WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
        Insets insets = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;
        Rect bounds = currentWindowMetrics.getBounds();
        return new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch restores full opacity and restarts the fade countdown.
        mFadeoutTimer = System.currentTimeMillis();
        mView.setAlpha(1.0f);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x = event.getRawX() - mParams.x;
            y = event.getRawY() - mParams.y;
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mParams.x = Math.round(event.getRawX() - x);
            mParams.y = Math.round(event.getRawY() - y);
            mWindowManager.updateViewLayout(v, mParams);
            // The window follows every move. Only after moving more than 40 px on either axis does
            // the gesture count as a drag, which reveals the drop target and updates its
            // highlight.
            if (abs(event.getRawX() - downX) > 40 || abs(event.getRawY() - downY) > 40) {
                mIsMove = true;
                mDumpView.setVisibility(View.VISIBLE);
                isNearDumpBtn(mParams.x, mParams.y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap toggles the expanded controls while a VoIP recording runs, cancels while
            // waiting for a call, and otherwise requests a new recording.
            if (!mIsMove) {
                AsusLog.d(TAG, "onClick: state = " + mService.getRecorderState());
                if (mService.isVoipRecording()) {
                    if (isExpanded()) {
                        shrinkFloatingWindow(FloatingWindowState.NONE);
                    } else {
                        expandFloatingWindow();
                    }
                } else if (mService.isVoipRecordingAwaits()) {
                    cancelRecording(); // the main button acts as a cancel button when the recorder is awaiting to record.
                } else {
                    startRecording();
                }
            } else {
                if (isNearDumpBtn(mParams.x, mParams.y)) {
                    dragToDump();
                }
            }
            // Both release and cancel clear the drag flag and hide the drop target, so the next
            // gesture starts as a tap.
            mIsMove = false;
            mDumpView.setVisibility(View.INVISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsMove = false;
            mDumpView.setVisibility(View.INVISIBLE);
        }
        // The event is left unconsumed, so the view's own touch handling still receives it.
        return false;
    }

    /**
     * Expanded means the large timer is shown. isShown also requires the bubble to be attached
     * with visible ancestors, so a hidden bubble reports false.
     */
    public boolean isExpanded() {
        return mTimeTextView.isShown();
    }

    public boolean isShown() {
        return mView.isShown();
    }

    public void expandFloatingWindow() {
        mMainBtn.setVisibility(View.VISIBLE);
        mMainBtn.setBackgroundResource(R.drawable.floating_recording_red_dot);
        mDoneBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTimeTextView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.VISIBLE);
        mSmallTimeTextView.setVisibility(View.GONE);
        mRedDot.setVisibility(View.GONE);
        mPrepareTextView.setVisibility(View.GONE);

        // measure(0, 0) measures with unspecified size in both directions, giving the content's
        // natural width, which becomes the target of a 300 ms animation.
        mView.measure(0, 0);
        expand(300, mView.getMeasuredWidth());
    }

    public void expandToPreparingState() {
        mPrepareTextView.setVisibility(View.VISIBLE);
        mPrepareTextView.setText(R.string.floating_window_preparing);
        // The single preparing string is measured once, before the text is doubled. The view is
        // then fixed 20 px wider than that, so the longer repeated string overflows it. Selecting
        // the view lets a marquee-ellipsized TextView scroll the string.
        if (mOriPrepareTextViewWidth == 0) {
            mPrepareTextView.measure(0, 0);
            mOriPrepareTextViewWidth = mPrepareTextView.getMeasuredWidth();
        }
        String prepareText = mService.getString(R.string.floating_window_preparing);
        String repeatText = prepareText + "         " + prepareText;
        mPrepareTextView.setText(repeatText);
        mPrepareTextView.setWidth(mOriPrepareTextViewWidth + 20);
        mPrepareTextView.setSelected(true);
        mSmallTimeTextView.setVisibility(View.GONE);

        mView.measure(0, 0);
        expand(300, mView.getMeasuredWidth());
    }

    /**
     * NONE leaves the look to the service's recording state, IDLE forces the idle look, and
     * RECORDING forces the recording look.
     */
    enum FloatingWindowState {
        NONE,
        IDLE,
        RECORDING
    }

    public void shrinkFloatingWindow(FloatingWindowState state) {
        mMainBtn.setVisibility(View.VISIBLE);
        mDoneBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mTimeTextView.setVisibility(View.GONE);
        mPrepareTextView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        if (state == FloatingWindowState.IDLE) {
            mView.setBackgroundResource(R.drawable.floating_window_rect);
            mMainBtn.setBackgroundResource(R.drawable.floating_record_pending);
            mSmallTimeTextView.setVisibility(View.GONE);
            mRedDot.setVisibility(View.GONE);
            updateTimerTextView(0);
        } else if (mService.isVoipRecording() || state == FloatingWindowState.RECORDING) {
            mView.setBackgroundResource(R.drawable.floating_window_recording_rect);
            mMainBtn.setBackgroundResource(R.drawable.floating_recording_no_dot);
            mSmallTimeTextView.setVisibility(View.VISIBLE);
            mRedDot.setVisibility(View.VISIBLE);
        }

        mView.measure(0, 0);
        expand(300, mView.getMeasuredWidth());
    }

    /**
     * Gives the same idle look as shrinking with IDLE, but applies it instantly with no width
     * animation and does not reset the timer text.
     */
    public void reset() {
        mView.setBackgroundResource(R.drawable.floating_window_rect);
        mMainBtn.setBackgroundResource(R.drawable.floating_record_pending);
        mMainBtn.setVisibility(View.VISIBLE);
        mDoneBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mTimeTextView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mSmallTimeTextView.setVisibility(View.GONE);
        mRedDot.setVisibility(View.GONE);
        mPrepareTextView.setVisibility(View.GONE);
    }

    /**
     * Drops a leading "00:" from the formatted duration, so a formatDuration result of "00:01:15"
     * becomes "01:15" and the hour part appears only once it is nonzero.
     */
    private void updateTimerTextView(@IntRange(from = 0L) int seconds) {
        String text = Utils.formatDuration(seconds * 1000L);
        if (text.startsWith("00:")) {
            text = text.substring(3);
        }
        mTimeTextView.setText(text);
        mSmallTimeTextView.setText(text);
        // An 8-character text keeps its hour part, which is wider. While expanded, the window is
        // re-expanded on every such tick so its width fits the longer text.
        if (text.length() == 8 && mTimeTextView.getVisibility() == View.VISIBLE) {
            expandFloatingWindow();
        }

        // While collapsed during a VoIP recording, the bubble drops to half opacity 5 s after the
        // last touch or start. The red dot blinks, visible on even seconds.
        if (mTimeTextView.getVisibility() == View.GONE && mService.isVoipRecording()) {
            if (System.currentTimeMillis() - mFadeoutTimer > 5000) {
                mView.setAlpha(0.5f);
            }
            mRedDot.setVisibility(seconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            mSmallTimeTextView.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.GONE);
            mSmallTimeTextView.setVisibility(View.GONE);
        }

        // While expanded during recording, the main button blinks instead, hidden on even seconds
        // and shown on odd ones.
        if (mTimeTextView.getVisibility() == View.VISIBLE
                && mService.isVoipRecording()) {
            if (seconds % 2 == 0) {
                mMainBtn.setVisibility(View.INVISIBLE);
            } else {
                mMainBtn.setVisibility(View.VISIBLE);
            }
        } else {
            mMainBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates the bubble from its current width to lastWidth over aniTime ms, writing each
     * frame's width into the view's layout params. Frames are skipped while the view is detached,
     * so an animation still running after HIDE does not touch a removed window. Any update failure
     * cancels the animation.
     */
    public void expand(int aniTime, int lastWidth) {
        ValueAnimator anim = ValueAnimator.ofInt(mView.getWidth(), lastWidth);
        anim.addUpdateListener(valueAnimator -> {
            try {
                if (mView.isAttachedToWindow()) {
                    final int animWidth = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
                    layoutParams.width = animWidth;
                    mWindowManager.updateViewLayout(mView, mView.getLayoutParams());
                }
            } catch (Exception e) {
                AsusLog.w(TAG, "onAnimationUpdate(): Fail to update expand animate.", e);
                valueAnimator.cancel();
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(aniTime);
        anim.start();
    }
}
