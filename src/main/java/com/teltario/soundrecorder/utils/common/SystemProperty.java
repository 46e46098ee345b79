/*
 * Calls the get and getInt methods of android.os.SystemProperties through reflection. The class
 * and both methods are looked up once, in init, on first use. get returns null and getInt returns
 * def when a lookup or call fails.
 */
package com.teltario.soundrecorder.utils.common;

import java.lang.reflect.Method;

@SuppressWarnings("rawtypes")
public final class SystemProperty {
    private static Class systemPropertiesClass = null;
    private static Method getMethod = null;
    private static Method getIntMethod = null;

    public static String get(String key){
        init();
        String result = null;
        try {
            result = (String) getMethod.invoke(systemPropertiesClass, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getInt(String key, int def){
        init();
        int result = def;
        try {
            // On any failure the result is def.
            result = (Integer) getIntMethod.invoke(systemPropertiesClass, key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void init(){
        try {
            // The lookup repeats only while the class is unresolved. If the class loads but a
            // method lookup fails, that method stays null and every later call falls back.
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
                getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
