/*
 * Passes device-specific audio parameters to a recorder through a MediaRecorder method reached by
 * reflection. The static block looks that method up once and leaves it null when MediaRecorder
 * lacks it. The parameter table is matched against Build.DEVICE by prefix. A caller reads the uuid
 * and channel count from the matched row and hands them to setOzoAudioParameters.
 */
package com.teltario.soundrecorder.common.recorder;

import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.teltario.soundrecorder.common.utils.AsusLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OzoHelper {
    private static final String TAG = "OzoHelper";
    public static final int PARAM_INDEX_INPUT_CHANNEL_COUNT = 1;
    public static final int PARAM_INDEX_OZO_UUID = 2;
    private static final int PARAM_INDEX_DEVICE_NAME_PREFIX = 0;
    private static Method sSetOzoAudioParameters;

    static {
        try {
            sSetOzoAudioParameters = MediaRecorder.class.getMethod("setOzoAudioParameters", String.class, int.class);
        } catch (NoSuchMethodException | IllegalArgumentException e) {
            AsusLog.e(TAG, "Can not get method: setOzoAudioParameters");
        }
    }

    // device name prefix, input channel count, OZO uuid
    private static final String[][] OZO_AUDIO_PARAMETERS = {
            {"ASUS_I003", "4", "1B898928-AD49-48BB-943C-997CAE5CB6A0"},
            {"ASUS_I002", "3", "B764943D-F997-440D-98F3-311817A85980"},
            {"ASUS_I005", "4", "800C2ECE-FE0E-465D-8DF7-578B972A1066"},
            {"ASUS_I004", "3", "9E7587DC-AF01-41AB-B8C2-56341FC87B50"},
            {"ASUS_I006", "3", "75188C9D-202B-407D-9289-3B86F44CD040"},
    };

    /**
     * Only logs when the method was not found. A failure inside the call is logged, not thrown.
     */
    public static void setOzoAudioParameters(MediaRecorder r, String uuid, int value) {
        if (sSetOzoAudioParameters == null) {
            AsusLog.d(TAG, "setOzoAudioParameters is null");
            return;
        }
        try {
            sSetOzoAudioParameters.invoke(r, uuid, value);
            AsusLog.d(TAG, "setOzoAudioParameters uuid: " + uuid + ", channels: " + value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            AsusLog.e(TAG, "SetOzoAudioParameters failed", e);
        }
    }

    /**
     * Needs both the reflected method and a matching table row.
     */
    public static boolean isSupportOzo() {
        return sSetOzoAudioParameters != null && getOzoAudioParameters() != null;
    }

    /**
     * Returns the first row whose prefix starts Build.DEVICE, or null. The channel count is stored
     * as a string, so callers must parse it before passing it as the int value.
     */
    public static String[] getOzoAudioParameters() {
        for (String[] params : OZO_AUDIO_PARAMETERS) {
            if (Build.DEVICE.startsWith(params[PARAM_INDEX_DEVICE_NAME_PREFIX])) {
                return params;
            }
        }
        return null;
    }

    /**
     * True only when the device matches a row whose channel count is not "3". A device with no
     * matching row gives false.
     */
    public static boolean isSupportOzoInVoipCall() {
        for (String[] params : OZO_AUDIO_PARAMETERS) {
            if (Build.DEVICE.startsWith(params[PARAM_INDEX_DEVICE_NAME_PREFIX])
                    && !TextUtils.equals(params[PARAM_INDEX_INPUT_CHANNEL_COUNT], "3")) {
                return true;
            }
        }
        return false;
    }
}
