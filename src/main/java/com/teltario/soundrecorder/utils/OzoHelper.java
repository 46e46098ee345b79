/*
 * Decides whether the device can record with OZO audio and passes parameters to a MediaRecorder
 * through reflection. A static initializer looks up a setOzoAudioParameters(String, int) method on
 * MediaRecorder once. Support requires that method to exist and Build.DEVICE to start with a
 * prefix from the table, whose rows each hold a prefix, a numeric string and a UUID string.
 */
package com.teltario.soundrecorder.utils;

import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.teltario.soundrecorder.utils.common.AsusLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OzoHelper {
    private static final String TAG = "OzoHelper";

    /**
     * Null when MediaRecorder has no such method. setOzoAudioParameters and isSupportOzo check it
     * first.
     */
    private static Method sSetOzoAudioParameters;

    private static final String[][] OZO_AUDIO_PARAMETERS = {
            {"ASUS_I003", "4", "1B898928-AD49-48BB-943C-997CAE5CB6A0"},
            {"ASUS_I002", "3", "B764943D-F997-440D-98F3-311817A85980"},
            {"ASUS_I005", "4", "800C2ECE-FE0E-465D-8DF7-578B972A1066"},
            {"ASUS_I004", "3", "9E7587DC-AF01-41AB-B8C2-56341FC87B50"},
            {"ASUS_I006", "3", "75188C9D-202B-407D-9289-3B86F44CD040"},
    };

    static {
        try {
            sSetOzoAudioParameters = MediaRecorder.class.getMethod("setOzoAudioParameters",
                    String.class, int.class);
        } catch (NoSuchMethodException | IllegalArgumentException e) {
            AsusLog.e(TAG, "Can not get method: setOzoAudioParameters");
        }
    }

    public static String[] getOzoAudioParameters() {
        for (final String[] params : OZO_AUDIO_PARAMETERS) {
            // Prefix match where the first matching row wins. Unlisted devices get null.
            if (Build.DEVICE.startsWith(params[0])) {
                return params;
            }
        }
        return null;
    }

    public static boolean isSupportOzo() {
        return sSetOzoAudioParameters != null && getOzoAudioParameters() != null;
    }

    public static void setOzoAudioParameters(MediaRecorder mediaRecorder, String uuid, int channels) {
        if (sSetOzoAudioParameters == null) {
            AsusLog.d(TAG, "setOzoAudioParameters is null");
            return;
        }

        try {
            // Failures, including exceptions thrown inside the platform method, are logged and
            // swallowed, so the caller sees no exception.
            sSetOzoAudioParameters.invoke(mediaRecorder, uuid, channels);
            AsusLog.d(TAG, "setOzoAudioParameters uuid: " + uuid + ", channels: " + channels);

        } catch (IllegalAccessException | InvocationTargetException e) {
            AsusLog.e(TAG, "SetOzoAudioParameters failed", e);
        }
    }

    public static boolean isSupportOzoInVoipCall() {
        for (final String[] params : OZO_AUDIO_PARAMETERS) {
            // True only for a listed device whose second field is not "3". With this table, that
            // means the I003 and I005 prefixes.
            if (Build.DEVICE.startsWith(params[0]) && !TextUtils.equals(params[1], "3")) {
                return true;
            }
        }
        return false;
    }
}
