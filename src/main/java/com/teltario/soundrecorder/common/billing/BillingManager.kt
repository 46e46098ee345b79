/*
 * Wraps a bound remote billing service behind suspend calls: each query registers a Binder
 * callback, sends the request, and suspends on a SuspendableNotifier until the callback converts
 * the service's integer state into a typed result. initialize binds the service and must succeed
 * before the queries, which otherwise return BillingServiceNotBound, and release unbinds it.
 * getInstance hands out a shared, token-counted BillingManagerSingleton that delegates every call
 * to a FakeUnusableBillingManager and drops the shared instance once every token is released.
 */
package com.teltario.soundrecorder.common.billing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.teltario.billing.IAsusBillingService
import com.teltario.billing.IAsusBillingServiceCallback
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.billing.Billing.DeductPointsResult
import com.teltario.soundrecorder.common.billing.Billing.InitializationResult
import com.teltario.soundrecorder.common.billing.Billing.RemainingPointsResult
import com.teltario.soundrecorder.common.billing.Billing.UsableResult
import com.teltario.soundrecorder.common.tools.SuspendableNotifier
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BillingManager private constructor(
    private val context: Context
) : Billing.Manager {

    /**
     * Set when the connection comes up and cleared on disconnect, binder death or release; every
     * query method reads it first to decide whether it can proceed.
     */
    private var service: IAsusBillingService? = null
    /**
     * Exists only while a bind is pending, so concurrent initialize calls share one bind and all
     * wait on the same signal.
     */
    internal var initSuspendableNotifier: SuspendableNotifier<InitializationResult>? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
            AsusLog.i(TAG, "onServiceConnected")
            service = IAsusBillingService.Stub.asInterface(iBinder)
            // Clears the service if the remote process dies, so later calls report
            // BillingServiceNotBound instead of calling a dead binder.
            iBinder?.linkToDeath({
                AsusLog.i(TAG, "onServiceDied")
                service = null
            }, 0)

            // signalAll is a suspend call and this callback is not, so a throwaway scope delivers
            // Success to every waiting initialize, drops the notifier so a later bind gets a fresh
            // one, and then cancels itself.
            CoroutineScope(Dispatchers.Default).launch {
                initSuspendableNotifier?.signalAll(InitializationResult.Success)
                initSuspendableNotifier = null
                cancel()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * The token is not used here; it matters only to BillingManagerSingleton's reference count.
     */
    override suspend fun initialize(token: String): InitializationResult {
        if (service != null) {
            return InitializationResult.Success
        }

        // Only the first caller of a pending bind creates the notifier and starts the bind; later
        // callers skip straight to waiting on it.
        if (initSuspendableNotifier == null) {
            initSuspendableNotifier = SuspendableNotifier()

            try {
                val bindIntent = Intent("com.teltario.billing.IAsusBillingService")
                    .setPackage("com.teltario.instanttranslationservice")

                // The bind is made as the user with id 0. If no handle is returned, the !! throws,
                // and the catch below turns that into an Error result.
                val userHandle = Utils.getUserHandleById(context, 0)!!
                val success = context.bindServiceAsUser(
                    /* service = */ bindIntent,
                    /* conn = */ connection,
                    /* flags = */ Context.BIND_AUTO_CREATE,
                    /* user = */ userHandle
                )

                if (!success) {
                    AsusLog.e(TAG, "bindService failed")
                    return InitializationResult.Error("bindService failed")
                }

            } catch (e: Exception) {
                AsusLog.e(TAG, "initialize error", e)
                return InitializationResult.Error(e.toString())
            }
        }
        // If the await returns null, which is what happens when the connection does not arrive
        // within the 1000 limit, the caller gets a bind timeout error.
        return initSuspendableNotifier?.await(1000) ?: InitializationResult.Error("bind service timeout")
    }

    /**
     * A RemoteException thrown by the binder call below propagates to the caller rather than
     * becoming a result.
     */
    @Throws(RemoteException::class)
    override suspend fun checkAsusBillingUsable(): UsableResult {
        val service = service ?: return UsableResult.Error.BillingServiceNotBound
        if (!Utils.checkHasNetwork(context)) {
            return UsableResult.Error.NoNetworkError
        }

        val notifier = SuspendableNotifier<UsableResult>()
        val callback = object : CallbackAdapter() {
            override fun onUsableResult(asusBillingUsableState: Int) {
                // Binder callbacks are plain functions, so runBlocking is needed to call the
                // suspending signalAll from them.
                runBlocking {
                    // For example, state 0 gives Usable, 1 gives Unusable, and 5 gives Unknown(5,
                    // "5").
                    notifier.signalAll(when (asusBillingUsableState) {
                        0 -> UsableResult.Usable
                        1 -> UsableResult.Unusable
                        else -> UsableResult.Error.Unknown(asusBillingUsableState, asusBillingUsableState.toString())
                    })
                }
            }
        }

        service.isAsusBillingUsable(callback)
        // Suspends until the callback above fires; the wait has no timeout here.
        return notifier.await()
    }
    override suspend fun getRemainingPoints(): RemainingPointsResult {
        val service = service ?: return RemainingPointsResult.Error.BillingServiceNotBound
        if (!Utils.checkHasNetwork(context)) {
            return RemainingPointsResult.Error.NoNetwork
        }

        // When this developer setting is on, the call returns a fixed 2000 points after a 300
        // delay without contacting the service.
        val skipPointCheck = App.appContext.getSetting(Settings.DevSkipBillingPointCheck).get()
        if (skipPointCheck) {
            AsusLog.w(TAG, "getRemainingPoints: skip billing point check")
            delay(300)
            return RemainingPointsResult.Success(2000)
        }

        val notifier = SuspendableNotifier<RemainingPointsResult>()
        val callback = object : CallbackAdapter() {
            override fun onRemainingPointsResult(remainingPointsState: Int, remainingPoints: Int) {
                runBlocking {
                    // For example, state 2 gives ServiceSuspended, while 7 gives Unknown(7, "7")
                    // and discards remainingPoints.
                    notifier.signalAll(when (remainingPointsState) {
                        0 -> RemainingPointsResult.Success(remainingPoints)
                        1 -> RemainingPointsResult.Error.NoBills
                        2 -> RemainingPointsResult.Error.ServiceSuspended
                        3 -> RemainingPointsResult.Error.PendingDeductList
                        else -> RemainingPointsResult.Error.Unknown(remainingPointsState, remainingPointsState.toString())
                    })
                }
            }
        }

        service.getRemainingPoints(context.packageName, callback)
        return notifier.await()
    }

    override suspend fun deductPoints(
        points: Int, useFunction: String, extra: String
    ): DeductPointsResult {
        val service = service ?: return DeductPointsResult.Error.BillingServiceNotBound
        if (!Utils.checkHasNetwork(context)) {
            return DeductPointsResult.Error.NoNetworkError
        }

        // The function name is translated to the service's numeric code; for example "LLM" becomes
        // 3. An unlisted name such as "XYZ" returns Unknown(-1, …) before any request is sent.
        val billingFunction =
            billingFunctionMap[useFunction] ?: return DeductPointsResult.Error.Unknown(-1, "unknown function")

        val notifier = SuspendableNotifier<DeductPointsResult>()
        val callback = object : CallbackAdapter() {
            override fun onDeductPointsResult(reducePointsState: Int, remainingPoints: Int) {
                runBlocking {
                    // State 2 has no case of its own, so it falls through to Unknown(2, "2");
                    // Success and Failure both carry the remaining balance.
                    notifier.signalAll(when (reducePointsState) {
                        0 -> DeductPointsResult.Success(remainingPoints)
                        1 -> DeductPointsResult.Failure(remainingPoints)
                        3 -> DeductPointsResult.Error.ServerError
                        else -> DeductPointsResult.Error.Unknown(reducePointsState, reducePointsState.toString())
                    })
                }
            }
        }

        service.deductPoints(points, context.packageName, billingFunction, extra, callback)
        val result = notifier.await()
        // The result is logged only when the developer verbose-billing setting is on.
        val verboseLog = context.getSetting(Settings.DevVerboseBillingLog).get()
        if (verboseLog) {
            AsusLog.d(TAG, "deductPoints: $result")
        }
        return result
    }

    /**
     * The token is ignored, and nothing is unbound unless a service is currently connected.
     */
    override fun release(token: String) {
        if (service != null) {
            Utils.tryUnbindService(context, connection)
            service = null
        }
    }

    /**
     * Routes each AIDL callback to an open no-op hook, so each query overrides only the one result
     * it waits for.
     */
    open class CallbackAdapter : IAsusBillingServiceCallback.Stub() {
        override fun onAsusBillingUsableCheckCallback(asusBillingUsableState: Int) {
            onUsableResult(asusBillingUsableState)
        }

        override fun onRemainingPointsCallback(remainingPointsState: Int, remainingPoints: Int) {
            onRemainingPointsResult(remainingPointsState, remainingPoints)
        }

        override fun onPointsDeductedCallback(reducePointsState: Int, remainingPoints: Int) {
            onDeductPointsResult(reducePointsState, remainingPoints)
        }

        open fun onUsableResult(asusBillingUsableState: Int) {
        }

        open fun onRemainingPointsResult(remainingPointsState: Int, remainingPoints: Int) {
        }

        open fun onDeductPointsResult(reducePointsState: Int, remainingPoints: Int) {
        }
    }

    companion object {
        private const val TAG = "BillingManager"

        /**
         * Holds the shared BillingManagerSingleton; it is reset to null once the last token is
         * released.
         */
        private var instance: Billing.Manager? = null
        /**
         * Maps feature names passed to deductPoints onto the integer codes the service expects.
         */
        private val billingFunctionMap = mapOf(
            "ASR" to 1,
            "NMT" to 2,
            "LLM" to 3,
            "IMG" to 4,
            "RTASR" to 5,
            "FTASR" to 6,
            "BTASR" to 7
        )

        /**
         * Double-checked creation: the lock is taken only while no instance exists, and the check
         * is repeated inside it.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: BillingManagerSingleton(context).also { instance = it }
        }

        private class BillingManagerSingleton(context: Context) : Billing.Manager {
            /**
             * Because this is a set, calling initialize twice with the same token counts it once,
             * and a single release removes it.
             */
            private val tokens = mutableSetOf<String>()
            private val billingManager = FakeUnusableBillingManager()

            override suspend fun initialize(token: String): InitializationResult {
                tokens.add(token)
                AsusLog.d("BillingManagerSingleton", "initialize: $token, total: ${tokens.size}")
                // The delegate is initialized on every call with an empty token, because this
                // class does its own token counting.
                return billingManager.initialize("")
            }

            override suspend fun checkAsusBillingUsable(): UsableResult {
                return billingManager.checkAsusBillingUsable()
            }

            override suspend fun getRemainingPoints(): RemainingPointsResult {
                return billingManager.getRemainingPoints()
            }

            override suspend fun deductPoints(
                points: Int, useFunction: String, extra: String
            ): DeductPointsResult {
                return billingManager.deductPoints(points, useFunction, extra)
            }

            override fun release(token: String) {
                tokens.remove(token)
                AsusLog.d("BillingManagerSingleton", "release: $token, left: ${tokens.size}")
                // When the last token is removed, the delegate is released and the shared instance
                // is cleared, so the next getInstance builds a new one.
                if (tokens.isEmpty()) {
                    AsusLog.d("BillingManagerSingleton", "release")
                    billingManager.release("")
                    instance = null
                }
            }
        }
    }
}
