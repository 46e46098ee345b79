/*
 * Lists where recordings are stored and pairs each choice with the string saved in the
 * location_listpreference setting and a display string resource. getPreferenceType and parseString
 * map a stored string back to a constant. Any value other than the removable-SD string, including
 * a missing one, resolves to INTERNAL.
 */
package com.teltario.soundrecorder.file;

import android.content.Context;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.MySharePreferences;

public enum StorageType {

    INTERNAL("locvalue_inter_storage", R.string.inter_storage),
    REMOVABLE_MICRO_SD("locvalue_removeable_sdcard", R.string.removeable_sd_card)
    ;

    public final String value;
    public final int stringRes;

    StorageType(String value, int stringRes) {
        this.value = value;
        this.stringRes = stringRes;
    }

    public static StorageType getPreferenceType(Context context) {
        String default_value = INTERNAL.value;
        String value = MySharePreferences.getSettingsPref(context, "location_listpreference", default_value);

        // The comparison is exact, so a value that differs in case or spelling falls back to
        // INTERNAL.
        if (REMOVABLE_MICRO_SD.value.equals(value)) {
            return REMOVABLE_MICRO_SD;
        }
        return INTERNAL;
    }

    public static void setPreferenceType(Context context, StorageType behavior) {
        MySharePreferences.setSettingsPref(context, "location_listpreference", behavior.value);
    }

    public static StorageType parseString(String str) {
        if (REMOVABLE_MICRO_SD.value.equals(str)) {
            return REMOVABLE_MICRO_SD;
        }
        return INTERNAL;
    }
}
