/*
 * Shows a draggable overlay bubble for voip call recording, with a bottom dump bar revealed while
 * the bubble is dragged. show() adds both overlay windows and, once per viewScope, combines the
 * recorder state, the service's awaiting flag and a local expanded flag into a BubbleState. That
 * state drives the background, icons, timer text and a blinking red dot. onTouch moves the bubble
 * and treats short gestures as taps that expand, start recording or toggle awaiting. A drop on the
 * dump button goes to dragToDump. Size changes animate the window itself, and the bubble fades to
 * about half opacity five seconds after the last touch.
 */
package com.teltario.soundrecorder.voip

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.view.animation.DecelerateInterpolator
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.databinding.FloatingWindowBinding
import com.teltario.soundrecorder.databinding.FloatingWindowCancelBinding
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.roundToInt

private const val TAG = "VoipFloatingWindow"

class VoipFloatingWindow(private val service: SoundRecorderService) : View.OnTouchListener {

    /**
     * IDLE and PREPARING use the plain background; RECORDING shows the small timer;
     * RECORDING_EXPANDED swaps in the expanded container.
     */
    enum class BubbleState { IDLE, PREPARING, RECORDING, RECORDING_EXPANDED }

    /**
     * Both bindings are inflated lazily with the service as context and reused for every show/hide
     * cycle.
     */
    private val bubbleBinding by lazy { FloatingWindowBinding.inflate(LayoutInflater.from(service)) }
    private val dumpBinding by lazy { FloatingWindowCancelBinding.inflate((LayoutInflater.from(service))) }

    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val vibrator = (service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

    /**
     * Non-null only between show() and hide(); while it is set, initViewsAndObservers knows the
     * observers already run.
     */
    private var viewScope: CoroutineScope? = null
    private var animator: ValueAnimator? = null

    private var delayFadeOutJob: Job? = null

    /**
     * Toggled by taps while recording, and reset on hide or when the bubble returns to IDLE.
     */
    private val isExpandedFlow = MutableStateFlow(false)

    fun isShown(): Boolean {
        return bubbleBinding.root.isShown
    }

    fun show() {
        AsusLog.d(TAG, "show()")
        // Without overlay permission nothing is added and no observers start.
        if (!Settings.canDrawOverlays(service)) {
            AsusLog.w(TAG, "show(): No system overlay permission.")
            return
        }

        initViewsAndObservers()

        val size = getWindowSize()

        // dump button bar
        if (dumpBinding.root.windowToken == null && dumpBinding.root.parent == null) {
            val dumpFab = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            windowManager.addView(dumpBinding.root, dumpFab)
        }

        if (bubbleBinding.root.windowToken == null && bubbleBinding.root.parent == null) {
            val recorderBubble = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            ).apply {
                // Measuring with unspecified specs gives the wrap-content width used to pin the
                // bubble to the right edge. For example, a 1080x2194 window and a 200 px bubble
                // give x = 880 and y = 1462.
                bubbleBinding.root.measure(0, 0)

                gravity = Gravity.TOP or Gravity.START
                x = size.width - bubbleBinding.root.measuredWidth
                y = size.height * 2 / 3
            }
            windowManager.addView(bubbleBinding.root, recorderBubble)

            // Starts the five-second fade timer; it can run only because initViewsAndObservers has
            // just created viewScope.
            delayFadeOut()
        }
    }

    fun hide() {
        AsusLog.d(TAG, "hide()")
        // Cancelling the scope first stops the collectors and any fade job before the views leave
        // the window.
        stopMonitoringUI()

        if (bubbleBinding.root.windowToken != null && bubbleBinding.root.parent != null) {
            windowManager.removeView(bubbleBinding.root)
        }

        if (dumpBinding.root.windowToken != null && dumpBinding.root.parent != null) {
            windowManager.removeView(dumpBinding.root)
        }

        isExpandedFlow.value = false
    }

    private fun doneRecording() {
        // Does nothing while viewScope is null, that is, when the window is not shown.
        viewScope?.launch {
            service.stopRecording()
        }
    }

    /**
     * The dialog is built from the service context, so its window is switched to an overlay type
     * to appear outside any activity.
     */
    private fun showCancelRecording(dismissAfterCancel: Boolean = false) {
        AlertDialog.Builder(service, R.style.DialogStyle)
            .setTitle(R.string.cancelrecordingtitle)
            .setMessage(R.string.voip_recording_cancel_message)
            .setCancelable(true)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                service.serviceScope.launch {
                    service.cancelRecording()
                }
                if (dismissAfterCancel) {
                    hide()
                }
            }
            .setNegativeButton(R.string.deletecancel, null)
            .create()
            .apply { window?.setType(TYPE_APPLICATION_OVERLAY) }
            .show()
    }


    private fun dragToDump() {
        AsusLog.d(TAG, "dragToDump()")

        // A drop during voip recording asks for confirmation and hides only if the user confirms.
        // Otherwise the bubble is hidden at once and the service is told it was dumped.
        if (service.isVoipRecording()) {
            showCancelRecording(true)
        } else {
            hide()
            service.onDumpVoipBubble()
        }
    }

    /**
     * x and y hold the touch offset inside the bubble from ACTION_DOWN, so the bubble keeps its
     * grab point while moving; downX and downY are the raw start point for the drag threshold.
     */
    private var x = 0f
    private var y = 0f
    private var downX = 0f
    private var downY = 0f
    private var isDragging = false

    /**
     * Reused buffer for getLocationOnScreen, avoiding an allocation per move event.
     */
    private val locationArray = IntArray(2)

    private fun isNearDumpBtn(x: Float, y: Float): Boolean {
        dumpBinding.dumpBtn.getLocationOnScreen(locationArray)
        val centerX = (locationArray[0] + dumpBinding.dumpBtn.width * dumpBinding.dumpBtn.scaleX / 2.0f).roundToInt()
        val centerY = (locationArray[1] + dumpBinding.dumpBtn.height * dumpBinding.dumpBtn.scaleY / 2.0f).roundToInt()
        // Near means within 80 dp of the button centre; at density 3 that is 240 px.
        return hypot(centerX - x, centerY - y) < 80 * service.resources.displayMetrics.density
    }

    private fun getWindowSize(): Size {
        // Subtracts the navigation bar and display cutout insets even when hidden. For example,
        // 1080x2400 bounds with a 126 px bottom bar and an 80 px top cutout give 1080x2194.
        val metrics = windowManager.currentWindowMetrics
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
        )

        val insetsWidth = insets.right + insets.left
        val insetsHeight = insets.top + insets.bottom
        val bounds = metrics.bounds

        return Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Any touch cancels the pending fade and restores full opacity; a new fade is scheduled on
        // UP or CANCEL.
        cancelFadeOut() // stop fade out
        bubbleBinding.root.alpha = 1.0f

        val params = (bubbleBinding.root.layoutParams as WindowManager.LayoutParams)
        when (event.actionMasked) {
            ACTION_DOWN -> {
                x = event.rawX - params.x
                y = event.rawY - params.y
                downX = event.rawX
                downY = event.rawY
            }

            ACTION_MOVE -> {
                val size = getWindowSize()
                // Clamps the window origin so the bubble stays inside the area returned by
                // getWindowSize.
                params.x = (event.rawX - x).roundToInt().coerceIn(0, size.width - params.width)
                params.y = (event.rawY - y).roundToInt().coerceIn(0, size.height - params.height)

                windowManager.updateViewLayout(v, params)

                // Moving more than 40 raw pixels from the down point turns the gesture into a drag
                // and reveals the dump bar; until then, UP is treated as a tap.
                if (!isDragging && hypot(event.rawX - downX, event.rawY - downY) > 40.0f) {
                    isDragging = true
                    dumpBinding.root.visibility = View.VISIBLE
                }

                val nearBtn = isNearDumpBtn(event.rawX, event.rawY)
                // The scale check makes the vibration and enlargement happen once on entering the
                // zone, and the reset once on leaving it, rather than on every move.
                if (nearBtn && dumpBinding.dumpBtn.scaleX == 1.0f) {
                    vibrator.vibrate(VibrationEffect.createOneShot(10, 255))
                    dumpBinding.dumpBtn.scaleX = 1.38f
                    dumpBinding.dumpBtn.scaleY = 1.38f
                    dumpBinding.dumpBtn.invalidate()
                } else if (!nearBtn && dumpBinding.dumpBtn.scaleX != 1.0f) {
                    dumpBinding.dumpBtn.scaleX = 1.0f
                    dumpBinding.dumpBtn.scaleY = 1.0f
                    dumpBinding.dumpBtn.invalidate()
                }
            }

            ACTION_UP -> {
                if (!isDragging) {
                    AsusLog.d(TAG, "onClick: state = ${recorderState.value}")
                    // A tap while voip recording toggles the expanded view. During a voip call
                    // with no recording it starts one. With no call it toggles
                    // isVoipRecordingAwaits, which the bubble shows as PREPARING.
                    if (service.isVoipRecording()) {
                        isExpandedFlow.value = !isExpandedFlow.value
                    } else if (service.communicatingVoip != null) {
                        viewScope?.launch {
                            val param = RecordParams().voipCall()
                            service.startRecording(param)
                        }
                    } else {
                        service.setVoipRecordingAwaits(!service.isVoipRecordingAwaits.value)
                    }
                } else {
                    if (isNearDumpBtn(event.rawX, event.rawY)) {
                        dragToDump()
                    }
                }
            }
        }

        // Drag state is reset on both UP and CANCEL, so the next gesture starts as a tap with the
        // dump bar hidden.
        if (event.actionMasked == ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            isDragging = false
            dumpBinding.root.visibility = View.GONE

            delayFadeOut()
        }

        return false
    }

    private fun delayFadeOut() {
        // Any earlier fade job is cancelled first, so only one timer runs.
        cancelFadeOut()
        delayFadeOutJob = viewScope?.launch {
            bubbleBinding.root.alpha = 1.0f

            // Waits five seconds at full opacity, then lowers alpha by 0.06 every 33 ms: 1.0,
            // 0.94, ..., 0.52, 0.46. That is nine steps, about 300 ms, ending just under half.
            delay(5000)

            var alpha = 1.0f
            while (alpha > 0.5f) {
                alpha -= 0.06f
                bubbleBinding.root.alpha = alpha
                delay(33)
            }

            delayFadeOutJob = null
        }
    }

    private fun cancelFadeOut() {
        delayFadeOutJob?.cancel()
        delayFadeOutJob = null
    }

    private fun stopMonitoringUI() {
        // Cancelling the scope ends the collectors, the fade job and any recording calls launched
        // in it; setting it to null lets the next show() rebuild everything.
        viewScope?.cancel()
        viewScope = null
    }

    private val recorderProgressMillis = StateRepository.getStateFlow<Long>(States.RecorderServiceProgressMillis)
    private val recorderState = StateRepository.getStateFlow<RecorderState>(States.RecorderServiceState)

    private fun initViewsAndObservers() {
        // Observers are created once per shown session; calling show() again while shown keeps the
        // existing ones.
        if (viewScope != null) return

        viewScope = CoroutineScope(Dispatchers.Main)

        bubbleBinding.root.setOnTouchListener(this)

        bubbleBinding.btnDone.setOnClickListener {
            AsusLog.d(TAG, "btnDone.onClick()")
            delayFadeOut()
            doneRecording()
        }
        bubbleBinding.btnCancel.setOnClickListener {
            AsusLog.d(TAG, "btnCancel.onClick()")
            delayFadeOut()
            showCancelRecording(false)
        }

        // Only a voip-call recording counts as recording. Priority runs expanded recording,
        // recording, awaiting, then idle, so the awaiting flag is ignored once recording starts.
        val bubbleState = combine(recorderState, service.isVoipRecordingAwaits, isExpandedFlow) { state, awaits, expand ->
            val recording = state is RecorderState.Recording && state.params.isVoipCall
            when {
                recording && expand -> BubbleState.RECORDING_EXPANDED
                recording -> BubbleState.RECORDING
                awaits -> BubbleState.PREPARING
                else -> BubbleState.IDLE
            }
        }.stateIn(viewScope!!, SharingStarted.WhileSubscribed(), BubbleState.IDLE)

        // Progress is turned into whole seconds and forced to 0 outside recording, so the timer
        // reads zero while idle or preparing.
        val progressSec = combine(bubbleState, recorderProgressMillis.map { it / 1000 }) { state, progress ->
            when (state) {
                BubbleState.RECORDING, BubbleState.RECORDING_EXPANDED -> progress
                else -> 0L
            }
        }.stateIn(viewScope!!, SharingStarted.WhileSubscribed(), 0L)

        // The dot shows on even seconds only, so it blinks one second on, one second off while
        // recording.
        val isRedDotVisible = combine(bubbleState, progressSec) { state, progress ->
            (state == BubbleState.RECORDING || state == BubbleState.RECORDING_EXPANDED) && progress % 2 == 0L
        }.stateIn(viewScope!!, SharingStarted.WhileSubscribed(), false)

        viewScope!!.launch {
            // collectLatest drops the update for a state that is replaced before it finishes.
            bubbleState.collectLatest { state ->
                AsusLog.d(TAG, "bubbleStateFlow.collectLatest(): bubbleState = $state")
                if (state == BubbleState.IDLE) {
                    // Returning to IDLE clears the expanded flag, so the next recording starts
                    // collapsed.
                    isExpandedFlow.value = false
                }

                val bg = when(state) {
                    BubbleState.IDLE, BubbleState.PREPARING -> R.drawable.floating_window_rect
                    BubbleState.RECORDING, BubbleState.RECORDING_EXPANDED -> R.drawable.floating_window_recording_rect
                }
                bubbleBinding.root.setBackgroundResource(bg)

                val mainBtnId = when(state) {
                    BubbleState.RECORDING -> R.drawable.floating_recording_no_dot
                    else -> R.drawable.floating_record_pending
                }
                bubbleBinding.btnMain.setImageResource(mainBtnId)

                bubbleBinding.tvTimeSmall.visibility = if (state == BubbleState.RECORDING) View.VISIBLE else View.GONE
                bubbleBinding.shrinkedContainer.visibility = if (state != BubbleState.RECORDING_EXPANDED) View.VISIBLE else View.GONE
                bubbleBinding.expandedContainer.visibility = if (state == BubbleState.RECORDING_EXPANDED) View.VISIBLE else View.GONE
                bubbleBinding.tvPrepare.visibility = if (state == BubbleState.PREPARING) View.VISIBLE else View.GONE

                if (bubbleBinding.tvPrepare.visibility == View.VISIBLE) {
                    // The doubled text is set only while the view's text is empty, so later
                    // PREPARING states reuse it.
                    if (bubbleBinding.tvPrepare.text.isNullOrEmpty()) {
                        // widen the text view and repeat the text,
                        // so the preparing text in the bubble keeps playing marquee
                        bubbleBinding.tvPrepare.setText(R.string.floating_window_preparing)
                        bubbleBinding.tvPrepare.measure(0, 0)
                        // The width is fixed to one copy plus 20 px, so the doubled text overflows
                        // and the marquee keeps scrolling.
                        bubbleBinding.tvPrepare.width = 20 + bubbleBinding.tvPrepare.measuredWidth

                        val text = service.getString(R.string.floating_window_preparing)
                        bubbleBinding.tvPrepare.text = "$text         $text"
                    }
                    // A TextView marquee runs only while the view is selected.
                    bubbleBinding.tvPrepare.isSelected = true
                }

                // Each state change resizes the window to the newly measured content.
                startBubbleExpandAnimate()
            }
        }

        viewScope!!.launch {
            progressSec.collectLatest { sec ->
                val str = Utils.formatDuration(sec * 1000).let { if (it.startsWith("00:")) it.substring(3) else it }
                // A change in text length changes the measured width, so the window is re-animated
                // only then, and only while the large timer is visible.
                val needRelayout = str.length != bubbleBinding.tvTime.text.length

                bubbleBinding.tvTime.text = str
                bubbleBinding.tvTimeSmall.text = str

                if (needRelayout && bubbleBinding.tvTime.visibility == View.VISIBLE) {
                    startBubbleExpandAnimate()
                }

            }
        }

        viewScope!!.launch {
            isRedDotVisible.collectLatest { visible ->
                bubbleBinding.redDot.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                bubbleBinding.redDotSmall.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    private fun startBubbleExpandAnimate() {
        // Cancelling any running animation makes the new one start from the window's current size
        // and position.
        animator?.cancel()

        // An unspecified measure gives the target wrap-content size, while width and height still
        // hold the current size.
        bubbleBinding.root.measure(0, 0)
        val root = bubbleBinding.root
        // Returns when the root has no window layout params, meaning it has not been added.
        val params = (root.layoutParams as? WindowManager.LayoutParams) ?: return

        val size = getWindowSize()

        val fromWidth = root.width
        val fromHeight = root.height
        val toWidth = root.measuredWidth
        val toHeight = root.measuredHeight

        val fromX = params.x
        val fromY = params.y

        // The side is chosen by the bubble's centre. On the left half x is kept, so the left edge
        // stays put. On the right half x moves by the width change, so the right edge stays put.
        // For example, fromX 880 with width 200 to 400 gives toX 680; shrinking back, 680 with 400
        // to 200 gives 880.
        val toX = if (fromX + fromWidth / 2.0f < size.width / 2 && toWidth > fromWidth) {
            // position at start and expanding, x unchanged
            fromX
        } else if (fromX + fromWidth / 2.0f < size.width / 2 && toWidth < fromWidth) {
            // position at start and shrinking, x unchanged
            fromX
        } else if (fromX + fromWidth / 2.0f >= size.width / 2 && toWidth > fromWidth) {
            // position at end and expanding, x changed
            fromX - (toWidth - fromWidth)
        } else {
            fromWidth - toWidth + fromX
        }

        // The height change is centred on the old middle and then clamped. From y 1520, height 100
        // to 300 gives 1420. If that passes the bottom it becomes size.height - toHeight, and a
        // negative value becomes 0.
        val toY = (fromY - (toHeight - fromHeight) / 2).let {
            if (it + toHeight > size.height) {
                // bubble on the bottom, extend upward
                size.height - toHeight
            } else if (it >= 0) {
                it
            } else {
                // bubble on the top, extend downward
                0
            }
        }

        // Nothing to animate when size and position already match their targets.
        if (fromX == toX && fromY == toY && fromWidth == toWidth && fromHeight == toHeight) return

        val animator = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt("width", fromWidth, toWidth),
            PropertyValuesHolder.ofInt("height", fromHeight, toHeight),
            PropertyValuesHolder.ofInt("x", fromX, toX),
            PropertyValuesHolder.ofInt("y", fromY, toY)
        )

        animator.addUpdateListener {
            try {
                // hide() may remove the view mid-animation, so updates are skipped then; a failing
                // updateViewLayout cancels the animator.
                if (root.isAttachedToWindow) {
                    params.width = it.getAnimatedValue("width") as Int
                    params.height = it.getAnimatedValue("height") as Int
                    params.x = it.getAnimatedValue("x") as Int
                    params.y = it.getAnimatedValue("y") as Int

                    windowManager.updateViewLayout(root, params)
                }
            } catch (e: Exception) {
                AsusLog.w(TAG, "onAnimationUpdate(): Fail to update expand animate.", e)
                it.cancel()
            }
        }

        animator.interpolator = DecelerateInterpolator()
        animator.duration = 300
        animator.start()

        // Kept so the next call can cancel it.
        this.animator = animator
    }
}
