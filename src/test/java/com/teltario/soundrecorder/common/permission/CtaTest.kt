/*
 * Checks that each Cta entry keeps its own consent value: null before any answer, true after
 * setAllow, false after setDeny, and null again after reset.
 */
package com.teltario.soundrecorder.common.permission

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CtaTest {

    @Test
    fun eachConsentKeepsItsOwnAnswer() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(null, Cta.GENERAL_RECORDING.isAllow(app))
        Cta.GENERAL_RECORDING.setAllow(app)
        // Denying PHONE_RECORDING must leave GENERAL_RECORDING's true answer unchanged, as the
        // next assertions check.
        Cta.PHONE_RECORDING.setDeny(app)
        assertEquals(true, Cta.GENERAL_RECORDING.isAllow(app))
        assertEquals(false, Cta.PHONE_RECORDING.isAllow(app))
        Cta.GENERAL_RECORDING.reset(app)
        assertEquals(null, Cta.GENERAL_RECORDING.isAllow(app))
    }
}
