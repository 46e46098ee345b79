package com.teltario.soundrecorder.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {
    /** Widgets, player and notifications colour the time from fixed indexes of HH:MM:SS. */
    @Test
    fun formatDurationIsZeroPaddedHoursMinutesSeconds() {
        assertEquals("00:00:00", Utils.formatDuration(999))
        assertEquals("01:02:05", Utils.formatDuration(3_725_400L))
    }
}
