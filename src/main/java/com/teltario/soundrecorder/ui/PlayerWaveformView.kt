/*
 * Draws an audio waveform that scrolls sideways under a fixed centre playhead, and lets the user
 * seek by dragging or flinging it. Time maps to x at 80 px per second, and each second is drawn as
 * five bars 16 px apart; at tagged times a numbered marker replaces the bar. Drags and flings move
 * playingTime through innerSetTime, which notifies the ProgressChangeListener and redraws. A
 * WaveformExtractor, built on a worker thread by prepareMediaExtractor, supplies amplitudes one
 * second at a time. Drawing requests any missing visible second, and the results reach the LRU
 * DataPool through onWaveformGenerated, which triggers another redraw.
 */
package com.teltario.soundrecorder.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.util.ArrayMap
import android.util.AttributeSet
import android.util.LruCache
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.util.Pools
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.player.ProgressChangeListener
import com.teltario.soundrecorder.provider.LocalData
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.waveform.CompoundExtractor
import com.teltario.soundrecorder.waveform.WaveformExtractor
import java.io.IOException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Implements WaveformExtractor.Listener so the extractor can hand back each second's amplitudes
 * through onWaveformGenerated.
 */
class PlayerWaveformView @JvmOverloads @SuppressLint("ClickableViewAccessibility") constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    View(context, attrs, defStyleAttr),
    WaveformExtractor.Listener {

    private val activeLineColor = context.getColor(R.color.wave_active_line)
    private val inactiveLineColor = context.getColor(R.color.wave_inactive_line)
    private val tagColor = context.getColor(R.color.colorPrimary)

    /**
     * Lazy for two reasons: width and height are only known after layout, and triangleW and
     * triangleH are declared below, so an eager initializer would read them as 0. The path holds
     * two triangles: one at the top padding pointing down into the band, and one at the bottom
     * edge of the band pointing up. The path is built once, with the size the view has on first
     * draw.
     */
    private val trianglePaths by lazy {
        Path().apply {
            reset()
            moveTo(width2 / 2, paddingTop.toFloat())
            rLineTo(triangleW / 2, -triangleH)
            rLineTo(-triangleW, 0f)
            close()

            moveTo(width2 / 2, (height2 - paddingBottom).toFloat())
            rLineTo(-triangleW / 2, triangleH)
            rLineTo(triangleW, 0f)
            close()
        }
    }
    private val triangleW = 7 * resources.displayMetrics.density
    private val triangleH = 5 * resources.displayMetrics.density

    private val tagW = 20 * resources.displayMetrics.density
    private val tagR = 5.5f * resources.displayMetrics.density
    private val tagVerticalOffset = 3 * resources.displayMetrics.density

    /**
     * Reserves room for the top triangle, and below the band for the tag pill (offset plus its
     * diameter). At density 2, paddingTop = floor(11) = 11 and paddingBottom = floor(6 + 22 + 1) =
     * 29.
     */
    private val paddingTop = floor(triangleH + 1).toInt()
    private val paddingBottom = floor(tagVerticalOffset + 2 * tagR + 1).toInt()

    /**
     * Pixels per second of audio. Five bars 16 px apart fill exactly these 80 px, so each bar
     * covers 0.2 s, which is the step used by quantize.
     */
    private val widthPerSec = 80f

    /**
     * Vertical middle of the waveform band, fixed at first draw. With height 100, paddingTop 11
     * and paddingBottom 29, it is 11 + 60/2 = 41.
     */
    private val centerY by lazy {
        paddingTop + (height2 - paddingBottom - paddingTop) / 2
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.wave_background)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f * resources.displayMetrics.density
        color = context.getColor(R.color.commonres_palette_dynamic_neutral95)
        // Text size is in raw pixels, not scaled by density.
        textSize = 12.0f * 2
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f * resources.displayMetrics.density
        color = inactiveLineColor
    }

    /**
     * Playhead position in seconds. innerSetTime is the only place that changes it.
     */
    private var playingTime: Float = 0f

    /**
     * Setting this from outside cancels any running fling first, so the player's position wins. It
     * passes guessing = false so the listener can tell it apart from user seeks. For example, 2.5
     * s reads back as 2500.
     */
    var progressMillis: Int
        get() = (playingTime * 1000).roundToInt()
        set(value) {
            valueAnimator.cancel()
            innerSetTime((value / 1000f), false)
        }

    /**
     * Seconds. It stays 0 until prepareMediaExtractor supplies data, which clamps every seek to 0.
     */
    private val duration: Float
        get() =
            if (localData != null) {
                localData!!.duration / 1000.0f
            } else {
                0f
            }

    /**
     * Animates a velocity in seconds of audio per second, decaying from the fling's start value to
     * 0. Each frame adds velocity × real elapsed time to playingTime.
     */
    private val valueAnimator = ValueAnimator().apply {
        interpolator = DecelerateInterpolator()

        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Android also calls this after a cancel. So the listener is told that progress
                // control stopped whether the fling ends, hits a track end, or is cut off by a
                // touch or by progressMillis.
                progressChangeListener?.onStopProgressControl(this@PlayerWaveformView)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        addUpdateListener { animator ->
            val now = SystemClock.elapsedRealtimeNanos()
            // Velocity -2 s/s over a 16 ms frame moves the playhead back by 0.032 s. The result is
            // clamped into [0, duration] before it is applied.
            val newTime = playingTime + (now - flingTimestamp) * 1e-9f * animator.animatedValue as Float
            flingTimestamp = now
            innerSetTime(
                max(
                    0f,
                    min(duration, newTime)
                ),
                true
            )
            // stop the fling once it runs past either end of the track
            if (newTime <= 0 || newTime > duration) animator.cancel()
        }
    }
    /**
     * Nanosecond time of the previous fling frame. onFling sets it just before start so the first
     * step measures from the fling itself.
     */
    private var flingTimestamp: Long = 0L

    /**
     * Pending extraction tasks, keyed by second. It is locked because drawCanvas and
     * onWaveformGenerated both change it.
     */
    private val tasksMap = ArrayMap<Int, WaveformExtractor.Task>()
    /**
     * Holds the amplitude arrays of up to 100 seconds, keyed by second index.
     */
    internal val dataPool = DataPool(100)

    /**
     * Both fields are guarded by the view's monitor, which prepareMediaExtractor, the worker
     * thread and onDetachedFromWindow all lock.
     */
    private var waveformExtractor: WaveformExtractor? = null
    private var initExtractorThread: Thread? = null

    /**
     * Tag times in seconds, snapped to the 0.2 s bar grid.
     */
    private var tags: List<Float> = emptyList()

    /**
     * Rounds milliseconds to the nearest 200. For example, 1290 → 6.45 → 6 → 1200, and 1310 → 6.55
     * → 7 → 1400.
     */
    private fun quantize(x: Long): Long =
        (x / 200f).roundToInt().toLong() * 200

    fun setTags(tags: List<Long>) {
        // Stored as seconds so drawCanvas can match a tag to a bar time by exact Float equality.
        this.tags = tags.map { quantize(it) / 1000f }
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no listener the view ignores touches entirely.
        val listener = progressChangeListener ?: return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any running fling.
                valueAnimator.cancel()
                // The listener hears about the touch before the detector sees it.
                listener.onStartTrackingTouch(this)
                gestureDetector.onTouchEvent(event)
            }
            MotionEvent.ACTION_UP -> {
                listener.onStopTrackingTouch(this)
                // The detector returns true on UP only when onFling fires. A plain drag reports
                // the stop here at once; after a fling, the animator reports it when it ends.
                if (!gestureDetector.onTouchEvent(event)) {
                    listener.onStopProgressControl(this)
                    return false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture ends tracking and control together, without starting a
                // fling.
                listener.onStopTrackingTouch(this)
                listener.onStopProgressControl(this)
            }
            else ->
                gestureDetector.onTouchEvent(event)
        }
        return true
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the previous x minus the current x, so dragging left moves time
            // forward. A 40 px drag shifts the playhead by 0.5 s, clamped to the track.
            innerSetTime(
                max(0f, min(duration, playingTime + distanceX / widthPerSec)), true
            )
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            flingTimestamp = SystemClock.elapsedRealtimeNanos()
            // Converts px/s into seconds of audio per second. The sign is flipped so a rightward
            // fling moves back in time, as a drag does.
            valueAnimator.setFloatValues(-velocityX / widthPerSec, 0f)
            // The fling lasts 0.04 × the start velocity, truncated to whole seconds. For example,
            // 4000 px/s → 50 s/s → 2.0 → 2000 ms.
            valueAnimator.duration = (abs(velocityX / widthPerSec * 0.04f).toLong()) * 1000
            valueAnimator.start()
            return true
        }
    })

    /**
     * LRU cache of per-second amplitudes. Arrays that are evicted, replaced or cleared go into a
     * SimplePool of up to 20, so extraction tasks can reuse them.
     */
    class DataPool(size: Int): LruCache<Int, FloatArray>(size) {
        @Suppress("PrivatePropertyName")
        private val pool: Pools.SimplePool<FloatArray> = Pools.SimplePool(20)

        override fun entryRemoved(evicted: Boolean, key: Int, oldValue: FloatArray, newValue: FloatArray?) {
            // Runs on eviction, on replacing put and on evictAll, so every removed array is
            // offered back for reuse.
            recycle(oldValue)
        }

        // Returns a recycled array, or a new one with one slot for each of the five bars in a
        // second. It locks because arrays are taken during drawing but can be returned from put in
        // onWaveformGenerated.
        fun acquire(): FloatArray =
            synchronized(pool) { pool.acquire() ?: FloatArray(5) }

        fun recycle(data: FloatArray) =
            synchronized(pool) { pool.release(data) }
    }

    var progressChangeListener: ProgressChangeListener? = null

    private var innerIsRunning = false
    /**
     * Only changes the playhead colour; the setter redraws so the change shows at once.
     */
    var isRunning: Boolean
        get() = innerIsRunning
        set(value) {
            innerIsRunning = value
            invalidate()
        }

    private var localData: LocalData? = null

    /**
     * Creates the [WaveformExtractor] for the given LocalData on a new thread, since the
     * calculation is expensive and onDraw might otherwise run before any audio track is available.
     * Waveform data then arrives through [PlayerWaveformView.onWaveformGenerated], which
     * triggers a redraw.
     * @param data The LocalData containing the audio track.
     */
    @Synchronized
    fun prepareMediaExtractor(data: LocalData) {
        AsusLog.d(PlayerWaveformView.TAG, "prepareMediaExtractor(): LocalData = [" + data.path + "]")
        // The duration follows this data even when the method returns early below.
        localData = data
        // Only one extractor per view. onDetachedFromWindow clears both fields so that a later
        // call builds a fresh one.
        if (waveformExtractor != null || initExtractorThread != null) return

        initExtractorThread = object : Thread("prepareExtractorThread") {
            override fun run() {
                if (waveformExtractor != null) return
                try {
                    val extractor = CompoundExtractor(this@PlayerWaveformView.context, data, this@PlayerWaveformView)
                    synchronized(this@PlayerWaveformView) {
                        // If the view was detached, or a newer thread took over, while this one
                        // was building, this thread is stale. Its extractor is released instead of
                        // installed.
                        if (initExtractorThread === this) waveformExtractor = extractor
                        else extractor.release()
                    }
                    // Redraws from the worker thread so drawCanvas can start requesting seconds
                    // from the new extractor.
                    postInvalidate()
                } catch (exception: IOException) {
                    AsusLog.w(PlayerWaveformView.TAG, "Unable to create waveform extractor.", exception)
                }
                // Runs after both success and IOException, and clears only its own reference, so a
                // failed build lets a later call try again.
                synchronized(this@PlayerWaveformView) {
                    if (initExtractorThread === this) initExtractorThread = null
                }
            }
        }
        initExtractorThread?.start()
    }

    /**
     * guessing is true for drags and flings and false for progressMillis.
     */
    private fun innerSetTime(sec: Float, guessing: Boolean) {
        playingTime = sec
        progressChangeListener?.onProgressChanged(this, progressMillis, guessing)
        invalidate()
    }

    override fun onWaveformGenerated(task: WaveformExtractor.Task, data: FloatArray, index: Int) {
        synchronized(dataPool) {
            // Stored before the task is removed. A draw in between then finds the data instead of
            // seeing neither and requesting the second again.
            dataPool.put(index, data)
        }

        synchronized(tasksMap) {
            tasksMap.remove(index)
        }
        postInvalidate()
    }

    private val width2
        get(): Float = width.toFloat()

    private val height2
        get(): Float = height.toFloat()

    private fun drawCanvas(canvas: Canvas) {
        val playingTime = playingTime

        canvas.drawRect(
            0f, paddingTop.toFloat(), width2, (height2 - paddingBottom),
            backgroundPaint
        )
        // First and last whole seconds that may reach the screen. With width 800 and playingTime
        // 3.2, half the width is 5 s, so visibleStart is floor(-1.8) = -2 and visibleEnd is
        // ceil(min(8.2, duration)).
        val visibleStart = floor(playingTime - width2 / 2 / widthPerSec).toInt()
        val visibleEnd = ceil(min(playingTime + width2 / 2 / widthPerSec, duration)).toInt()

        val localTags = tags.let { tags ->
            buildList {
                tags.forEach {
                    if (it >= visibleStart && it < visibleEnd)
                        add(it)
                }
            }
        }
        // Each second is drawn in full, and any missing data for it is requested.
        for (second in visibleStart..visibleEnd) {
            val data = synchronized(dataPool) {
                dataPool.get(second)
            }
            // Left x of the second's column, with the playhead at mid-width. In the example above,
            // second 3 starts at (3 - 3.2) × 80 + 400 = 384.
            val start = (second - playingTime) * widthPerSec + width2.toFloat() / 2
            for (i in 0 until 5) {
                val x = start + i * 16
                // Bars off the screen or outside [0, duration] are skipped, which covers the
                // negative seconds near the start.
                if (x < 0 || x > width2) continue

                val second2 = second + i.toFloat() / 5

                if (second2 < 0 || second2 > duration) continue

                //tag
                if (second2 in localTags) {
                    // The index comes from the full tag list, so a marker's number follows the
                    // order given to setTags, not its place on screen.
                    val tagIdx = tags.indexOf(second2)
                    paint.color = tagColor
                    canvas.drawLine(x, paddingTop.toFloat(), x, (height2 - paddingBottom), paint)
                    paint.style = Paint.Style.FILL
                    val top = (((height2 - paddingBottom)) + tagVerticalOffset)
                    canvas.drawRoundRect(
                        x - tagW / 2, top, x + tagW / 2, (top + 2 * tagR),
                        tagR, tagR,
                        paint
                    )

                    // The number is drawn two digits wide and centred in the pill using the bounds
                    // measured for "00".
                    val tagText = String.format("%02d", tagIdx + 1)
                    canvas.drawText(
                        tagText,
                        x - tagTextW / 2 - 1,
                        top + tagR + tagTextH / 2 - 1,
                        textPaint,
                    )

                } else {
                    // Amplitude scales to half the band height, with a minimum of 5 px, and a 3 px
                    // stub stands in while the second loads. With a 30 px half band, 0.5 gives 15
                    // px above and below centre.
                    val waveHeight = if (data != null) {
                        max(5f, data[i] * (centerY - paddingTop))
                    } else {
                        3f
                    }
                    // Bars up to the playhead use the active colour.
                    paint.color = if (second2 > playingTime) inactiveLineColor else activeLineColor
                    canvas.drawLine(
                        x, centerY - waveHeight, x,
                        centerY + waveHeight,
                        paint
                    )
                }
            }

            // Requests run only once the extractor exists and the second's data is missing.
            if (data == null && waveformExtractor != null) {
                synchronized(tasksMap) {
                    // drop pending tasks that are no longer visible
                    tasksMap.entries.removeIf {
                        val id = it.key
                        val task = it.value
                        if (id in visibleStart..visibleEnd) false
                        else true.also {
                            waveformExtractor?.let {
                                if (it.cancel(task)) dataPool.recycle(task.data)
                            }
                        }
                    }

                    // A second is queued only once, and only inside [0, whole seconds of
                    // duration].
                    if (!tasksMap.containsKey(second) && second in 0..duration.toInt()) {
                        tasksMap[second] =
                            waveformExtractor!!.obtainWaveform(second, dataPool.acquire())
                    }
                }
            }
        }

        // draw indicator
        paint.color = if (isRunning) activeLineColor else inactiveLineColor
        paint.style = Paint.Style.FILL
        canvas.drawPath(trianglePaths, paint)

        paint.style = Paint.Style.STROKE
        canvas.drawLine(
            width2 / 2, paddingTop - triangleH / 2,
            width2 / 2, (height2 - paddingBottom) + triangleH / 2,
            paint
        )
    }

    // region Canvas Text Measure
    private val tagTextW: Float
    private val tagTextH: Float
    // endregion
    init {
        // Must come after textPaint's declaration, since initializers and init blocks run in
        // textual order. The text size is measured once, because each marker shows at most two
        // digits.
        val b = Rect()
        textPaint.getTextBounds("00", 0, 2, b)
        tagTextW = b.width().toFloat()
        tagTextH = b.height().toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCanvas(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        synchronized(this) {
            // Nulling initExtractorThread makes a still-running worker release its own extractor
            // instead of installing it.
            waveformExtractor?.release()
            waveformExtractor = null
            initExtractorThread = null
        }
        synchronized(tasksMap) { tasksMap.clear() }
        // Evicting pushes every cached array back into the reuse pool through entryRemoved.
        synchronized(dataPool) { dataPool.evictAll() }
    }

    companion object {
        private const val TAG = "PlayerWaveformView"
    }
}
