/*
 * Fans widget updates out to two widget kinds, RecordWidgetRog and RecordWidgetClassic: every
 * companion call passes the application context from App.appContext and the same arguments to
 * both, Rog first. As a receiver it handles only the boot-completed broadcast, where it enables
 * the Rog widget component on devices SkuUtils reports as Rog and disables it elsewhere. The
 * Classic component is left untouched.
 */
package com.teltario.soundrecorder.widget

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.RemoteViews

import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils

class RecordWidget : BroadcastReceiver() {
    companion object {
        private const val TAG = "RecordWidget"

        private val context: Context
            get() = App.appContext

        /**
         * Rog ids come first, then Classic ids.
         */
        val allWidgetIds: IntArray get() {
            return RecordWidgetRog.getAllWidgetIds(context) + RecordWidgetClassic.getAllWidgetIds(context)
        }

        fun reset() {
            RecordWidgetRog.reset(context)
            RecordWidgetClassic.reset(context)
        }

        fun performTagAnimation() {
            RecordWidgetRog.performTagAnimation(context)
            RecordWidgetClassic.performTagAnimation(context)
        }

        fun enableWidget(enable: Boolean) {
            RecordWidgetRog.enableWidget(context, enable)
            RecordWidgetClassic.enableWidget(context, enable)
        }

        fun updateTime(progressMillisecond: Long, remoteViewModifier: ((RemoteViews) -> Unit)? = null) {
            RecordWidgetRog.updateTime(context, progressMillisecond, remoteViewModifier)
            RecordWidgetClassic.updateTime(context, progressMillisecond, remoteViewModifier)
        }

        fun updateState(recorderState: RecorderState, widgetMessage: WidgetMessage? = null) {
            RecordWidgetRog.updateState(context, recorderState, widgetMessage)
            RecordWidgetClassic.updateState(context, recorderState, widgetMessage)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                // Builds the component from this app's package and the Rog class's fully qualified
                // name.
                val component = ComponentName(context.packageName, RecordWidgetRog::class.qualifiedName!!.toString())
                val newState = if (SkuUtils.isRog(context)) {
                    // DEFAULT, not ENABLED, returns the component to the state its manifest
                    // declaration gives it.
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }

                setComponentEnabled(context, component, newState)
            }
        }
    }

    private fun setComponentEnabled(context: Context, component: ComponentName, newState: Int) {
        AsusLog.d(TAG, "setComponentEnabled(): component = $component, state = $newState")

        try {
            val adm = context.packageManager
            // Writes only on a change, so repeated boots on the same device type leave the setting
            // alone; DONT_KILL_APP keeps the running app alive.
            if (adm.getComponentEnabledSetting(component) != newState) {

                adm.setComponentEnabledSetting(
                    component,
                    newState,
                    PackageManager.DONT_KILL_APP
                )
            }

        } catch (e: IllegalArgumentException) {
            // Thrown when the package manager does not know the component; the failure is logged
            // and boot handling continues.
            AsusLog.e(TAG, "setComponentEnabled(): Failed.", e)
        }
    }
}
