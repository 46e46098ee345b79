/*
 * Draws a recording waveform that scrolls so that the time in progressMillis always sits at the
 * horizontal center, under a fixed pointer. Setting waveBins, isRunning, progressMillis or tags
 * stores the value and calls invalidate, so each change leads to a redraw. Each draw places bins
 * and guideline ticks by their time offset from progressMillis at 80 pixels per second. One lazily
 * sized float array holds the endpoints for both the ticks and the amplitude bars. cy, lines and
 * trianglePath are computed once, from the view's size when they are first read.
 */
package com.teltario.soundrecorder.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.record.WaveBin
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

class RecordWaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.displayMetrics.density
    }

    private val tagTextPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = context.getColor(R.color.commonres_palette_dynamic_neutral95)
        textSize = 24F
    }

    private val backgroundPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        color = context.getColor(R.color.wave_background)
    }
    private val activeLineColor = context.getColor(R.color.wave_active_line)
    private val inactiveLineColor = context.getColor(R.color.wave_inactive_line)
    private val tagColor = context.getColor(R.color.colorPrimary)
    private val widthPerSec = 80F
    /**
     * Vertical center of the bars, for example height 200 gives 100 - 20 + 10 = 90.
     */
    private val cy by lazy { heightF / 2F - 20F + 10 }

    private val lines by lazy {
        // Room for one 16-pixel-spaced line across half the width plus one, at four floats per
        // line; width 1080 gives ceil(34.75) = 35 lines, so 140 floats.
        val count = ceil(widthF / 2F / 16F + 1).toInt()
        FloatArray(count * 4)
    }

    private val trianglePath by lazy {
        Path().apply {
            moveTo(widthF / 2F, heightF - 20F * 2F)
            lineTo(widthF / 2F - 7F, heightF - 20F * 2F + 10)
            lineTo(widthF / 2F + 7F, heightF - 20F * 2F + 10)
            close()

            moveTo(widthF / 2F, 10F)
            lineTo(widthF / 2F + 7F, 0F)
            lineTo(widthF / 2F - 7F, 0F)
            close()
        }
    }

    var waveBins: List<WaveBin> = listOf()
        set(value) {
            field = value
            invalidate()
        }

    var isRunning = false
        set(value) {
            field = value
            invalidate()
        }

    var progressMillis = 0L
        set(value) {
            field = value
            invalidate()
        }

    var tags: List<Long> = listOf()
        set(value) {
            field = value
            invalidate()
        }

    private inline val widthF get() = width.toFloat()
    private inline val heightF get() = height.toFloat()

    private fun drawCanvas(canvas: Canvas) {
        val minHeight = 5

        // Draw background
        canvas.drawRect(0F, 10F, widthF, heightF - 20F * 2F, backgroundPaint)
        // Draw center rule guideline lines
        val now = progressMillis
        // The first tick sits left of center by the time since the newest bin, plus 16; progress
        // 5000 with the last bin at 4500 gives center - 40 + 16.
        var x = widthF / 2F - (now - (waveBins.lastOrNull()?.progress ?: 0)) / 1000F * widthPerSec + 16F
        var i = 0
        // i counts floats rather than lines, so drawLines gets i floats, which is i / 4 segments.
        while (x <= widthF && i + 4 < lines.size) {
            lines[i++] = x // startX
            lines[i++] = cy + 5 // startY
            lines[i++] = x // stopX
            lines[i++] = cy - 5// stopY
            x += 16F
        }
        linePaint.color = inactiveLineColor
        canvas.drawLines(lines, 0, i, linePaint)

        // Waveform
        val visibleBins = waveBins.filter { now - it.progress < widthF / 2F / widthPerSec * 1000F }
        i = 0
        for (bin in visibleBins) {
            // (widthPerSec / 5) * 5 equals widthPerSec, so a bin 1 s old lands 80 pixels left of
            // center.
            x = widthF / 2F - (now - bin.progress) / 1000F * (widthPerSec / 5) * 5F
            // Matches the first tag at or after this bin's time and less than 200 ms later.
            val tag = tags.firstOrNull { it >= bin.progress && it - bin.progress < (16 * 12.5) }
            if (tag != null) {
                linePaint.color = tagColor
                canvas.drawLine(x, 10F, x, heightF - 20F * 2F, linePaint)
                canvas.drawRoundRect(x + 30F, heightF, x - 30F, heightF - 20F - 8, 20F, 20F, linePaint)

                // Index 99 and above prints three digits, so the text starts further left.
                val shift = if (tags.indexOf(tag) >= 99) 20 else 14
                canvas.drawText(
                    "%02d".format(tags.indexOf(tag) + 1),
                    x - shift,
                    heightF - 6,
                    tagTextPaint,
                )
            } else {
                // Half-height is the amplitude times half the drawable band, with a minimum of 5;
                // height 200 and amplitude 0.5 give 37.5, which rounds to 38.
                val wave = max(minHeight, (bin.amplitude * (heightF - 10 - 20 * 2F) / 2F).roundToInt())
                lines[i++] = x // startX
                lines[i++] = cy + wave // startY
                lines[i++] = x // stopX
                lines[i++] = cy - wave // stopY
            }
            // Checked after the bin is written, so the bin that crosses the left edge is still
            // drawn.
            if (x < 0 || i + 4 >= lines.size)
                break
        }
        linePaint.color = activeLineColor
        canvas.drawLines(lines, 0, i, linePaint)

        // Draw center top pointer
        linePaint.color = if (isRunning) activeLineColor else inactiveLineColor
        canvas.drawLine(widthF / 2F, 10F, widthF / 2F, heightF - 20F * 2F, linePaint)
        canvas.drawPath(trianglePath, linePaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawCanvas(canvas)
    }

    companion object
}
