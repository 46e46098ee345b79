/*
 * Three page constants, whose ordinals follow declaration order.
 */
package com.teltario.soundrecorder;

public enum PagesEnum {
    recordingpage,recording_dirpage,message_recording_dirpage
}
