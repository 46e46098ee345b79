/*
 * Sets the stylus pointer icon on a View, either by integer id or by Drawable, by looking up a
 * method named setPreferedStylusIcon on View through reflection and invoking it. Both overloads
 * swallow every exception and return false when the method is absent or the call fails.
 */
package com.teltario.soundrecorder.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class CursorIconLibrary {
    public static final int STYLUS_ICON_ARROW_UP = 10002;
    public static final int STYLUS_ICON_FOCUS = 10001;
    public static final int STYLUS_ICON_ARROW_DOWN = 10003;
    
    
    /**
     * Hover shares the first value, and the range ends at the arrow-down id, so the ids defined
     * here run from 10000 to 10003.
     */
    public static final int STYLUS_ICON_FIRST = 10000;
    public static final int STYLUS_ICON_HOVER = STYLUS_ICON_FIRST;
    public static final int STYLUS_ICON_LAST = STYLUS_ICON_ARROW_DOWN;
    
    public static final boolean setStylusIcon(View view, int pointerIconId) {
        boolean returnvalue = false;
        try {
            Method onMethod = View.class.getMethod("setPreferedStylusIcon", new Class[]{int.class});
            if (onMethod != null) {
                // The int overload passes on the invoked method's own Boolean result; a null
                // result fails on unboxing inside the try and yields false.
                returnvalue = (Boolean) onMethod.invoke(view, new Object[]{pointerIconId});
            }
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }
        return returnvalue;
    }
    
    public static final boolean setStylusIcon(View view, Drawable pointerIcon) {
        boolean returnvalue = false;
        try {
            Method onMethod = View.class.getMethod("setPreferedStylusIcon", new Class[]{Drawable.class});
            if (onMethod != null) {
                onMethod.invoke(view, new Object[]{pointerIcon});
                // The Drawable overload reports true only because invoke did not throw, whatever
                // the invoked method returns.
                returnvalue = true;
            }
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }
        return returnvalue;
    }
}
