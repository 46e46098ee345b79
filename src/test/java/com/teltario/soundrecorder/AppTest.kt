package com.teltario.soundrecorder

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appFromTheManifestSetsItsContextOnCreate() {
        // Robolectric creates the manifest's Application and runs its onCreate before the test.
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.appContext)
    }
}
