package com.teltario.soundrecorder.common.translator

import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.host.install
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The cloud translator that the translator and summarizer services share, each caller under its
 * own tag, with the chatbot backend (the app with the model) played by the host.
 */
@RunWith(RobolectricTestRunner::class)
class SharedTranslatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = ChatbotBackendStandIn()

    @Test
    fun aCallerWaitsForTheModelAnotherIsLoadingAndAFailedLoadIsTriedAgain() {
        backend.install(app)
        val device = HostDevice(app)
        val shared = TranslatorSingletonWrapper.chatBotInstance
        // Unbound (the app's services bind it at start): the first load fails.
        shared.unbindService()
        assertFalse(runBlocking { shared.initializeModel("first") })
        shared.bindService()
        device.pump()

        backend.holdModels = true
        val scope = CoroutineScope(Dispatchers.Default)
        val second = scope.async { shared.initializeModel("second") }
        device.waitFor(300)
        val third = scope.async { shared.initializeModel("third") }
        device.waitFor(300)
        assertFalse("a caller got the model while it was loading", second.isCompleted || third.isCompleted)
        backend.holdModels = false
        repeat(100) { if (!(second.isCompleted && third.isCompleted)) device.waitFor(50) }
        assertTrue(runBlocking { second.await() && third.await() })
        scope.cancel()
    }
}
