/*
 * Checks RecordWidget against Robolectric's widget manager. A custom shadow applies partial
 * updates to the placed widget's real views, so the state and time updates can be read back from
 * them. The first test places a classic widget, feeds a Recording state and then a Paused state,
 * and checks the time text and which buttons are shown or enabled. The second test sends a boot
 * intent and expects the RecordWidgetRog component disabled.
 */
package com.teltario.soundrecorder.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.repository.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Registering the shadow here is what lets Shadow.extract return a HomeScreenWidgetHost for
 * AppWidgetManager.getInstance.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordWidgetTest.HomeScreenWidgetHost::class])
class RecordWidgetTest {

    /** The home screen's part: partial updates are applied to the placed widget's views. */
    @Implements(AppWidgetManager::class)
    class HomeScreenWidgetHost : ShadowAppWidgetManager() {
        @Implementation
        protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray?, views: RemoteViews) {
            // Each id's view gets the RemoteViews reapplied in place; a null id array changes
            // nothing.
            appWidgetIds?.forEach { id -> views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id)) }
        }
    }

    @Test
    fun placedWidgetShowsTheRecorderState() {
        val app = RuntimeEnvironment.getApplication()
        val host = Shadow.extract<HomeScreenWidgetHost>(AppWidgetManager.getInstance(app))
        // Placing the widget runs its provider, which must start a service with the action
        // asserted next.
        val widgetId = host.createWidget(RecordWidgetClassic::class.java, R.layout.widget)
        // A placed widget asks the recorder service for the current state.
        assertEquals("WIDGET_GENERAL_RECORD_INITIATED", shadowOf(app).nextStartedService.action)
        val view = host.getViewFor(widgetId)
        // The !! makes a missing view id fail the test at once.
        fun child(id: Int): View = view.findViewById<View>(id)!!

        RecordWidget.updateState(RecorderState.Recording(RecordParams(), Recording()))
        RecordWidget.updateTime(75_000L)
        // 75 000 ms is 1 min 15 s, shown as 00:01:15.
        assertEquals("00:01:15", (child(R.id.widget_time) as TextView).text.toString())
        assertEquals(View.VISIBLE, child(R.id.widget_time).visibility)
        assertEquals(View.GONE, child(R.id.widget_btn_record).visibility)
        assertEquals(View.VISIBLE, child(R.id.widget_btn_tag).visibility)
        assertFalse(child(R.id.widget_btn_done).isEnabled)

        // Only the state type differs from the Recording case: cancel is shown, tag is hidden and
        // done becomes enabled.
        RecordWidget.updateState(RecorderState.Paused(RecordParams(), Recording()))
        assertEquals(View.VISIBLE, child(R.id.widget_btn_cancel).visibility)
        assertEquals(View.GONE, child(R.id.widget_btn_tag).visibility)
        assertTrue(child(R.id.widget_btn_done).isEnabled)
    }

    @Test
    fun bootTurnsTheGamingWidgetOffOnOtherDevices() {
        val app = RuntimeEnvironment.getApplication()
        // onReceive is called directly with the boot intent, so the check does not rely on
        // broadcast delivery.
        RecordWidget().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, RecordWidgetRog::class.java)))
    }
}
