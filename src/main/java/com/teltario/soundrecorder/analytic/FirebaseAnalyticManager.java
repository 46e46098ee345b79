/*
 * Wraps Firebase Analytics behind a lazily created singleton. initAnalytics builds it once, unless
 * a CN device lacks data-collection consent. Events are assembled with the BundleEvent builder
 * from createEvent and routed through sendEventWithBundle to the instance. The constructor tags
 * the user with device and build properties before turning collection on. While the singleton does
 * not exist, sends are logged and dropped rather than queued, so initAnalytics must run first; the
 * Application does this in onCreate.
 */
package com.teltario.soundrecorder.analytic;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.teltario.soundrecorder.permission.Cta;
import com.teltario.soundrecorder.utils.Utils;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.AsusSystemProperties;
import com.teltario.soundrecorder.utils.common.SkuUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticManager {

    private static final String TAG = "FirebaseAnalyticManager";

    /**
     * Null until initAnalytics gets past the consent check; it stays null on CN devices without
     * consent.
     */
    private static FirebaseAnalyticManager sFirebaseAnalyticManager;

    private final FirebaseAnalytics mFirebaseAnalytics;

    //******************************************************************************************************************/
    // API
    //******************************************************************************************************************/

    public static void initAnalytics(Context context) {
        AsusLog.d(TAG, "initAnalytics()");

        // The consent check runs on every call, so a later call made after consent is granted can
        // still create the instance.
        if (SkuUtils.isCNDevice() && !isCnAnalyticsAllowed(context)) {
            AsusLog.i(TAG, "initAnalytics(): CN device disallow Firebase data collection.");
            return;
        }

        // Later calls keep the existing instance. The application context is passed so the
        // singleton does not hold the caller's context.
        if (sFirebaseAnalyticManager == null) {
            sFirebaseAnalyticManager = new FirebaseAnalyticManager(context.getApplicationContext());
        }
    }

    private static boolean isCnAnalyticsAllowed(Context context) {
        // Only a true result from the consent check allows analytics; any other result blocks it.
        return Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.isAllow(context) == Boolean.TRUE;
    }

    private static void sendEventWithBundle(String event, Bundle bundle) {
        if (sFirebaseAnalyticManager != null) {
            sFirebaseAnalyticManager.sendEventInternal(event, bundle);
        } else {
            AsusLog.d(TAG, "sendEvent(" + event + ") failed: FirebaseAnalyticManager not initialed");
        }
    }

    /**
     * The enum constant's name() becomes the Firebase event name unchanged.
     */
    public static BundleEvent createEvent(Fb.Event event) {
        return new BundleEvent(event.name());
    }

    //******************************************************************************************************************/
    // Classes
    //******************************************************************************************************************/

    public static class BundleEvent {

        private final String mEvent;
        private final Bundle mBundle;

        private BundleEvent(String event) {
            mBundle = new Bundle();
            mEvent = event;
        }

        /**
         * Each put returns this for chaining; putting the same label again overwrites the earlier
         * value in the Bundle.
         */
        public BundleEvent putString(Fb.Label label, String value) {
            mBundle.putString(label.key, value);
            return this;
        }

        public BundleEvent putDouble(Fb.Label label, double value) {
            mBundle.putDouble(label.key, value);
            return this;
        }

        public BundleEvent putLabel(String value) {
            mBundle.putString(Fb.Label.LABEL.key, value);
            return this;
        }

        public void send() {
            // An event with no parameters is sent with a null bundle rather than an empty one.
            sendEventWithBundle(mEvent, mBundle.isEmpty() ? null : mBundle);
        }

    }

    //******************************************************************************************************************/
    // Instance
    //******************************************************************************************************************/

    private FirebaseAnalyticManager(Context context) {
        // User properties are set only here, so they stay fixed for the life of the singleton.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        mFirebaseAnalytics.setUserProperty("build_model", Build.MODEL);
        mFirebaseAnalytics.setUserProperty("build_type", Build.TYPE);
        mFirebaseAnalytics.setUserProperty("build_device", Build.DEVICE);
        mFirebaseAnalytics.setUserProperty("build_product", Build.PRODUCT);
        mFirebaseAnalytics.setUserProperty("build_sku", AsusSystemProperties.get("ro.vendor.build.asus.sku"));
        // Version and branch are fixed strings, not read from the installed package.
        mFirebaseAnalytics.setUserProperty("app_version", "8.0.0.48_250303");
        mFirebaseAnalytics.setUserProperty("branch_name", "7.0");
        mFirebaseAnalytics.setUserProperty("rectified_model", getRectifiedModelName());

        boolean hasLogTool = false;
        try {
            // getApplicationInfo throws when the package is not installed; the empty catch leaves
            // hasLogTool false.
            hasLogTool = context.getPackageManager().getApplicationInfo("com.teltario.logtool", 0) != null;
        } catch (Exception ignore) {
        }
        AsusLog.d(TAG, "FirebaseAnalyticManager(): hasLogTool = " + hasLogTool);
        mFirebaseAnalytics.setUserProperty("has_log_tool", hasLogTool ? "yes" : "no");

        // Collection is enabled only after every user property above has been set.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    private void sendEventInternal(String event, Bundle bundle) {
        AsusLog.d(TAG, "Event: " + event + ", bundle: " + Utils.bundleStr(bundle));

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    private String getRectifiedModelName() {
        // Checks run in order and the first matching SKU wins; an unmatched device reports
        // "others".
        if (SkuUtils.isDaVinci()) {
            return "AI2202";
        } else if (SkuUtils.isDallas()) {
            return "AI2201";
        } else if (SkuUtils.isHouston()) {
            return "AI2203";
        } else if (SkuUtils.isToronto()) {
            return "AI2205";
        } else if (SkuUtils.isMemphis()) {
            return "AI2301";
        } else if (SkuUtils.isVanGogh()) {
            return "AI2302";
        } else if (SkuUtils.isMiami()) {
            return "AI2401_ROG";
        } else if (SkuUtils.isHavana()) {
            return "AI2401_ZF";
        }
        return "others";
    }

}
