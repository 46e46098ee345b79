/*
 * Application entry point that, on process start, stores itself as a process-wide Context and then
 * runs one-time setup: analytics, backup preferences, the local database, the notification
 * observer, a quality-preference migration, activity lifecycle logging, a storage-location
 * override and a settings reset. The static context is written under the SoundRecorderApp.class
 * lock in both onCreate and ensureContext, so ensureContext can seed it for code that runs before
 * onCreate. Several later steps read and write shared preferences, so their order decides which
 * stored values each step sees.
 */
package com.teltario.soundrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.teltario.soundrecorder.analytic.FirebaseAnalyticManager;
import com.teltario.soundrecorder.file.StorageType;
import com.teltario.soundrecorder.provider.LocalDb;
import com.teltario.soundrecorder.record.MediaUtility;
import com.teltario.soundrecorder.record.Quality;
import com.teltario.soundrecorder.settings.GlobalSettingsRestore;
import com.teltario.soundrecorder.utils.OzoHelper;
import com.teltario.soundrecorder.utils.QctHelper;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.voip.NotificationObserver;

public class SoundRecorderApp extends Application {

    /**
     * Holds the Application instance once onCreate has run; it is null before that unless
     * ensureContext seeded it.
     */
    private static Context localAppContext = null;

    public static Context getAppContext() {
        return localAppContext;
    }

    /**
     * Fills the static context only while it is empty; after that every call just logs. onCreate
     * overwrites any value seeded here with the Application itself.
     */
    public static synchronized void ensureContext(Context context) {
        if (localAppContext == null) {
            AsusLog.d("App", "ensureContext: localAppContext is null, set it to " + context);
            localAppContext = context;
        } else {
            AsusLog.d("App", "ensureContext: localAppContext is not null, do nothing");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SoundRecorderApp.class) {
            // Set before every initializer below, so getAppContext() returns non-null to any code
            // they reach.
            localAppContext = this;
        }
        FirebaseAnalyticManager.initAnalytics(this);
        MySharePreferences.initBackupRestorePref(this);
        LocalDb.initialize(this);
        NotificationObserver.INSTANCE.initialize(this);
        recordQualitySettingsMigration(this);
        // Registered once per process. The adapter only logs the Pre* callbacks, which the
        // platform delivers from Android 10 on, and ignores all the others.
        registerActivityLifecycleCallbacks(mPlayerCallbackAdapterInitializer);
        // Runs on every launch, so a non-privileged install is reset to INTERNAL on each start
        // even if another location was stored.
        changeStorageTypeIfNotPrivilegedApp();
        GlobalSettingsRestore.Companion.resetGlobalSettingsIfClearStorage(this);
    }

    private final ActivityLifecycleCallbacks mPlayerCallbackAdapterInitializer = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            AsusLog.v("LifecycleObserver", "onActivityPreCreated(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPreStarted(Activity activity) {
            AsusLog.v("LifecycleObserver", "onActivityPreStarted(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPreResumed(Activity activity) {
            AsusLog.v("LifecycleObserver", "onActivityPreResumed(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
            AsusLog.v("LifecycleObserver", "onActivityPrePaused(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
            AsusLog.v("LifecycleObserver", "onActivityPreStopped(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
            AsusLog.v("LifecycleObserver", "onActivityPreDestroyed(): [" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /** Record quality preference migration process.
     *  Adjusts the stored quality preference to one the device supports:
     *  OZO devices move from normal AAC to high AAC, and devices without high AAC support
     *  move from high AAC to normal AAC.
     *  */
    private void recordQualitySettingsMigration(Context context) {
        // Reads through the passed context but writes through SoundRecorderApp.this; onCreate
        // passes this, so both use the same preferences.
        Quality curQuality = Quality.getPreferenceQuality(context);
        if(OzoHelper.isSupportOzo() && curQuality == Quality.NORMAL_AAC) {
            Quality.setPreferenceType(SoundRecorderApp.this, Quality.HIGH_AAC);
        } else if(!OzoHelper.isSupportOzo() && !QctHelper.isSupportQctEnhancement() && !MediaUtility.isAACHighSupported() && curQuality == Quality.HIGH_AAC) {
            Quality.setPreferenceType(SoundRecorderApp.this, Quality.NORMAL_AAC);
        }
    }

    /**
     * Non-privileged applications must store recordings in internal storage.
     */
    private void changeStorageTypeIfNotPrivilegedApp() {
        //Check if the application is a privileged application.
        if (!Utils.isPrivileged(this, this.getPackageName())) {
            //is non-privileged, set storage location to internal storage.
            StorageType.setPreferenceType(SoundRecorderApp.this, StorageType.INTERNAL);
        }
    }
}
