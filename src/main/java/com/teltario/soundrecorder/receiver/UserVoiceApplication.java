/*
 * Holds static settings for the imported SDK and builds its config. onCreate adds nothing to the
 * base Application. initUserVoice must run before the config reports useful values: it replaces
 * the defaults with resource values, picks one of two colour resources by API level (20 and below,
 * or above), then passes a new UserVoiceConfig and the context to e_2.a.
 */
package com.teltario.soundrecorder.receiver;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.uservoice.uservoicesdk.b_2;
import com.uservoice.uservoicesdk.e_2;

public final class UserVoiceApplication extends Application {
    private static b_2 config = null;
    static int forumId = 66739;
    static int topicId = 270986;
    static int primaryColor = Color.argb(0xFF, 0xFF, 0xAE, 0xC9);

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    public static void initUserVoice(Context context) {
        forumId = context.getResources().getInteger(2131165194);
        topicId = context.getResources().getInteger(2131165193);
        if (Build.VERSION.SDK_INT <= 20) {
            primaryColor = context.getResources().getColor(2131296311);
        } else {
            primaryColor = context.getResources().getColor(2131296323);
        }
        e_2.a(config = new UserVoiceConfig(), context);
    }
}
