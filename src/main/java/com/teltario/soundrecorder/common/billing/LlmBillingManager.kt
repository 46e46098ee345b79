/*
 * Gives callers a billing manager that reads the remaining points from a chatbot backend service,
 * which it reaches by binding across processes through an AIDL interface. One shared wrapper
 * counts caller tokens and sends every call to a single real manager, or to a fake one when the
 * cloud AI feature is missing. Callers should call initialize first. It binds the service and
 * suspends until onServiceConnected signals the shared notifier. getRemainingPoints works only
 * while the binder is set, and the last release unbinds the service and drops the shared wrapper.
 */
package com.teltario.soundrecorder.common.billing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.teltario.chatbotbackend.IChatbotAidlInterface
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.tools.SuspendableNotifier
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LlmBillingManager private constructor(
    private val context: Context
) : Billing.Manager {
    companion object {
        private const val TAG = "LlmBillingManager"

        private const val CHATBOT_PACKAGE = "com.teltario.chatbotbackend"
        private const val CHATBOT_ACTION = "$CHATBOT_PACKAGE.service"

        private var instance: Billing.Manager? = null

        /**
         * Double-checked creation: the first read skips the lock once a wrapper exists, and the
         * second read inside the lock keeps a racing caller from building a second wrapper.
         */
        fun getInstance(context: Context): Billing.Manager {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val obj = LlmBillingManagerSingleton(context)
                    instance = obj
                    obj
                }
            }
        }

        private class LlmBillingManagerSingleton(context: Context) : Billing.Manager {
            /**
             * Tokens are kept in a set, so a token added twice counts once, and a single release
             * of it removes it.
             */
            private val tokens = mutableSetOf<String>()
            private val billingManager = if (SkuUtils.hasCloudAiFeature) {
                LlmBillingManager(context)
            } else {
                FakeUnusableBillingManager()
            }

            /**
             * Each caller's initialize is sent on to the real manager, which returns Success at
             * once when it is already bound.
             */
            override suspend fun initialize(token: String): Billing.InitializationResult {
                tokens.add(token)
                AsusLog.d("LlmBillingManagerSingleton", "initialize: $token, total: ${tokens.size}")
                return billingManager.initialize("")
            }

            override suspend fun checkAsusBillingUsable(): Billing.UsableResult {
                return billingManager.checkAsusBillingUsable()
            }

            override suspend fun getRemainingPoints(): Billing.RemainingPointsResult {
                return billingManager.getRemainingPoints()
            }

            override suspend fun deductPoints(
                points: Int,
                useFunction: String,
                extra: String
            ): Billing.DeductPointsResult {
                return billingManager.deductPoints(points, useFunction, extra)
            }

            override fun release(token: String) {
                tokens.remove(token)
                AsusLog.d("LlmBillingManagerSingleton", "release: $token, left: ${tokens.size}")
                // When the last token leaves, the binding is released and instance is cleared, so
                // the next getInstance builds a new wrapper that binds again.
                if (tokens.isEmpty()) {
                    AsusLog.d("LlmBillingManagerSingleton", "release")
                    billingManager.release("")
                    instance = null
                }
            }
        }
    }

    private var service: IChatbotAidlInterface? = null
    private val connection = object : ServiceConnection {
        //在连接成功之后调用
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            AsusLog.i(TAG, "onServiceConnected")
            service = IChatbotAidlInterface.Stub.asInterface(iBinder)
            // A binder death clears service, so later calls report the service as not bound. A
            // null binder skips this link.
            iBinder?.linkToDeath({
                AsusLog.i(TAG, "onServiceDied")
                service = null
            }, 0)
            // The waiters are woken on a separate coroutine. Clearing the notifier lets a later
            // initialize start a new bind, and cancel ends this throwaway scope.
            CoroutineScope(Dispatchers.Default).launch {
                initSuspendableNotifier?.signalAll(Billing.InitializationResult.Success)
                initSuspendableNotifier = null
                cancel()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * Non-null while a bind is pending, so callers that overlap share one bind and await the same
     * signal.
     */
    internal var initSuspendableNotifier: SuspendableNotifier<Billing.InitializationResult>? = null
    override suspend fun initialize(token: String): Billing.InitializationResult {
        if (service != null) {
            return Billing.InitializationResult.Success
        }

        // Only the caller that finds no pending notifier starts the bind; the rest go straight to
        // waiting.
        if (initSuspendableNotifier == null) {
            initSuspendableNotifier = SuspendableNotifier()
            try {
                val intent = Intent().apply {
                    action = CHATBOT_ACTION
                    setPackage(CHATBOT_PACKAGE)
                }
                // BIND_AUTO_CREATE starts the service if it is not running. The handle for id 0 is
                // asserted non-null, so a null throws and is caught below as an error result.
                val success = context.bindServiceAsUser(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE,
                    Utils.getUserHandleById(context, 0)!!
                )
                if (!success) {
                    AsusLog.e(TAG, "bindService failed")
                    return Billing.InitializationResult.Error("bindService failed")
                }
            } catch (e: Exception) {
                AsusLog.e(TAG, "bindService failed, e: $e")
                return Billing.InitializationResult.Error(e.toString())
            }
        }

        // When await gives null, for example after the 1_000 wait, or when the notifier has
        // already been cleared, the result is a bind timeout error.
        return initSuspendableNotifier?.await(1_000) ?: Billing.InitializationResult.Error("bind service timeout")
    }

    override suspend fun checkAsusBillingUsable(): Billing.UsableResult {
        // The real manager has no support for this check, so a call here throws, including one
        // sent on by the singleton.
        throw NotImplementedError("checkAsusBillingUsable is not implemented")
    }

    override suspend fun getRemainingPoints(): Billing.RemainingPointsResult {
        // The binder is captured as a local, so a death callback that clears the field in the
        // middle of the call does not affect it. When nothing is bound, control falls through to
        // BillingServiceNotBound.
        service?.also { aidlInterface ->
            if (!Utils.checkHasNetwork(context)) {
                return Billing.RemainingPointsResult.Error.NoNetwork
            }

            // A developer setting skips the remote call: after 300 ms it returns 2_000 points.
            val remainingPointsBundle = if (getSetting(App.appContext, Settings.DevSkipBillingPointCheck).get()) {
                AsusLog.w(TAG, "getRemainingPoints: skip billing point check")
                delay(300)
                return Billing.RemainingPointsResult.Success(2_000)
            } else {
                val getRemainingPointsNotifier = SuspendableNotifier<IntArray>()
                // The remote call runs on the Default dispatcher, and this coroutine waits with no
                // timeout for its result.
                CoroutineScope(Dispatchers.Default).launch {
                    getRemainingPointsNotifier.signalAll(aidlInterface.remainingAsusPoints)
                    cancel()
                }

                getRemainingPointsNotifier.await()
            }

            // The reply must be exactly [code, points]. Any other length, such as three ints,
            // gives Unknown with code 10.
            if (remainingPointsBundle.size != 2) {
                AsusLog.e(TAG, "getRemainingPoints: invalid remainingPointsBundle size: ${remainingPointsBundle.size}")
                return Billing.RemainingPointsResult.Error.Unknown(10, "invalid remainingPointsBundle size: ${remainingPointsBundle.size}")
            }

            val remainingPointsBundleCode = remainingPointsBundle[0]
            val remainingPoints = remainingPointsBundle[1]
            // For example, [0, 150] gives Success(150), [2, 0] gives ServiceSuspended, and [7, 0]
            // gives Unknown(7, "7").
            return when(remainingPointsBundleCode) {
                0 -> Billing.RemainingPointsResult.Success(remainingPoints)
                1 -> Billing.RemainingPointsResult.Error.NoBills
                2 -> Billing.RemainingPointsResult.Error.ServiceSuspended
                3 -> Billing.RemainingPointsResult.Error.PendingDeductList
                else -> Billing.RemainingPointsResult.Error.Unknown(remainingPointsBundleCode, remainingPointsBundleCode.toString())
            }
        }
        return Billing.RemainingPointsResult.Error.BillingServiceNotBound
    }

    override suspend fun deductPoints(
        points: Int,
        useFunction: String,
        extra: String
    ): Billing.DeductPointsResult {
        throw NotImplementedError("deductPoints is not implemented")
    }

    /**
     * The token is ignored here. Unbinding happens only while a binder is set, and the reference
     * counting is done by the singleton wrapper.
     */
    override fun release(token: String) {
        if (service != null) {
            Utils.tryUnbindService(context, connection)
            service = null
        }
    }
}
