/*
 * Applies one widget size layout. It sets the container's width and height from dimension
 * resources, then scales the buttons, images and text against a reference landscape width. Sizes
 * are read from the portrait resources in pixels, and text sizes are divided by density. An
 * optional background drawable is applied last.
 */
package com.teltario.soundrecorder.widget

import android.content.res.Resources
import android.util.SizeF
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import com.teltario.soundrecorder.R

class SetupSizeModifier(
    @DimenRes
    private val widthRes: Int,
    @DimenRes
    private val heightRes: Int,
    private val portraitRes: Resources,
    private val density: Float,
    private val bgResId: Map.Entry<SizeF, Int>?,
) : (RemoteViews) -> Unit {
	override fun invoke(partiallyUpdate: RemoteViews) {
		partiallyUpdate.setViewLayoutWidthDimen(R.id.widget_container, widthRes)
		partiallyUpdate.setViewLayoutHeightDimen(R.id.widget_container, heightRes)

		val landRes = R.dimen.widget_port270x165_land495x94_width
		// The scale factor is the requested width divided by the reference width. For example,
		// 300px over 600px gives 0.5, which halves every size derived below.
		val scale = portraitRes.getDimension(widthRes) / portraitRes.getDimension(landRes)

		val splashSize = portraitRes.getDimension(R.dimen.widget_splash_size)
		val recordBtnSize = portraitRes.getDimension(R.dimen.widget_record_btn_size)
		val mainBtnSize = portraitRes.getDimension(R.dimen.widget_main_btn_size)
		val sideBtnSize = portraitRes.getDimension(R.dimen.widget_side_btn_size)
		val titleSize = portraitRes.getDimension(R.dimen.widget_title_size)
		val timeSize = portraitRes.getDimension(R.dimen.widget_time_size)

		setViewSize(partiallyUpdate, R.id.widget_splash, splashSize * scale)
		setViewSize(partiallyUpdate, R.id.widget_btn_record, recordBtnSize * scale)
		for ((id, size) in listOf(
			R.id.widget_btn_main to mainBtnSize,
			R.id.widget_info_image to mainBtnSize,
			R.id.widget_btn_cancel to sideBtnSize,
			R.id.widget_btn_done to sideBtnSize,
			R.id.widget_btn_tag to sideBtnSize
		)) {
			setViewSize(partiallyUpdate, id, size * scale)
		}
		// Dividing pixels by density converts them to density-independent units before they are
		// passed as the text size.
		partiallyUpdate.setTextViewTextSize(
			R.id.widget_title,
			TypedValue.COMPLEX_UNIT_SP,
			titleSize * scale / density
		)
		partiallyUpdate.setTextViewTextSize(
			R.id.widget_info_title,
			TypedValue.COMPLEX_UNIT_SP,
			titleSize * scale / density,
		)
		// The time text is given in dp rather than sp, so it does not follow the user's font
		// scale.
		partiallyUpdate.setTextViewTextSize(
			R.id.widget_time,
			TypedValue.COMPLEX_UNIT_DIP,
			timeSize * scale / density,
		)
		// Only the entry's value is used, as a background drawable resource id; a null entry
		// leaves the background unchanged.
		bgResId?.let {
			partiallyUpdate.setInt(R.id.widget_container, "setBackgroundResource", it.value)
		}
	}

	/**
	 * Gives the view the same pixel size for width and height, so it stays square.
	 */
	private fun setViewSize(
		views: RemoteViews,
		@IdRes id: Int,
		size: Float,
	) {
		views.setViewLayoutWidth(id, size, TypedValue.COMPLEX_UNIT_PX)
		views.setViewLayoutHeight(id, size, TypedValue.COMPLEX_UNIT_PX)
	}
}
