/*
 * Fills its area with a multi-color linear gradient rotated by a fixed angle and reports a
 * pill-shaped outline. The shader and outline path are rebuilt in draw only when the bounds differ
 * from the last rect seen, through setPrevRect and resetSize.
 */
package com.teltario.soundrecorder.common.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.min

class CustomGradientDrawable(
    private val colors: IntArray,
    private val angle: Float
) : Drawable() {
    companion object {
        const val TAG = "CustomGradientDrawable"
    }

    private var gradient: LinearGradient? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var prevRect = Rect()
    private val outlinePath = Path()
    /**
     * Spaces the color stops evenly from 0 to 1; three colors give 0, 0.5 and 1. One color makes
     * this 0/0, so two or more are needed for finite stops.
     */
    private val positions: FloatArray = FloatArray(colors.size) {
        it * 1.0f / (colors.size - 1)
    }

    private fun setPrevRect(value: Rect) {
        if (prevRect == value) return
        // Keeps its own copy so the stored baseline does not change along with the passed rect.
        prevRect = Rect(value)
        resetSize(value)
    }

    override fun setAlpha(alpha: Int) {
    }


    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun getOutline(outline: Outline) {
        outline.setPath(outlinePath)
        // Alpha 0 declares the outline shape as not opaque.
        outline.alpha = 0.0f
    }

    private fun resetSize(rect: Rect) {
        outlinePath.reset()
        // Half the shorter side rounds the ends fully: 200×80 bounds give radius 40.
        val raduis = min(rect.width(), rect.height()) / 2.0f
        outlinePath.addRoundRect(
            rect.left.toFloat(),
            rect.top.toFloat(),
            rect.right.toFloat(),
            rect.bottom.toFloat(),
            raduis,
            raduis,
            Path.Direction.CW
        )
        // Before rotation the gradient runs from the top-left to the bottom-right corner of the
        // bounds.
        gradient = LinearGradient(
            rect.left.toFloat(), rect.top.toFloat(),
            rect.right.toFloat(), rect.bottom.toFloat(),
            colors, positions,
            Shader.TileMode.CLAMP
        )
        val matrix = Matrix()
        // Rotate the gradient around the center of the bounds by the given angle
        matrix.setRotate(angle, rect.centerX().toFloat(), rect.centerY().toFloat())
        gradient?.setLocalMatrix(matrix)
        paint.shader = gradient
    }

    override fun draw(canvas: Canvas) {
        if (prevRect != bounds) {
            setPrevRect(bounds)
        }
        // Fills the canvas's current clip with the gradient; the rounded path is used only by
        // getOutline.
        canvas.drawPaint(paint)
    }
}
