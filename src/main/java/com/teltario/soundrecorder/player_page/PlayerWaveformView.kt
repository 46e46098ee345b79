/*
 * Draws a scrubbable playback waveform: a time ruler, a fixed centre playhead, amplitude bars and
 * numbered tag badges around playingTime, at 80 px per audio second. Drags and flings move
 * playingTime and report each change to progressChangeListener; a fling is driven by a
 * decelerating ValueAnimator. prepareMediaExtractor builds a WaveformExtractor on a background
 * thread, and onDraw then requests one array of SAMPLING_RATE values per visible second. Results
 * come back through onWaveformGenerated into dataPool, and tasksMap tracks pending requests; both
 * are shared with extractor callbacks, so they are locked. releaseExtractor frees the extractor
 * and allows a later prepare to build a new one.
 */
package com.teltario.soundrecorder.player_page

import android.animation.Animator
import android.animation.ValueAnimator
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
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.waveform.CompoundExtractor
import com.teltario.soundrecorder.common.waveform.WaveformExtractor
import com.teltario.soundrecorder.repository.Recording
import java.io.IOException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class PlayerWaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr), WaveformExtractor.Listener {
    companion object {
        private const val TAG = "PlayerWaveformView"
        /**
         * Seconds of fling per unit of initial speed, where speed is measured in audio seconds per
         * second.
         */
        private const val FLING_TIME_RATIO = 40f / 1000
        private const val TRIANGLE_SIZE = 15f
        private const val MARGIN_TOP = 60
        private const val MARGIN_BOTTOM = 40
        /**
         * Number of bars drawn per audio second, and the length of every waveform array.
         */
        private const val SAMPLING_RATE = 5
        /**
         * Pixels between bars; 5 × 16 = 80 = widthPerSec, so the bars of adjacent seconds tile
         * evenly.
         */
        private const val BIN_STEP_SIZE = 16
    }

    private val widthF: Float
        get() = width.toFloat()
    private val heightF: Float
        get() = height.toFloat()

    /**
     * The thread currently building an extractor; it is compared by identity so that a superseded
     * build releases what it made.
     */
    private var initExtractorThread: Thread? = null
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.wave_background)
    }
    private val tagW = 20 * resources.displayMetrics.density
    private val tagR = 5.5f * resources.displayMetrics.density
    private val tagVerticalOffset = 3 * resources.displayMetrics.density
    private val timestampPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = context.getColor(R.color.wave_timestamp)
        strokeWidth = resources.displayMetrics.density
        textSize = 24f
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        strokeWidth = resources.displayMetrics.density
        style = Paint.Style.FILL_AND_STROKE
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = resources.displayMetrics.density
        color = context.getColor(R.color.commonres_palette_dynamic_neutral95)
        textSize = 24f
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val activeLineColor = context.getColor(R.color.wave_active_line)
    private val inactiveLineColor = context.getColor(R.color.wave_inactive_line)

    private val tagColor = context.getColor(R.color.colorPrimary)

    /**
     * Two equilateral triangles pointing at the waveform, one just below it and one just above it;
     * lazy, so their positions are fixed at the size the view has when first drawn.
     */
    private val trianglePath: Path by lazy {
        Path().apply {
            moveTo(widthF / 2, heightF - MARGIN_BOTTOM)
            rLineTo(-TRIANGLE_SIZE / 2, sqrt(3f) * TRIANGLE_SIZE / 2)
            rLineTo(TRIANGLE_SIZE, 0f)
            close()
            moveTo(widthF / 2, MARGIN_TOP.toFloat())
            rLineTo(TRIANGLE_SIZE / 2, -sqrt(3f) * TRIANGLE_SIZE / 2)
            rLineTo(-TRIANGLE_SIZE, 0f)
            close()
        }
    }

    /**
     * Vertical centre of the waveform band; a 400 px height gives (400 + 60 − 40) / 2 = 210,
     * midway between 60 and 360.
     */
    private val cy: Float by lazy { (heightF + MARGIN_TOP - MARGIN_BOTTOM) / 2 }
    private val widthPerSec = 80f

    /**
     * Used to centre timestamp labels under their tick and to skip labels that lie wholly
     * off-screen.
     */
    private val timestampTextWidth: Float by lazy {
        timestampPaint.measureText("00:00:00")
    }

    /**
     * Animates fling velocity in audio seconds per second from its start value down to 0. Android
     * also calls onAnimationEnd after cancel(), so a clamped fling still ends the control session.
     */
    private val valueAnimator = ValueAnimator().apply {
        interpolator = DecelerateInterpolator()
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (controlFlag) {
                    controlFlag = false
                    progressChangeListener?.onStopProgressControl(this@PlayerWaveformView)
                }
            }

            override fun onAnimationCancel(p0: Animator) {}

            override fun onAnimationStart(p0: Animator) {}
        })
        // Advance the playing time by the decaying fling velocity since the last frame
        addUpdateListener {
            val now = SystemClock.elapsedRealtimeNanos()
            // Elapsed seconds times the current velocity; a 16 ms frame at 25 s/s moves playback
            // by 0.4 s.
            val secondsDelta = (now - flingTimestamp) * 1E-9f * (it.animatedValue as Float)
            val new = (playingTime + secondsDelta)
            flingTimestamp = now
            innerSetTime(max(0f, min(this@PlayerWaveformView.duration, new)), true)
            // Stop once the unclamped position has passed either end, after the clamped value has
            // been shown.
            if (new <= 0f || new > this@PlayerWaveformView.duration) {
                it.cancel()
            }
        }
    }

    /**
     * Maps a second to its pending extractor task, so each second is requested at most once while
     * in flight.
     */
    private val tasksMap = ArrayMap<Int, WaveformExtractor.Task?>()
    /**
     * Holds waveform data for up to 100 seconds, least recently used first out.
     */
    internal val dataPool = DataPool(100)

    /**
     * Nanosecond time of the previous fling frame, which each frame's time delta is measured from.
     */
    private var flingTimestamp: Long = 0
    private var playingTime = 0f

    /**
     * Until a recording is set this is 0, which clamps all scrubbing to 0.
     */
    private val duration: Float
        get() = if (recording != null) recording!!.duration / 1000F else 0F

    private var tags: List<Float> = emptyList()
    private var recording: Recording? = null

    private var innerIsRunning = false
    /**
     * Setting this redraws the view so that the playhead and played bars switch colour.
     */
    var isRunning: Boolean
        get() = innerIsRunning
    set(value) {
        innerIsRunning = value
        invalidate()
    }

    var progressChangeListener: ProgressChangeListener? = null
    private val gestureDetector: GestureDetector

    /**
     * True from touch down until the gesture or its fling ends, so that onStopProgressControl
     * fires once per control session.
     */
    private var controlFlag = false

    /**
     * Size of "00" in textPaint, used to centre the two-digit tag number inside its badge.
     */
    private val tagTextW: Float
    private val tagTextH: Float

    internal var waveformExtractor: WaveformExtractor? = null

    init {
        gestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // distanceX is the previous x minus the current x, so dragging left advances
                    // time; 40 px maps to 0.5 s.
                    val new = max(0f, min(duration, playingTime + distanceX / widthPerSec))
                    innerSetTime(new, true)
                    return true
                }

                override fun onFling(
                    me1: MotionEvent?, me2: MotionEvent, vX: Float, vY: Float
                ): Boolean {
                    flingTimestamp = SystemClock.elapsedRealtimeNanos()
                    // Negated so that a leftward fling (negative vX) moves playback forward, just
                    // as a drag does.
                    valueAnimator.setFloatValues(-vX / widthPerSec, 0f)
                    // The fling lasts 40 ms per second of audio per second of initial speed,
                    // scaled to milliseconds: vX = 4000 px/s gives 50 × 0.04 = 2, so 2000 ms.
                    valueAnimator.duration = (abs((vX / widthPerSec) * FLING_TIME_RATIO) * 1000).toLong()
                    valueAnimator.start()
                    return true
                }
            })
        val bounds = Rect()
        textPaint.getTextBounds("00", 0, 2, bounds)
        tagTextW = bounds.width().toFloat()
        tagTextH = bounds.height().toFloat()
    }

    @Synchronized
    fun prepareMediaExtractor(recording: Recording) {
        AsusLog.d(TAG, "prepareMediaExtractor(): Recording = [" + recording.path + "]")
        this.recording = recording
        if (waveformExtractor != null || initExtractorThread != null) {
            return
        }
        val thread =
            object : Thread("prepareExtractorThread") {
                override fun run() {
                    if (waveformExtractor != null) {
                        return
                    }
                    try {
                        // Construction may be slow or throw IOException, which is why it runs off
                        // the calling thread.
                        val extractor =
                            CompoundExtractor(context, recording, this@PlayerWaveformView)
                        synchronized(this@PlayerWaveformView) {
                            // If releaseExtractor or a newer prepare replaced initExtractorThread
                            // meanwhile, this result is released instead of installed.
                            if (initExtractorThread === this) {
                                waveformExtractor = extractor
                            } else {
                                extractor.release()
                            }
                        }
                        // Redraw so that drawCanvas starts requesting waveform data from the new
                        // extractor.
                        postInvalidate()
                    } catch (e: IOException) {
                        AsusLog.w(TAG, "Unable to create waveform extractor.", e)
                    }
                    synchronized(this@PlayerWaveformView) {
                        // Only this thread's own entry is cleared, so a newer build is not
                        // forgotten.
                        if (initExtractorThread === this) {
                            initExtractorThread = null
                        }
                    }
                }
            }
        thread.start()
        // The method holds the view's lock here, so the thread's synchronized blocks cannot run
        // before this assignment and their identity checks see it.
        initExtractorThread = thread
    }

    @Synchronized
    fun releaseExtractor() {
        waveformExtractor?.release()
        waveformExtractor = null
        // Clearing the thread reference makes a build still in flight release its extractor when
        // it finishes.
        initExtractorThread = null
    }

    /**
     * The getter rounds, so 12.3456 s reads as 12346. The setter cancels any fling and reports the
     * change as not from the user.
     */
    var progressMillis: Int
        get() = (playingTime * 1000F).roundToInt()
        set(millisecond) {
            valueAnimator.cancel()
            innerSetTime(millisecond / 1000F, false)
        }

    /**
     * Does not clamp; callers keep sec within 0..duration.
     */
    private fun innerSetTime(sec: Float, fromUser: Boolean) {
        playingTime = sec
        if (progressChangeListener != null) {
            progressChangeListener!!.onProgressChanged(this, progressMillis, fromUser)
        }
        invalidate()
    }

    /**
     * Quantizing puts tags on the 200 ms bar grid, so drawing can match them to bar slots; 12345
     * ms becomes 12.4 s.
     */
    fun setTags(tags: List<Long>) {
        this.tags = tags.map { quantize(it) / 1000F }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no listener the view consumes no touches at all.
        val listener = this.progressChangeListener ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {
                listener.onStopTrackingTouch(this)
                if (controlFlag) {
                    controlFlag = false
                    listener.onStopProgressControl(this)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                // Touching stops a running fling and starts a control session, and the parent is
                // kept from taking over the gesture.
                valueAnimator.pause()
                listener.onStartTrackingTouch(this)
                gestureDetector.onTouchEvent(event)
                parent?.requestDisallowInterceptTouchEvent(true)
                controlFlag = true
            }
            MotionEvent.ACTION_UP -> {
                listener.onStopTrackingTouch(this)
                // When UP is not a fling, the session ends here; when it is a fling, the session
                // ends with the animation.
                if (!gestureDetector.onTouchEvent(event)) {
                    if (controlFlag) {
                        controlFlag = false
                        listener.onStopProgressControl(this)
                    }
                    return false
                }
            }
            else -> gestureDetector.onTouchEvent(event)
        }
        return true
    }

    /**
     * May be called off the main thread, hence the locks and postInvalidate.
     */
    override fun onWaveformGenerated(task: WaveformExtractor.Task, data: FloatArray, timeSec: Int) {
        synchronized(dataPool) {
            dataPool.put(timeSec, data)
        }
        synchronized(tasksMap) {
            tasksMap.remove(timeSec)
        }
        postInvalidate()
    }

    private fun drawCanvas(canvas: Canvas) {
        val now = playingTime
        canvas.drawRect(
            0f, MARGIN_TOP.toFloat(), widthF, heightF - MARGIN_BOTTOM, backgroundPaint
        )
        // Labels every even second within ten seconds either side of the current second.
        for (i in max(0, (progressMillis / 1000) - 10)..(progressMillis / 1000) + 10) {
            if (i % 2 != 0) {
                continue
            }
            // Screen x of second i; at 12.5 s on a 1080 px view, second 12 lands at 540 − 0.5 × 80
            // = 500.
            val dx = widthF / 2 - (progressMillis / 1000f - i) * widthPerSec
            if (dx + timestampTextWidth / 2 < 0 || dx - timestampTextWidth / 2 > widthF) {
                continue
            }
            val ts =
                Utils.formatDuration(i * 1000L)
            timestampPaint.style = Paint.Style.STROKE
            canvas.drawLine(
                dx, timestampPaint.textSize + 10, dx, MARGIN_TOP.toFloat(), timestampPaint
            )
            timestampPaint.style = Paint.Style.FILL
            canvas.drawText(
                ts, dx - timestampTextWidth / 2, timestampPaint.textSize, timestampPaint
            )
        }
        linePaint.color = if (isRunning) activeLineColor else inactiveLineColor
        canvas.drawLine(widthF / 2, MARGIN_TOP.toFloat(), widthF / 2, heightF - MARGIN_BOTTOM,
            linePaint)
        canvas.drawPath(trianglePath, linePaint)
        // Visible half-width in seconds; at 1080 px that is 6.75 s, so at 12.5 s the loop covers
        // seconds 5 to 20 unless the duration is shorter.
        val startTimeSec = floor(now - widthF / 2 / widthPerSec).toInt()
        val endTimeSec =
            ceil(min(widthF / 2 / widthPerSec + now, duration)).toInt()
        val filteredTags = tags.filter { t -> startTimeSec <= t && t < endTimeSec }

        for (currentTimeSec in startTimeSec..endTimeSec) {
            val data = synchronized(dataPool) {
                dataPool[currentTimeSec]
            }
            // x position of this second's first bar, left of centre for past seconds.
            var dx = widthF / 2 + (currentTimeSec - now) * widthPerSec
            for (i in 0 until SAMPLING_RATE) {
                val x = dx + BIN_STEP_SIZE * i
                if (x < 0 || x > widthF) {
                    continue
                }
                val refTimeSec = currentTimeSec + (i.toFloat() / SAMPLING_RATE)
                if (refTimeSec < 0 || refTimeSec > duration){
                    continue
                }
                // A tag takes the place of the bar in its slot. Its badge shows the tag's 1-based
                // position in the full tag list.
                if (filteredTags.contains(refTimeSec)) {
                    val tagIndex = tags.indexOf(refTimeSec)
                    linePaint.color = tagColor
                    canvas.drawLine(x, MARGIN_TOP.toFloat(), x, heightF - MARGIN_BOTTOM, linePaint)
                    val tagY = heightF - MARGIN_BOTTOM + tagVerticalOffset
                    canvas.drawRoundRect(x - tagW / 2, tagY, x + tagW / 2, tagY + 2 * tagR, tagR, tagR, linePaint)
                    val text = String.format("%02d", tagIndex + 1)
                    canvas.drawText(text, x - (tagTextW / 2) - 1, tagY + tagR + (tagTextH / 2) - 1, textPaint)
                    continue
                }
                // Half-height of the bar: the value scaled to half the band, at least 5 px;
                // seconds without data draw 3 px placeholders.
                val audioDb = if (data != null) max(5f, data[i] * (cy - MARGIN_TOP)) else 3F
                // Bars at or before the playhead use the active colour.
                linePaint.color = if (refTimeSec > playingTime) inactiveLineColor else activeLineColor
                canvas.drawLine(x, cy - audioDb, x, cy + audioDb, linePaint)
            }
            // A missing second triggers a request; tasks for seconds outside the visible range are
            // dropped first.
            if (data == null && waveformExtractor != null) {
                synchronized(tasksMap) {
                    // Drop pending tasks that are no longer visible
                    val iterator = tasksMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val (index, task) = iterator.next()
                        if (index < startTimeSec || index > endTimeSec) {
                            if (waveformExtractor?.cancel(task) == true) {
                                // The buffer is recycled only when cancel succeeds, so an array
                                // the extractor may still fill is not reused.
                                dataPool.recycle(task!!.data)
                            }
                            iterator.remove()
                        }
                    }
                    // Seconds outside 0..duration are never requested, and a second with a pending
                    // task is not requested again.
                    if (!tasksMap.containsKey(currentTimeSec) && currentTimeSec in 0..duration.toInt()) {
                        tasksMap[currentTimeSec] =
                            waveformExtractor?.obtainWaveform(currentTimeSec, dataPool.acquire())
                    }
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCanvas(canvas)
    }

    private fun quantize(value: Long): Long {
        // Rounds to the nearest 200 ms: 12345 / 200 = 61.725 → 62 → 12400.
        return (value / 200f).roundToInt().toLong() * 200
    }

    /**
     * An LRU cache whose removed arrays go back to a pool of up to 20 for reuse by acquire. Arrays
     * that no longer fit in the full pool are simply dropped.
     */
    internal class DataPool(maxSize: Int) : LruCache<Int, FloatArray>(maxSize) {
        private val pool: Pools.Pool<FloatArray> = Pools.SimplePool(20)
        override fun entryRemoved(
            evicted: Boolean,
            key: Int?,
            oldValue: FloatArray,
            newValue: FloatArray?
        ) {
            // This runs on eviction and also when a put replaces a key, so every array that leaves
            // the cache returns to the pool.
            recycle(oldValue)
        }

        fun acquire(): FloatArray {
            synchronized(pool) {
                // Allocates a fresh array when the pool is empty.
                return pool.acquire() ?: FloatArray(SAMPLING_RATE)
            }
        }

        fun recycle(data: FloatArray) {
            synchronized(pool) {
                pool.release(data)
            }
        }
    }
}
