/*
 * Draws a scrolling waveform in which the view's horizontal centre is progressMillis and older
 * audio lies to the left at 80 px per second. Each draw paints a band between the margins,
 * even-second timestamps, a centre line with triangle markers, inactive stubs right of the newest
 * bin, then amplitude lines or numbered tag markers. Each property setter calls invalidate, so
 * callers push state and the view redraws; buffer, band centre and markers are sized on first
 * draw.
 */
package com.teltario.soundrecorder.recorder_page

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.recorder.WaveBin
import com.teltario.soundrecorder.common.utils.Utils
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Waveform view displayed in record page.
 */
class RecordWaveformView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
): View(context, attrs, defStyle) {

  /**
   * Shared by the centre line, markers and waveform; its colour is reassigned several times within
   * each draw.
   */
  private val linePaint = Paint().apply {
    isAntiAlias = true
    strokeWidth = resources.displayMetrics.density
    style = Paint.Style.FILL_AND_STROKE
  }

  private val timestampPaint = Paint().apply {
    isAntiAlias = true
    strokeWidth = resources.displayMetrics.density
    textSize = 24F
    color = context.getColor(R.color.wave_timestamp)
    style = Paint.Style.FILL_AND_STROKE
  }

  private val tagTextPaint = Paint().apply {
    isAntiAlias = true
    textSize = 24F
    color = context.getColor(R.color.commonres_palette_dynamic_neutral95)
    style = Paint.Style.FILL_AND_STROKE
  }

  private val backgroundPaint = Paint().apply {
    color = context.getColor(R.color.wave_background)
    style = Paint.Style.FILL_AND_STROKE
  }

  private val activeLineColor = context.getColor(R.color.wave_active_line)

  private val inactiveLineColor = context.getColor(R.color.wave_inactive_line)

  private val tagColor = context.getColor(R.color.colorPrimary)

  /**
   * Vertical centre of the band: with height 300 the band spans 60..260 and cy is 160. It is
   * computed once, on first use.
   */
  private val cy by lazy {
    (heightF + MARGIN_TOP - MARGIN_BOTTOM) / 2F
  }

  var isRunning = false
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Progress should be set using this property.
   */
  var progressMillis = 0
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Pixels per second.
   */
  private val widthPerSec = 80F

  private val widthF: Float
    get() = width.toFloat()

  private val heightF: Float
    get() = height.toFloat()

  private val timestampTextWidth by lazy {
    timestampPaint.measureText("00:00:00")
  }

  /**
   * Used to store the drawLines array. FloatArray is the required type for drawLines.
   */
  private val lines by lazy {
    // Four floats per drawLines segment, enough segments 16 px apart for half the width: width
    // 1080 gives ceil(34.75) = 35 segments, 140 floats. Both line passes reuse it.
    FloatArray(ceil(widthF / 2F / BIN_STEP_SIZE + 1).toInt() * 4)
  }

  /**
   * Two equilateral triangles of side 15, with apexes touching the band's bottom and top edges on
   * the centre line and pointing into the band.
   */
  private val trianglePath by lazy {
    Path().apply {
      moveTo(width / 2F, heightF - MARGIN_BOTTOM)
      rLineTo(-TRIANGLE_SIZE / 2, sqrt(3F) * TRIANGLE_SIZE / 2)
      rLineTo(TRIANGLE_SIZE, 0F)
      close()

      moveTo(width / 2F, MARGIN_TOP.toFloat())
      rLineTo(TRIANGLE_SIZE / 2, sqrt(3F) * -TRIANGLE_SIZE / 2)
      rLineTo(-TRIANGLE_SIZE, 0F)
      close()
    }
  }

  var tags = emptyList<Long>()
    set(value) {
      field = value
      invalidate()
    }

  var waveBins = emptyList<WaveBin>()
    set(value) {
      field = value
      invalidate()
    }

  /**
   * This function draws the timestamps, the vertical line in the middle, the tags and the waveform.
   */
  private fun drawCanvas(canvas: Canvas) {
    canvas.drawRect(0F, MARGIN_TOP.toFloat(), widthF, heightF - MARGIN_BOTTOM, backgroundPaint)

    // Draw timestamps here.
    for (timestamp in max(0, progressMillis / 1000 - 10)..(progressMillis / 1000 + 10)) {
      if (timestamp % 2 != 0) continue
      val x = widthF / 2F - (progressMillis / 1000F - timestamp) * widthPerSec
      if (x + timestampTextWidth / 2F < 0 || x - timestampTextWidth / 2F > widthF) continue
      val text = Utils.formatDuration(timestamp * 1000L)
      timestampPaint.style = Paint.Style.STROKE
      canvas.drawLine(x, timestampPaint.textSize + 10, x, MARGIN_TOP.toFloat(), timestampPaint)
      timestampPaint.style = Paint.Style.FILL
      canvas.drawText(text, x - timestampTextWidth / 2F, timestampPaint.textSize, timestampPaint)
    }

    linePaint.color = if (isRunning) activeLineColor else inactiveLineColor
    canvas.drawLine(widthF / 2F, MARGIN_TOP.toFloat(), widthF / 2F, heightF - MARGIN_BOTTOM, linePaint)
    canvas.drawPath(trianglePath, linePaint)

    // Stubs of fixed ±5 px start one step right of the newest bin and run to the right edge. With
    // no bins, the offset is measured from progress 0.
    var startX = widthF / 2F - (progressMillis - (waveBins.lastOrNull()?.progress ?: 0L)) / 1000F * widthPerSec + BIN_STEP_SIZE
    var pathCounter = 0
    while (startX <= widthF && pathCounter + 4 < lines.size) {
      lines[pathCounter] = startX
      lines[pathCounter + 1] = cy + SAMPLING_RATE
      lines[pathCounter + 2] = startX
      lines[pathCounter + 3] = cy - SAMPLING_RATE
      pathCounter += 4
      startX += BIN_STEP_SIZE
    }
    linePaint.color = inactiveLineColor
    canvas.drawLines(lines, 0, pathCounter, linePaint)

    // Keep only the bins that are not past the left edge of the view.
    val filter = ArrayList<WaveBin>()
    for (waveBin in waveBins) {
      // Keeps bins younger than half the width's worth of time: 540 px / 80 px per s = 6750 ms.
      if (progressMillis - waveBin.progress < widthF / 2F / widthPerSec * 1000F) filter.add(waveBin)
    }
    var path2Counter = 0
    for (wavebin in filter) {
      // BIN_STEP_SIZE × SAMPLING_RATE is 80, the widthPerSec scale, so bins line up with the
      // timestamps.
      val x1 = widthF / 2F - (progressMillis - wavebin.progress) / 1000F * BIN_STEP_SIZE * SAMPLING_RATE
      // Only the first tag falling in the 200 ms at or after the bin's progress marks it.
      val tagTime = tags.firstOrNull { it >= wavebin.progress && it - wavebin.progress < 200F }
      if (tagTime != null) {
        linePaint.color = tagColor
        canvas.drawLine(x1, MARGIN_TOP.toFloat(), x1, heightF - MARGIN_BOTTOM, linePaint)
        canvas.drawRoundRect(x1 + 30f, heightF, x1 - 30f, heightF - 28, 20f, 20F, linePaint)

        // The number is the 1-based position from indexOf, so duplicate tag times share a number.
        // From the 100th tag the text shifts further left.
        val tagYAxisCorrection = if (tags.indexOf(tagTime) >= 99) 20 else 14
        val count = String.format("%02d", (tags.indexOf(tagTime) + 1))
        canvas.drawText(count, x1 - tagYAxisCorrection, heightF - 6, tagTextPaint)
      }
      else {
        // Half-height is the amplitude times half the band, at least 5 px: amplitude 0.5 with a
        // 200 px band gives 50. Tagged bins use no buffer slot.
        val lineHeight = max(5, (wavebin.amplitude * (heightF - MARGIN_TOP - MARGIN_BOTTOM) / 2F).roundToInt())
        lines[path2Counter] = x1
        lines[path2Counter + 1] = cy + lineHeight
        lines[path2Counter + 2] = x1
        lines[path2Counter + 3] = cy - lineHeight
        path2Counter += 4
      }
      if (x1 < 0 || path2Counter + 4 >= lines.size) break
    }
    // Amplitude lines are drawn in one batch after all tag markers, so they lie over them.
    linePaint.color = activeLineColor
    canvas.drawLines(lines, 0, path2Counter, linePaint)
  }

  override fun onDraw(canvas: Canvas) {
    drawCanvas(canvas)
  }

  companion object {
    private const val MARGIN_TOP = 60
    private const val MARGIN_BOTTOM = 40
    private const val TRIANGLE_SIZE = 15F //equilateral triangle
    private const val BIN_STEP_SIZE = 16F
    private const val SAMPLING_RATE = 5F
  }
}
