/*
 * Resizes the widget container to the given dimension resources and scales the buttons, splash and
 * text to match. Sizes are read in pixels from portraitRes, multiplied by the ratio of the
 * container's design width to a reference width, and pushed into the RemoteViews as explicit
 * layout sizes. The RemoteViews layout-size setters used here exist from Android 12 (API 31).
 */
package com.teltario.soundrecorder.widget

import android.content.res.Resources
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.annotation.IdRes
import com.teltario.soundrecorder.R

internal class SetupSizeModifier(
    private val widthRes: Int,
    private val heightRes: Int,
    private val portraitRes: Resources,
    private val density: Float
) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        views.setViewLayoutWidthDimen(R.id.widget_container, widthRes)
        views.setViewLayoutHeightDimen(R.id.widget_container, heightRes)

        // Scale child sizes relative to the reference widget width
        val designWidth = portraitRes.getDimension(widthRes)
        val refWidth = portraitRes.getDimension(R.dimen.widget_port270x165_land495x94_width)
        // For example, a design width of 540 px against a reference of 270 px gives refScale 2,
        // doubling every child size.
        val refScale = designWidth / refWidth

        val splashSize = portraitRes.getDimension(R.dimen.widget_splash_size) * refScale
        val recordButtonSize = portraitRes.getDimension(R.dimen.widget_record_btn_size) * refScale
        val playButtonSize = portraitRes.getDimension(R.dimen.widget_main_btn_size) * refScale
        val switchButtonSize = portraitRes.getDimension(R.dimen.widget_side_btn_size) * refScale
        // Text sizes are divided by density to turn pixels into dp before being passed as SP or
        // DIP; with density 2, a 28 px title at scale 1 becomes 14. The title uses SP and so
        // follows the user's font scale, the time uses DIP and does not.
        val titleSize = portraitRes.getDimension(R.dimen.widget_title_size) * refScale / density
        val timeSize = portraitRes.getDimension(R.dimen.widget_time_size) * refScale / density

        setViewSize(views, R.id.widget_splash, splashSize)
        setViewSize(views, R.id.widget_btn_record, recordButtonSize)
        listOf(R.id.widget_btn_main, R.id.widget_info_image).forEach { buttonId ->
            setViewSize(views, buttonId, playButtonSize)
        }
        listOf(R.id.widget_btn_cancel, R.id.widget_btn_done, R.id.widget_btn_tag).forEach { buttonId ->
            setViewSize(views, buttonId, switchButtonSize)
        }
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, titleSize)
        views.setTextViewTextSize(R.id.widget_info_title, TypedValue.COMPLEX_UNIT_SP, titleSize)
        views.setTextViewTextSize(R.id.widget_time, TypedValue.COMPLEX_UNIT_DIP, timeSize)
    }

    /**
     * Gives the view equal width and height in pixels, so each sized child is square.
     */
    private fun setViewSize(views: RemoteViews, @IdRes id: Int, size: Float) {
        views.setViewLayoutWidth(id, size, TypedValue.COMPLEX_UNIT_PX)
        views.setViewLayoutHeight(id, size, TypedValue.COMPLEX_UNIT_PX)
    }
}
