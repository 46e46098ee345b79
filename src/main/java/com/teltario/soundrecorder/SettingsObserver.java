/*
 * Content observer whose change handler does nothing; the constructor calls it once, and changes
 * seen on the given handler have no effect.
 */
package com.teltario.soundrecorder;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public SettingsObserver(Handler handler, Context context) {
        super((handler));
        onChange(true);
    }

    @Override
    public final void onChange(boolean selfChange) {
    }
}
