/*
 * Outcome of MediaProjectionHandle.prepare: a usable projection is available, or none could be
 * obtained.
 */
package com.teltario.soundrecorder.voip.mediaproj

enum class PrepareResult {
    Ready,
    Fail,
}
