package com.teltario.soundrecorder

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.teltario.soundrecorder.common.GlobalSettingsRestore
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.recorder.OzoHelper
import com.teltario.soundrecorder.common.recorder.QctHelper
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.StorageType
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.MediaUtility
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.MyDatabase
import com.teltario.soundrecorder.voip.NotificationObserver

/**
 * The Application: holds the application context for the whole program and runs the start-up work
 * (the successor of SoundRecorderApp).
 */
class App : Application() {

    companion object {
        /**
         * Holds the application context; unset until onCreate or ensureContext assigns it.
         */
        @JvmStatic
        lateinit var appContext: Context
            private set

        /**
         * Fills the context only when it is still unset, so it never replaces one already set. The
         * lock is the class monitor, the same lock onCreate takes.
         */
        @JvmStatic
        fun ensureContext(context: Context) = synchronized(App::class.java) {
            if (!::appContext.isInitialized) {
                AsusLog.d("App", "ensureContext: appContext is not set, set it to $context")
                appContext = context
            } else {
                AsusLog.d("App", "ensureContext: appContext is set, do nothing")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate always overwrites whatever ensureContext stored.
        synchronized(App::class.java) {
            appContext = this
        }
        FirebaseAnalyticManager.initAnalytics(this)
        MyDatabase.initialize(this)
        NotificationObserver.initialize(this)
        recordQualitySettingsMigration()
        registerActivityLifecycleCallbacks(lifecycleLogger)
        // Runs on every launch. For a non-privileged app this resets a stored removable-card
        // choice back to internal.
        changeStorageTypeIfNotPrivilegedApp()
        GlobalSettingsRestore.resetGlobalSettingsIfClearStorage(this)
    }

    /**
     * Only the pre-lifecycle hooks log anything; the regular callbacks are empty.
     */
    private val lifecycleLogger = object : ActivityLifecycleCallbacks {
        private fun log(hook: String, activity: Activity) =
            AsusLog.v("LifecycleObserver", "$hook(): [${activity.javaClass.simpleName}]")

        override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) = log("onActivityPreCreated", activity)
        override fun onActivityPreStarted(activity: Activity) = log("onActivityPreStarted", activity)
        override fun onActivityPreResumed(activity: Activity) = log("onActivityPreResumed", activity)
        override fun onActivityPrePaused(activity: Activity) = log("onActivityPrePaused", activity)
        override fun onActivityPreStopped(activity: Activity) = log("onActivityPreStopped", activity)
        override fun onActivityPreDestroyed(activity: Activity) = log("onActivityPreDestroyed", activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Adjusts the stored quality to one the device supports: OZO devices move from normal AAC to
     * high AAC, and devices without high AAC support move from high AAC to normal AAC.
     */
    private fun recordQualitySettingsMigration() {
        val curQuality = Quality.preferenceQuality
        if (OzoHelper.isSupportOzo() && curQuality == Quality.NORMAL_AAC) {
            Quality.setPreferenceType(Quality.HIGH_AAC)
        } else if (!OzoHelper.isSupportOzo() && !QctHelper.isSupportQctEnhancement() &&
            !MediaUtility.isAACHighSupported && curQuality == Quality.HIGH_AAC
        ) {
            Quality.setPreferenceType(Quality.NORMAL_AAC)
        }
    }

    /**
     * Non-privileged applications must store recordings in internal storage.
     */
    private fun changeStorageTypeIfNotPrivilegedApp() {
        if (!Utils.isPrivileged(this, packageName)) {
            StorageType.setPreferenceType(this, StorageType.INTERNAL)
        }
    }
}
