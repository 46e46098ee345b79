/*
 * A static initializer runs once at class load and fills the public attrIds array with fourteen
 * attribute ids. The other arrays created alongside it stay local to the initializer and cannot be
 * reached from outside the class.
 */
package com.teltario.soundrecorder;

/**
 * Attribute id arrays read together from a styled attribute set.
 */
public final class AttrIds {

    public static final int[] attrIds;

    static {
        int[] crossDeviceIds = {2130771968, 2130771969, 2130771970};
        int[] iconTextIds = {2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982,
                2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990,
                2130771991, 2130771992, 2130771993, 2130771994, 2130771995};
        (new int[1])[0] = 2130771971;
        attrIds = new int[] {2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002,
                2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009};
        (new int[1])[0] = 2130772010;
        int[] spinnerIds = {2130771974, 2130771975};
    }

}
