/*
 * Application class that holds the UserVoice configuration. initUserVoice must be called with a
 * Context before UserVoice is used; it replaces the static topic id, forum id and primary color
 * with resource values, then passes UserVoice an anonymous ConfigInterface that reads those static
 * fields.
 */
package com.teltario.soundrecorder.receiver;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import com.teltario.soundrecorder.R;
import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

public class SoundRecorderApplication extends Application {
    final String TAG = "DeskClockApplication";
    /**
     * Static defaults that stay in effect only until initUserVoice overwrites them from resources.
     */
    static int topicId = 66739;
    static int forumId = 270986;
    static int blueActionbar = Color.argb(255, 255, 174, 201);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static ConfigInterface config = null;

    public static void initUserVoice(Context cx)
    {
        topicId = cx.getResources().getInteger(
                R.integer.uservoice_topic_id);
        forumId = cx.getResources().getInteger(
                R.integer.uservoice_forum_id);
        blueActionbar = cx.getResources().getColor(R.color.asus_white);
        // The getters read the static fields each time they are called, so a later initUserVoice
        // call also changes what an existing config returns.
        config = new ConfigInterface() {
            @Override
            public int getTopicID() {
                return topicId;
            }

            @Override
            public int getForumID() {
                return forumId;
            }

            @Override
            public int getPrimaryColor() {
                return blueActionbar;
            }

        };
        UserVoice.init(config, cx);
    }

}
