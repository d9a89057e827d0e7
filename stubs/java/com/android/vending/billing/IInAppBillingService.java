// Stand-in for the in-app billing v3 AIDL interface of the Google Play Store app
// (com.android.vending.billing.IInAppBillingService), which no registry serves. Only the calls
// that BillingHelper makes are declared; InAppBillingService answers them.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The binder that a bound billing service hands back. */
    abstract class Stub extends Binder implements IInAppBillingService {
        /** The service behind a binder, or null when the binder is not a billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // A real AIDL stub wraps any other binder in a proxy; here it gives null.
            return (binder instanceof IInAppBillingService) ? (IInAppBillingService) binder : null;
        }
    }
}
