/*
 * Callbacks through which MediaProjectionHandle reports the prepare outcome and projection loss.
 */
package com.teltario.soundrecorder.voip.mediaproj

interface MediaProjectionListener {
    fun onPrepareFinish(prepareResult: PrepareResult)
    fun onProjectionLost()
}
