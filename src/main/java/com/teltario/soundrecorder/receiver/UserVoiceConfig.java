/*
 * Config subclass whose overrides read UserVoiceApplication's static fields at call time, so a
 * later initUserVoice call changes what it reports.
 */
package com.teltario.soundrecorder.receiver;

import com.uservoice.uservoicesdk.b_2;

final class UserVoiceConfig extends b_2 {
    @Override
    public final int cH() {
        return UserVoiceApplication.forumId;
    }

    @Override
    public final int cI() {
        return UserVoiceApplication.topicId;
    }

    @Override
    public final int getPrimaryColor() {
        return UserVoiceApplication.primaryColor;
    }
}
