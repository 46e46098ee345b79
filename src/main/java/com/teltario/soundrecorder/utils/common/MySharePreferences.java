/*
 * Wraps two preference files. A private file named soundkey is reached through a lazily created
 * singleton, and the app's settings file is reached through static helpers that look it up on each
 * call. The singleton keeps the first Context's SharedPreferences in a static field, so
 * getInstance must run before any instance method is used. The typed setters commit synchronously,
 * while remove and the static setters apply asynchronously.
 */
package com.teltario.soundrecorder.utils.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.teltario.soundrecorder.BuildConfig;
import com.teltario.soundrecorder.R;

public class MySharePreferences {

    /**
     * Static so that every caller shares the one SharedPreferences loaded by the first
     * construction.
     */
    private static SharedPreferences mSharedPreference;
    private static MySharePreferences mPreference;

    /**
     * Loads the file only if it is not already loaded; a later Context passed here is ignored.
     */
    protected MySharePreferences(Context context) {
        if(mSharedPreference == null) {
            mSharedPreference = context.getSharedPreferences(
                    "soundkey", Context.MODE_PRIVATE);
        }
    }

    /**
     * Creates the instance on the first call; every later call returns it and ignores its context
     * argument.
     */
    public static MySharePreferences getInstance(Context context) {
        if(mPreference == null) {
            mPreference = new MySharePreferences(context);
        }
        return mPreference;
    }

    /**
     * commit blocks until the write finishes and returns whether it succeeded, but that result is
     * dropped.
     */
    @SuppressLint("ApplySharedPref")
    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setValue(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setValue(String key, Boolean value) {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    public void remove(String key) {
        mSharedPreference.edit().remove(key).apply();
    }

    public String getStringValue(String key, String defval){
        return mSharedPreference.getString(key, defval);
    }

    public int getIntValue(String key, int defval){
        return mSharedPreference.getInt(key, defval);
    }

    public Boolean getBooleanValue(String key, Boolean defval){
        return mSharedPreference.getBoolean(key, defval);
    }

    /**
     * The file name follows the default-preferences pattern of package name plus _preferences, the
     * file the settings screen's preferences are stored in by default.
     */
    public static String getSettingsPref(Context context, String key, String defValue) {
        return context.getSharedPreferences("com.teltario.soundrecorder_preferences", Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    public static void setSettingsPref(Context context, String key, String value) {
        context.getSharedPreferences("com.teltario.soundrecorder_preferences", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    public static boolean getSettingsPref(Context context, String key, boolean defValue) {
        return context.getSharedPreferences("com.teltario.soundrecorder_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    public static void setSettingsPref(Context context, String key, boolean value) {
        context.getSharedPreferences("com.teltario.soundrecorder_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }

    public static boolean isKeepScreenOn(Context context) {
        // The key defaults to false when it has never been set.
        boolean keepScreenOn = MySharePreferences.getSettingsPref(context, "keep_screen_on", false);
        AsusLog.i("MySharePreferences", "isKeepScreenOn(): " + keepScreenOn);
        return keepScreenOn;
    }

    /**
     * Reads the soundkey file directly, which is the same file the singleton uses. The voice-call
     * flag picks both the key and the string resource used as the default.
     */
    public static String getDefaultFileName(Context context, boolean voiceCall) {
        String key = voiceCall ? "defaultVoiceCallFileNameKey"
                : "defaultFileNameKey";
        String defValue = context.getString(voiceCall ? R.string.savecallrecord : R.string.default_standard_recording_name);
        return context.getSharedPreferences("soundkey", Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setDefaultFilename(Context context, boolean voiceCall, String filename) {
        String key = voiceCall ? "defaultVoiceCallFileNameKey"
                : "defaultFileNameKey";
        context.getSharedPreferences("soundkey", Context.MODE_PRIVATE).edit().putString(key, filename).apply();
    }

    /**
     * Each value is written only when none is stored yet. After the first run, the stored model
     * and version stay those of that run, even after the app is updated.
     */
    public static void initBackupRestorePref(Context context) {
        String prefModelName = MySharePreferences.getInstance(context).getStringValue("BackupRestoreModelName", null);
        String prefAppVersion = MySharePreferences.getInstance(context).getStringValue("BackupRestoreAppVersion", null);
        String currentModelName = Build.MODEL;
        String currentAppVersion = BuildConfig.VERSION_NAME;
        AsusLog.d("MySharePreferences", "initBackupRestorePref: perf.modelName = " + prefModelName + ", Build.MODEL = " + currentModelName);
        AsusLog.d("MySharePreferences", "initBackupRestorePref: pref.appVersion = " + prefAppVersion + ", BuildConfig.VERSION_NAME = " + currentAppVersion);
        if (prefModelName == null) {
            AsusLog.d("MySharePreferences", "initBackupRestore: set perf.modelName = " + currentModelName);
            MySharePreferences.getInstance(context).setValue("BackupRestoreModelName", currentModelName);
        }
        if (prefAppVersion == null) {
            AsusLog.d("MySharePreferences", "initBackupRestore: set pref.appVersion = " + currentAppVersion);
            MySharePreferences.getInstance(context).setValue("BackupRestoreAppVersion", currentAppVersion);
        }
    }
}
