/*
 * Billing manager stub that initializes and reports billing usable but holds no points. The points
 * query fails with NoBills, and every deduction returns Failure with zero remaining.
 */
package com.teltario.soundrecorder.common.billing

class FakeUnusableBillingManager: Billing.Manager {

    override suspend fun initialize(token: String): Billing.InitializationResult {
        return Billing.InitializationResult.Success
    }

    override suspend fun checkAsusBillingUsable(): Billing.UsableResult {
        // Reporting Usable lets callers pass the usability check and fail only at the points
        // calls.
        return Billing.UsableResult.Usable
    }

    override suspend fun getRemainingPoints(): Billing.RemainingPointsResult {
        return Billing.RemainingPointsResult.Error.NoBills
    }

    override suspend fun deductPoints(
        points: Int,
        useFunction: String,
        extra: String,
    ): Billing.DeductPointsResult {
        // Returns Failure, not an Error subtype, so callers matching on Error will not catch it.
        return Billing.DeductPointsResult.Failure(0)
    }

    override fun release(token: String) {
        // no-op
    }
}
