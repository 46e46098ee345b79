/*
 * Stand-in for the other app's billing service (bound with the action
 * "com.teltario.billing.IAsusBillingService"). Not declared in the app's manifest: the host's part
 * (Robolectric setup in the runner and tests) installs it. It keeps a points ledger per package;
 * nothing is ever bought here, so every account is unpaid: no bill, 0 points, and any deduction
 * fails with the points left.
 */
package com.teltario.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {
    /** Answer codes, as the app reads them. */
    static final int USABLE = 0;
    static final int POINTS_OK = 0;
    static final int POINTS_NO_BILLS = 1;
    static final int DEDUCT_OK = 0;
    static final int DEDUCT_FAILED = 1;

    /** Points bought per package: stays empty, as no purchase can be made here. */
    private final Map<String, Integer> ledger = new HashMap<>();

    private final IAsusBillingService.Stub binder = new IAsusBillingService.Stub() {
        @Override
        public void isAsusBillingUsable(IAsusBillingServiceCallback callback) throws RemoteException {
            callback.onAsusBillingUsableCheckCallback(USABLE);
        }

        @Override
        public void getRemainingPoints(String packageName, IAsusBillingServiceCallback callback)
                throws RemoteException {
            Integer points = ledger.get(packageName);
            if (points == null) {
                callback.onRemainingPointsCallback(POINTS_NO_BILLS, 0);
            } else {
                callback.onRemainingPointsCallback(POINTS_OK, points);
            }
        }

        @Override
        public void deductPoints(int points, String packageName, int functionId, String extra,
                IAsusBillingServiceCallback callback) throws RemoteException {
            int left = ledger.containsKey(packageName) ? ledger.get(packageName) : 0;
            if (points > left) {
                callback.onPointsDeductedCallback(DEDUCT_FAILED, left);
            } else {
                ledger.put(packageName, left - points);
                callback.onPointsDeductedCallback(DEDUCT_OK, left - points);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
