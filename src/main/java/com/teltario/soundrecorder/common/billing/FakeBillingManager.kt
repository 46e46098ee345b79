/*
 * Billing manager stub where every call succeeds. Billing is reported usable, and point queries
 * and deductions both report 1,000,000 remaining whatever the arguments.
 */
package com.teltario.soundrecorder.common.billing

class FakeBillingManager: Billing.Manager {

    override suspend fun initialize(token: String): Billing.InitializationResult {
        return Billing.InitializationResult.Success
    }

    override suspend fun checkAsusBillingUsable(): Billing.UsableResult {
        return Billing.UsableResult.Usable
    }

    override suspend fun getRemainingPoints(): Billing.RemainingPointsResult {
        return Billing.RemainingPointsResult.Success(1_000_000)
    }

    override suspend fun deductPoints(
        points: Int,
        useFunction: String,
        extra: String,
    ): Billing.DeductPointsResult {
        // Points are ignored, so deducting 500 still reports 1,000,000 and the balance never
        // drops.
        return Billing.DeductPointsResult.Success(1_000_000)
    }

    override fun release(token: String) {
        // no-op
    }
}
