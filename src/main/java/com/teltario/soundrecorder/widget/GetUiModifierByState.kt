/*
 * Maps a recorder state onto widget visibility and appearance: idle or preparing shows only the
 * title, splash and record button, while any other state shows the recording controls. Every id in
 * RecordWidgetClassic.ctlViewIds is set explicitly to visible or gone, so views shown for an
 * earlier state are hidden again.
 */
package com.teltario.soundrecorder.widget

import android.view.View
import android.widget.RemoteViews
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.recorder.RecorderState

internal class GetUiModifierByState(
    private val state: RecorderState,
) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        when (state) {
            RecorderState.Idle,
            is RecorderState.Preparing,
            -> {
                val idleWidgetIds = setOf(R.id.widget_title, R.id.widget_splash, R.id.widget_btn_record)
                RecordWidgetClassic.ctlViewIds.forEach { id ->
                    views.setViewVisibility(id, if (idleWidgetIds.contains(id)) View.VISIBLE else View.GONE)
                }
            }
            else -> {
                // Set visibility of every control view, hiding those not listed
                val isPaused = state is RecorderState.Paused
                val visibleIds = mutableSetOf(R.id.widget_time, R.id.widget_btn_main, R.id.widget_btn_done)
                // Paused swaps the tag button for the cancel button; every other non-idle,
                // non-preparing state keeps the tag button.
                visibleIds.add(if (isPaused) R.id.widget_btn_cancel else R.id.widget_btn_tag)

                RecordWidgetClassic.ctlViewIds.forEach { id ->
                    views.setViewVisibility(
                        id,
                        if (visibleIds.contains(id)) View.VISIBLE else View.GONE
                    )
                }
                // Done is usable only while paused, and the time dims to 0.3 while paused, the
                // reverse of the done button's alpha.
                views.setBoolean(R.id.widget_btn_done, "setEnabled", isPaused)
                views.setFloat(R.id.widget_btn_done, "setAlpha", if (isPaused) 1f else 0.3f)
                views.setFloat(R.id.widget_time, "setAlpha", if (isPaused) 0.3f else 1f)

                // The main button shows the resume image while paused and the pause image
                // otherwise.
                val playButtonImage = if (isPaused) R.drawable.widget_btn_resume else R.drawable.widget_btn_pause
                views.setImageViewResource(R.id.widget_btn_main, playButtonImage)
            }
        }
    }
}
