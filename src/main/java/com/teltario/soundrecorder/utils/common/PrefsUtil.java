/*
 * Static access to the "soundkey" preferences file, plus a reader for the app's default
 * preferences file. The static get and put methods use a field that only the private constructor
 * fills. So getInstance must be called with a context first, or they throw NullPointerException.
 * decrementFileIndex links the stored default file name to its counter in FileNameIndex.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.soundrecorder.R;

public final class PrefsUtil {
    private static SharedPreferences sharedPreferences = null;
    private static PrefsUtil instance = null;
    public static String defaultFileNameKey = "defaultFileNameKey";

    private String prefsName = "soundkey";

    private PrefsUtil(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        }
    }

    public static void putBoolean(String tag, Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(tag, value);
        // apply() updates memory at once and writes to disk in the background, without reporting
        // failure.
        editor.apply();
    }

    /**
     * Reads the default preferences file directly, whether or not getInstance has run.
     */
    public static String getPrefString(Context ctx, String key, String defaultValue) {
        SharedPreferences pref = ctx.getSharedPreferences("com.teltario.soundrecorder_preferences",
                Context.MODE_MULTI_PROCESS);
        return pref.getString(key, defaultValue);
    }
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }
    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Lowers the counter for the current default file name by one, never below 0: "3" becomes "2",
     * "0" stays. A missing entry changes nothing; a non-numeric index makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    public static void decrementFileIndex(Context context) {
        String currentQuality = PrefsUtil.getString(PrefsUtil.defaultFileNameKey, context.getString(R.string.default_filename));
        FileNameIndex fndXml = FileNameIndex.getInstance(context.getApplicationContext());
        String index = fndXml.getIndex(currentQuality);
        if (index != null) {
            int updateIndex = Integer.valueOf(index);
            if (updateIndex > 0) {
                updateIndex--;
                fndXml.updateIndex(currentQuality, String.valueOf(updateIndex));
            }
        }
    }

    public static PrefsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsUtil(context);
        }
        return instance;
    }
}
