/*
 * Sends app usage events and device and app user properties to Firebase Analytics through a
 * singleton that exists only after initAnalytics passes a secure-setting check and, on CN devices,
 * a consent check. Callers build an event with createEvent, chain putString, putDouble or putLabel
 * onto its Bundle, and call send, which goes through the companion to the instance's logEvent
 * call. If no instance exists, because initAnalytics was never called, refused, or was undone by
 * disableAnalytics, sends are only logged and dropped. The constructor sets build, version and
 * model properties once and then turns collection on.
 */
package com.teltario.soundrecorder.common.analytic

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.AsusSystemProperties
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.voip.settings.VoipApp
import com.teltario.soundrecorder.widget.RecordWidget
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The constructor is private, so instances are made only by initAnalytics, which passes the
 * application context.
 */
class FirebaseAnalyticManager private constructor(context: Context) {
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * User property names, each set once in init with a device or app value.
     */
    private object CustomDimension {
        const val BUILD_MODEL = "build_model"
        const val BUILD_TYPE = "build_type"
        const val BUILD_DEVICE = "build_device"
        const val BUILD_PRODUCT = "build_product"
        const val BUILD_SKU = "build_sku"
        const val APP_VERSION = "app_version"
        const val BRANCH_NAME = "branch_name"
        const val RECTIFIED_MODEL = "rectified_model"
        const val HAS_LOG_TOOL = "has_log_tool"
    }

    /**
     * Fluent builder: each put writes into one Bundle and returns the same builder, so calls chain
     * and a later put of the same label overwrites an earlier one.
     */
    class BundleEvent(private val event: String) {
        private val bundle = Bundle()

        fun putString(label: Fb.Label, value: String?): BundleEvent {
            bundle.putString(label.key, value)
            return this
        }

        fun putDouble(label: Fb.Label, value: Double): BundleEvent {
            bundle.putDouble(label.key, value)
            return this
        }

        fun putLabel(value: String?): BundleEvent {
            return this.putString(Fb.Label.LABEL, value)
        }

        fun send() {
            // An empty bundle is sent as null so the event has no parameters; routing through the
            // companion means the event is dropped when no instance exists.
            sendEventWithBundle(event, if (bundle.isEmpty) null else bundle)
        }
    }

    companion object {
        private const val TAG = "FirebaseAnalyticManager"
        /**
         * Null until initAnalytics succeeds, and set back to null by disableAnalytics.
         */
        private var instance: FirebaseAnalyticManager? = null

        //check user wheather agree to send analytics
        private fun isCnAnalyticsAllowed(context: Context): Boolean {
            // Only an explicit true result counts as consent.
            return Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.isAllow(context) == true
        }

        /**
         * The setting defaults to 1, so a missing value counts as allowed, and any exception also
         * returns true.
         */
        fun checkAsusAnalyticsUexperience(context: Context): Boolean {
            return try {
                android.provider.Settings.Secure.getInt(context.contentResolver, "asus_analytics_uexperience", 1) == 1
            } catch (e: Exception) {
                AsusLog.e(TAG, "checkAsusAnalyticsUexperience: $e")
                true
            }
        }

        private fun sendEventWithBundle(event: String, bundle: Bundle?) {
            if (instance != null) {
                instance!!.sendEventInternal(event, bundle)
            } else {
                AsusLog.d(TAG, "sendEvent($event) failed: FirebaseAnalyticManager not initiated.")
            }
        }

        /**
         * Both gates run before creation; if either refuses, the method returns without touching
         * an existing instance, so only disableAnalytics clears one. Once an instance exists,
         * further calls do nothing.
         */
        fun initAnalytics(context: Context) {
            AsusLog.d(TAG, "initAnalytics()")
            if (!checkAsusAnalyticsUexperience(context)) {
                AsusLog.i(TAG, "initAnalytics(): Disallow Firebase data collection by ASUS Uexperience.")
                return
            }
            if (SkuUtils.isCNDevice && !isCnAnalyticsAllowed(context)) {
                AsusLog.i(TAG, "initAnalytics(): CN device disallow Firebase data collection.")
                return
            }
            if (instance == null) {
                instance = FirebaseAnalyticManager(context.applicationContext)
            }
        }

        /**
         * Turns collection off and drops the instance, so sends are dropped until initAnalytics
         * builds a new instance, whose init turns collection back on.
         */
        fun disableAnalytics() {
            AsusLog.d(TAG, "disableAnalytics()")
            if (instance != null && instance != null) {
                val analytics = instance!!.analytics
                analytics.setAnalyticsCollectionEnabled(false)
            }
            instance = null
        }

        /**
         * The event's name string becomes the logged event name; nothing is logged until send is
         * called.
         */
        fun createEvent(event: Fb.Event): BundleEvent {
            return BundleEvent(event.name)
        }

        /**
         * Sends one event per setting, each with a single label, and all are dropped if no
         * instance exists. Boolean settings map to yes or no, except LIST_EXPAND_PANEL, which is
         * inverted: a CollapseWidget value of false gives yes.
         */
        fun uploadAnalytics(context: Context) {
            /* HAS WIDGET */
            createEvent(Fb.Event.HAS_WIDGET)
                .putLabel(if (RecordWidget.allWidgetIds.isEmpty()) "no" else "yes")
                .send()
            /* SETTINGS */
            // Max Recording Time
            createEvent(Fb.Event.SETTINGS_MAXRECORDTIME)
                .putLabel(getSetting(context, Settings.MaxRecordingTime).get())
                .send()
            // Keep Screen On
            createEvent(Fb.Event.SETTINGS_KEEPSCREENON)
                .putLabel(if (getSetting(context, Settings.KeepScreenOn).get()) "yes" else "no")
                .send()
            // Recording Quality
            createEvent(Fb.Event.SETTINGS_QUALITY)
                .putLabel(Quality.preferenceQuality.qualityValue)
                .send()
            // Legacy Call Record (VOIP)
            createEvent(Fb.Event.SETTINGS_VOIP_ENABLED)
                .putLabel(if (getSetting(context, Settings.LegacyCallRecordActivated).get()) "yes" else "no")
                .send()
            // App events go out only while legacy call recording is on; then each activated app
            // gets its own SETTINGS_VOIP_APP event labeled with its name, and an empty collection
            // sends none.
            if (getSetting(context, Settings.LegacyCallRecordActivated).get()) {
                getSetting(context, Settings.VoipActivatedApps).get().forEach { app: VoipApp ->
                    createEvent(Fb.Event.SETTINGS_VOIP_APP)
                        .putLabel(app.name)
                        .send()
                }
            }
            // Legacy Call Record Notification (VOIP)
            createEvent(Fb.Event.SETTINGS_VOIP_NOTIFICATION)
                .putLabel(if (getSetting(context, Settings.callRecordNotification).get()) "yes" else "no")
                .send()
            // Auto-Record For New Call (VOIP)
            createEvent(Fb.Event.SETTINGS_VOIP_AUTO_RECORD)
                .putLabel(if (getSetting(context, Settings.callRecordAutoStart).get()) "yes" else "no")
                .send()
            // Realtime Transcribing
            createEvent(Fb.Event.SETTINGS_REALTIME_TRANSCRIBE)
                .putLabel(if (getSetting(context, Settings.RealtimeTranscribing).get()) "yes" else "no")
                .send()
            // Streamlined Widget
            createEvent(Fb.Event.LIST_EXPAND_PANEL)
                .putLabel(if (getSetting(context, Settings.CollapseWidget).get()) "no" else "yes")
                .send()
            /* CUSTOMIZED TAB */
            createEvent(Fb.Event.RECORDER_TAB)
                .putLabel(getSetting(context, Settings.RecorderTab).get().toInt().toString())
                .send()
            // Tab settings pass through toInt before toString, so the label is an integer written
            // as decimal digits.
            createEvent(Fb.Event.PLAYER_TAB)
                .putLabel(getSetting(context, Settings.PlayerTab).get().toInt().toString())
                .send()
        }

        /**
         * Buckets a duration in milliseconds; each bound is exclusive, so 29999 gives <30s, 30000
         * and 45000 give <1m, and 3600000 or more gives >1h. Negative values fall in <30s.
         */
        fun durationString(duration: Long): String {
            return when {
                duration < 30000 -> "<30s"
                duration < 60000 -> "<1m"
                duration < 300000 -> "<5m"
                duration < 600000 -> "<10m"
                duration < 1800000 -> "<30m"
                duration < 3600000 -> "<1h"
                else -> ">1h"
            }
        }
    }

    /**
     * All user properties are set before collection is enabled at the end.
     */
    init {
        // Device information
        analytics.setUserProperty(CustomDimension.BUILD_MODEL, Build.MODEL)
        analytics.setUserProperty(CustomDimension.BUILD_TYPE, Build.TYPE)
        analytics.setUserProperty(CustomDimension.BUILD_DEVICE, Build.DEVICE)
        analytics.setUserProperty(CustomDimension.BUILD_PRODUCT, Build.PRODUCT)
        analytics.setUserProperty(CustomDimension.BUILD_SKU, AsusSystemProperties.get("ro.vendor.build.asus.sku"))

        // App information
        analytics.setUserProperty(CustomDimension.APP_VERSION, "9.20.0.60_250519")
        analytics.setUserProperty(
            CustomDimension.BRANCH_NAME,
            "9.20.0.60_250519".split(".").take(2).joinToString(".")
        )
        analytics.setUserProperty(CustomDimension.RECTIFIED_MODEL, getRectifiedModelName())
        // getApplicationInfo throws when the package is not installed, so the catch gives false,
        // and any other failure also counts as absent.
        val hasLogTool: Boolean = try {
            if (context.packageManager.getApplicationInfo("com.teltario.logtool", 0) != null) {
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
        AsusLog.d(TAG, "FirebaseAnalyticManager(): hasLogTool = $hasLogTool")
        analytics.setUserProperty(CustomDimension.HAS_LOG_TOOL, if (hasLogTool) "yes" else "no")
        // Enabling here means a new instance created after disableAnalytics collects again.
        analytics.setAnalyticsCollectionEnabled(true)
    }

    /**
     * The first true flag in this order decides the name, so the order matters if more than one is
     * true; with none true the result is others.
     */
    private fun getRectifiedModelName(): String {
        return when {
            SkuUtils.isDaVinci -> "AI2202"
            SkuUtils.isDallas -> "AI2201"
            SkuUtils.isHouston -> "AI2203"
            SkuUtils.isToronto -> "AI2205"
            SkuUtils.isMemphis -> "AI2301"
            SkuUtils.isVanGogh -> "AI2302"
            SkuUtils.isMiami -> "AI2401_ROG"
            SkuUtils.isHavana -> "AI2401_ZF"
            SkuUtils.isChicago -> "AI2501_ROG"
            SkuUtils.isHawaii -> "AI2501_ZF"
            SkuUtils.isChicagoN1 -> "AI2401_ROG_N1"
            else -> "others"
        }
    }

    /**
     * Logs the event with its bundle contents, then passes both to Firebase.
     */
    private fun sendEventInternal(event: String, bundle: Bundle?) {
        AsusLog.d(TAG, "Events: $event, bundle: ${bundle?.let { Utils.contentString(it) }}")
        analytics.logEvent(event, bundle)
    }
}
