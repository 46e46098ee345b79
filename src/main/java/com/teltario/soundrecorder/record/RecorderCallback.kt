/*
 * Receives the recorder's lifecycle events, each with its RecordParams; finishing also delivers
 * the stop reason and the saved LocalData.
 */
package com.teltario.soundrecorder.record

import com.teltario.soundrecorder.provider.LocalData

interface RecorderCallback {
    fun onStart(params: RecordParams)
    fun onPause(params: RecordParams)
    fun onResume(params: RecordParams)
    fun onFinish(params: RecordParams, reason: StopReason, data: LocalData)
    fun onError(params: RecordParams, error: ErrorCode)
}
