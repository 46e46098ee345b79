/*
 * Shows only the widget controls that fit the recorder state and hides every other id in
 * RecordWidgetRog.ctlViewIds. Idle or preparing shows the title, splash and record button. Any
 * other state shows the time and the main and done buttons, plus cancel when paused or tag when
 * not paused.
 */
package com.teltario.soundrecorder.widget

import android.view.View
import android.widget.RemoteViews
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.recorder.RecorderState

class UiModifierByState(
    private val state: RecorderState,
) : (RemoteViews) -> Unit {
	override fun invoke(views: RemoteViews) {
		val isPaused: Boolean
		val visibilities: Set<Int>

		if (state == RecorderState.Idle || state is RecorderState.Preparing) {
			visibilities = setOf(
				R.id.widget_title,
				R.id.widget_splash,
				R.id.widget_btn_record,
			)
			RecordWidgetRog.ctlViewIds.forEach { id ->
				views.setViewVisibility(id, if (id in visibilities) View.VISIBLE else View.GONE)
			}
		} else {
			isPaused = state is RecorderState.Paused

			visibilities = mutableSetOf(
				R.id.widget_time,
				R.id.widget_btn_main,
				R.id.widget_btn_done,
			).apply {
				add(if (isPaused) R.id.widget_btn_cancel else R.id.widget_btn_tag)
			}
			RecordWidgetRog.ctlViewIds.forEach { id ->
				views.setViewVisibility(id, if (id in visibilities) View.VISIBLE else View.GONE)
			}
			// In these states the done button is enabled only while paused. The time view dims
			// while paused, and the main button switches between the resume and pause icons.
			views.setBoolean(R.id.widget_btn_done, "setEnabled", isPaused)
			views.setFloat(R.id.widget_btn_done, "setAlpha", if (isPaused) 1f else 0.3f)
			views.setFloat(R.id.widget_time, "setAlpha", if (isPaused) 0.3f else 1f)
			views.setImageViewResource(
				R.id.widget_btn_main,
				if (isPaused) R.drawable.widget_btn_resume else R.drawable.widget_btn_pause,
			)
		}
	}
}
