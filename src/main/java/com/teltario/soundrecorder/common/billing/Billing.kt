/*
 * Defines the billing manager contract and the results it returns. Each suspend call returns a
 * sealed result, so callers can handle success and every error case with an exhaustive when. A
 * caller initializes with a token, can check whether billing is usable, and can read or deduct
 * points. It later releases with a token. The interface itself enforces no call order.
 */
package com.teltario.soundrecorder.common.billing

import android.os.RemoteException

interface Billing {
    interface Manager {
        suspend fun initialize(token: String): InitializationResult

        @Throws(RemoteException::class)
        suspend fun checkAsusBillingUsable(): UsableResult

        suspend fun getRemainingPoints(): RemainingPointsResult

        /**
         * Overrides cannot redeclare defaults, so calls through this interface that omit extra
         * pass the empty string.
         */
        suspend fun deductPoints(points: Int, useFunction: String, extra: String = ""): DeductPointsResult

        fun release(token: String)
    }

    sealed class InitializationResult {
        data object Success : InitializationResult()

        data class Error(val message: String): InitializationResult()
    }

    sealed class UsableResult {
        data object Usable: UsableResult()
        data object Unusable: UsableResult()

        /**
         * Errors are nested under Error so callers can match every failure with one is Error
         * branch.
         */
        sealed class Error: UsableResult() {
            data object NoNetworkError: Error()

            data object BillingServiceNotBound: Error()

            data class Unknown(
                val code: Int,
                val message: String
            ): Error()
        }
    }

    sealed class RemainingPointsResult {
        data class Success(val remainingPoints: Int) : RemainingPointsResult()

        sealed class Error: RemainingPointsResult() {
            data object NoNetwork: Error()

            data object BillingServiceNotBound: Error()

            data object NoBills: Error()

            data object PendingDeductList: Error()

            data object ServiceSuspended: Error()

            data class Unknown(
                val code: Int,
                val message: String
            ): Error()
        }
    }

    sealed class DeductPointsResult {
        data class Success(val remainingPoints: Int) : DeductPointsResult()

        /**
         * Failure is not an Error subtype, so an is Error branch does not catch it; it still
         * carries a remaining balance.
         */
        data class Failure(val remainingPoints: Int) : DeductPointsResult()

        sealed class Error: DeductPointsResult() {
            data object NoNetworkError: Error()

            data object BillingServiceNotBound: Error()

            data object ServerError: Error()

            data class Unknown(
                val code: Int,
                val message: String
            ) : Error()
        }
    }
}
