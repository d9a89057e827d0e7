/*
 * Starts purchase, subscription and restore flows on a BillingHelper on behalf of one listener.
 * Each call shows a modal progress dialog and starts the flow. This helper, registered as the
 * billing helper's observer, dismisses the dialog and reports to the listener when a BillingState
 * notification arrives. Only a weak reference to the billing helper is kept, so every action
 * quietly does nothing once it has been collected. Activity results have to be routed through the
 * static onActivityResult so that purchase results reach the billing helper.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public final class PurchaseHelper implements Observer
{
    /**
     * The purchase and subscription flows both use this request code, and onActivityResult
     * forwards only results that carry it.
     */
    private static final int PURCHASE_REQUESTCODE = 10002;

    public static boolean onActivityResult(BillingHelper billing, int requestCode, int resultCode, Intent data)
    {
        // A null helper or any other request code returns false without calling billing, so the
        // caller can pass the result on to other handlers.
        boolean handled = (billing != null  &&  requestCode == PURCHASE_REQUESTCODE);
        if (handled)
            handled = billing.handleActivityResult(requestCode, resultCode, data);

        return handled;
    }

    /**
     * Weak, so this helper alone does not keep the billing helper reachable; every use first
     * checks that it is still there.
     */
    private WeakReference<BillingHelper>  billingRef;
    private PurchaseListener   listener;
    /**
     * Set by each flow-starting call and dismissed on the next billing state the helper receives.
     */
    private ProgressDialog     progressDialog;

    public interface PurchaseListener
    {
        /**
         * Receives the JSON or the I/O error produced by requestDetails.
         */
        void onResult(JsonObject data, IOException error);
        void onIabError(IabResult result);
        void onComplete();
    }

    public void onReady()
    {

    }

    public void onDisposed()
    {

    }

    /**
     * billing must not be null, since it is dereferenced right away to register this helper as its
     * observer.
     */
    public PurchaseHelper(BillingHelper billing, PurchaseListener callback)
    {
        billingRef = new WeakReference<BillingHelper>(billing);
        listener = callback;

        billing.addObserver(this);
    }

    public void purchase(Activity activity, String sku)
    {
        // A null activity or sku makes the call a no-op, and no dialog is shown.
        if( activity != null && sku != null )
        {
            BillingHelper billing = billingRef.get();
            if (billing != null)
            {
                progressDialog = ProgressDialog.show(activity, "", "Purchasing...", true);
                billing.launchPurchaseFlow(activity, sku, PURCHASE_REQUESTCODE);
            }
        }
    }

    public void subscribe(Activity activity, String skuSubscription)
    {
        if( activity != null && skuSubscription != null )
        {
            BillingHelper billing = billingRef.get();
            if (billing != null)
            {
                progressDialog = ProgressDialog.show(activity, "", "Purchasing...", true);
                billing.launchSubscriptionFlow(activity, skuSubscription, PURCHASE_REQUESTCODE);
            }
        }
    }

    public void restorePurchases(Activity activity)
    {
        BillingHelper billing = billingRef.get();
        if (billing != null)
        {
            progressDialog = ProgressDialog.show(activity, "", "Restoring purchases...", true);
            // The dialog stays up until the billing helper reports its next state.
            billing.refreshIfNeeded();
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Notifications that carry anything other than a BillingState, including null, are
        // ignored.
        if (data instanceof BillingHelper.BillingState)
        {
            BillingHelper.BillingState state = (BillingHelper.BillingState)data;
            switch (state)
            {
            case SETUP:
                onSetupFinished();
                break;

            case PURCHASE:
                onPurchaseFinished();
                break;

            case QUERY_PURCHASES:
                onPurchasesQueried();
                break;

            case ERROR:
                onBillingError();
                break;

            // Any other state leaves the dialog showing and the listener uncalled.
            default:
                break;
            }
        }
    }

    private void onSetupFinished()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (listener != null)
            listener.onComplete();
    }

    private void onPurchaseFinished()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (listener != null)
            listener.onComplete();
    }

    private void onPurchasesQueried()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (listener != null)
            listener.onComplete();
    }

    /**
     * If the billing helper has already been collected, the dialog is still dismissed but the
     * listener hears nothing.
     */
    private void onBillingError()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        BillingHelper billing = billingRef.get();
        if (billing != null)
        {
            if (listener != null)
                listener.onIabError(billing.getLastError());
        }
    }

    public void requestDetails(String productId, String productType)
    {
        BillingHelper billing = billingRef.get();
        if (billing != null)
        {
            // No progress dialog is shown or dismissed for this request; the callback's result
            // goes to the listener unchanged.
            billing.redeemActivationCode(productId, productType, new BillingHelper.BillingCallback() {
                @Override
                public void onResult(JsonObject json, IOException error)
                {
                   // Called on the main thread.
                   if (listener != null)
                       listener.onResult(json, error);
                }
           });
        }
    }
}
