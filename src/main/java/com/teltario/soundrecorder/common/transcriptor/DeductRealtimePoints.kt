/*
 * Charges the given points through the service's billing manager, tagged "RTASR".
 */
package com.teltario.soundrecorder.common.transcriptor

suspend fun deductRealtimePoints(service: TranscriptorService, points: Int) {
    service.billingManager.deductPoints(points, "RTASR")
}
