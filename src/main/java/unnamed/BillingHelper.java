package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.android.vending.billing.IInAppBillingService;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.prefs.WDTPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;

public class BillingHelper extends Observable {
    /**
     * Passed as the argument of notifyObservers so observers can tell which event happened.
     */
    public enum BillingState {
        SETUP, PURCHASE, EXPIRED, QUERY_PURCHASES, CONSUME, CONSUME_MULTI, ERROR
    }

    /**
     * Item type strings defined by the in-app billing API version 3.
     */
    final static String ITEM_TYPE_INAPP = "inapp";
    final static String ITEM_TYPE_SUBSCRIPTION = "subs";

    // Is setup done?
    private boolean isSetUp = false;

    // Are subscriptions supported?
    private boolean subscriptionsSupported = false;

    // Is an asynchronous operation in progress?
    private boolean asyncInProgress = false;

    // (For logging/debugging) What operation are we performing?
    private String asyncOperation = "";

    // Store inventory
    private StoreInventory inventory;

    // Whether query has been run
    private boolean inventoryQueried;

    // Last error
    private IabResult lastError;

    // Context we were passed in
    private Context appContext;

    // The in-app billing service connection
    private IInAppBillingService billingService;

    private ServiceConnection serviceConnection;

    // The request code used to launch purchase flow
    private int purchaseRequestCode;

    // The item type of the current purchase flow
    private String purchaseItemType;

    private List<String> skuList;

    /**
     * Public key for verifying signature of in-app billing results.
     */
    private String publicKey = null;

    // Should we log debugging info?
    private boolean debugLog = false;

    private String packageName;

    /**
     * Creates the billing helper.
     *
     * @param context The {@link Context}.
     * @param base64PublicKey The public key for signature verification.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // Avoid leaking the context
        appContext = context.getApplicationContext();
        publicKey = base64PublicKey;

        inventoryQueried = false;

        // Only normalizeSku reads this field. Billing service calls use
        // appContext.getPackageName(), and the redeem URL uses AppConfig.
        packageName = context.getPackageName();

        if (debugLog) Logger.debug("Store Manager created.");

        // Runs at construction, so expired subscriptions are pruned and their flags cleared before
        // any isPurchased call.
        loadSubscriptionStates();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSkuList(List<String> skuList) {
        List<String> fullSkuList = new ArrayList<>();
        for (String sku : skuList) {
            fullSkuList.add(normalizeSku(sku));
        }

        // Stored normalized, so clearUnownedPurchases compares ids in Play form.
        this.skuList = fullSkuList;

        // Starts the first inventory query only when none has been loaded, setup is done and no
        // operation is running.
        if (inventory == null && isSetUp && !asyncInProgress) {
            queryInventoryAsync(true, this.skuList);
        }
    }

    /**
     * Returns the last error that occurred during the last operation.
     * @return The last result.
     */
    public IabResult getLastError() {
        return lastError;
    }

    /**
     * Starts in-app billing setup to bind an in-app billing service.
     *
     * <p>This method asynchronously binds an in-app billing service. Once the service has
     * been bound, {@link #billingService} is assigned a connection and is ready for business.</p>
     *
     * <p>The caller is notified of the setup result when {@link Observer#update(Observable, Object)}
     * is called on the {@link Observer} argument.</p>
     */
    public void startSetup() {
        if (isSetUp) {
            throw new IllegalStateException("Store Manager is already set up.");
        }

        lastError = null;

        if (debugLog) Logger.debug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (debugLog) Logger.debug("Billing service disconnected.");
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (debugLog) Logger.debug("Billing service connected.");
                billingService = IInAppBillingService.Stub.asInterface(service);

                String packageName = appContext.getPackageName();
                try {
                    if (debugLog) Logger.debug("Checking for in-app billing 3 support.");

                    // check for in-app billing v3 support
                    int response = billingService.isBillingSupported(3, packageName,
                            ITEM_TYPE_INAPP);
                    // 0 means supported. On failure, the method returns before notifySetupResult,
                    // so the error is only visible through getLastError().
                    if (response != 0) {
                        lastError = new IabResult(response, "Error checking for billing v3 support.");
                        subscriptionsSupported = false;
                        return;
                    } else {
                        if (debugLog) Logger.debug("In-app billing version 3 supported for "
                                + packageName);
                    }

                    // check for v3 subscriptions support
                    response = billingService.isBillingSupported(3, packageName,
                            ITEM_TYPE_SUBSCRIPTION);
                    // Setup still completes when subscriptions are unsupported; only subscription
                    // operations are refused later.
                    if (response == 0) {
                        subscriptionsSupported = true;
                    }

                    // Set up is complete
                    isSetUp = true;

                } catch (RemoteException e) {
                    lastError = new IabResult(-1001, "RemoteException while setting up in-app billing.");
                    e.printStackTrace();
                    return;
                }

                notifySetupResult();
            }
        };

        // Setting the package makes the intent name the Play Store package. Android does not allow
        // binding a service through a fully implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        PackageManager packageManager = appContext.getPackageManager();
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);
        // When no service resolves, nothing is bound. Setup never completes and no observer is
        // notified.
        if (!intentServices.isEmpty()) {
            appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void notifySetupResult() {
        // Notify the listener of the results
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Observable.notifyObservers does nothing unless the changed flag is set first.
                setChanged();

                if (lastError == null) {
                    notifyObservers(BillingState.SETUP);
                } else {
                    notifyObservers(BillingState.ERROR);
                }
            }
        });

        // With a sku list already set, the first inventory query starts right after setup. It is
        // skipped silently when another operation is running.
        if (skuList != null && skuList.size() > 0) {
            try {
                queryInventoryAsync(true, skuList);
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Posts on the main thread after 2 * WDTDate.MILLIS_PER_SECOND.
     */
    private void notifyObserversDelayed(final Object data) {
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(data);
            }
        }, WDTDate.MILLIS_PER_SECOND * 2);
    }

    private void notifyIfError() {
        if (lastError != null) {
            notifyObserversDelayed(BillingState.ERROR);
        }
    }

    /**
     * Disposes all the resources and ensure the instance will not cause any leak.
     * This method should need not be called unless for some reason the manager is getting
     * garbage collected. Only call this method if you know the implications of doing so for Android.
     *
     * After being disposed, the instance can be set up again by calling {@link #startSetup()}.
     */
    public void dispose() {
        if (debugLog) Logger.debug("Disposing.");
        // Cleared first, so checkSetUp rejects further operations and startSetup can be called
        // again.
        isSetUp = false;
        if (serviceConnection != null) {
            if (debugLog) Logger.debug("Unbinding from service.");
            if (appContext != null) {
                appContext.unbindService(serviceConnection);
            }
            serviceConnection = null;
            billingService = null;
        }
    }

    /**
     * Maps a sku to the format used on Google Play: the sku is lowercased and, unless it already
     * starts with the package name, prefixed with the package name and a "." separator.
     *
     * @param original The original sku code.
     *
     * @return The sku code that will be corrected for Android.
     */
    public String normalizeSku(String original) {
        // Returns the input unchanged when either value is null. Otherwise the result always
        // starts with the lowercased package name, so calling this twice gives the same value.
        // Example with package "com.example.App": "Pro" becomes "pro", then ".pro", then
        // "com.example.app.pro"; ".Pro" gets no second dot; "com.example.app.pro" is returned
        // unchanged.
        if (packageName == null || original == null) {
            return original;
        }

        String prefix = packageName.toLowerCase(Locale.US);

        String output = original.toLowerCase(Locale.US);

        if (!output.startsWith(prefix) && !output.startsWith(".")) {
            output = "." + output;
        }

        if (!output.startsWith(prefix)) {
            output = (packageName + output).toLowerCase(Locale.US);
        }

        return output;
    }

    /**
     * Returns the {@link SkuDetails} (sku, price, etc.) for the given sku. If queries were not
     * started, or not complete, this method will return {@code null} until queries are complete.
     *
     * @param sku The sku string.
     * @return A sku details object and {@code null} if either the sku or the skudetails have not been loaded yet.
     */
    public SkuDetails getSkuDetails2(String sku) {
        // Returns null until an inventory query has succeeded.
        if (inventory == null) {
            return null;
        }

        String fullSku = normalizeSku(sku);

        SkuDetails details = inventory.getSkuDetails(fullSku);
        return details;
    }

    /**
     * Launches an asynchronous purchase flow for a product with the given sku.
     * This issue the product purchase request and put up Google Play store dialog for the
     * user.
     * @param activity The activity that started the purchase.
     * @param sku The sku of the product to buy.
     * @param requestCode An arbitrary request code to be used with.
     * {@link Activity#onActivityResult(int, int, android.content.Intent)}.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        // An IllegalStateException is swallowed here. A purchase started before setup, or while
        // another operation is running, is dropped silently.
        try {
            launchPurchaseFlow(activity, sku, requestCode, "");
        } catch (IllegalStateException e) {}
    }

    /**
     * Launches an asynchronous purchase flow for a product with the given sku.
     * This issue the product purchase request and put up Google Play store dialog for the
     * user.
     * @param activity The activity that started the purchase.
     * @param sku The sku of the product to buy.
     * @param requestCode An arbitrary request code to be used with.
     * {@link Activity#onActivityResult(int, int, android.content.Intent)}.
     * @param extraData An extra string to be supplied to the Play Store for the purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String extraData) {
        try {
            startPurchaseIntent(activity, sku, ITEM_TYPE_INAPP, requestCode, extraData);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Launches an asynchronous purchase flow for a subscription. This issue the subscription
     * purchase request and put up Google Play store dialog for the user.
     * @param activity The activity that started the purchase.
     * @param sku The sku of the product to buy.
     * @param requestCode An arbitrary request code to be used with.
     * {@link Activity#onActivityResult(int, int, android.content.Intent)}.
     */
    public void launchSubscriptionFlow(Activity activity, String sku, int requestCode) {
        try {
            launchSubscriptionFlow(activity, sku, requestCode, "");
        } catch (IllegalStateException e) {}
    }

    /**
     * Launches an asynchronous purchase flow for a subscription. This issue the subscription
     * purchase request and put up Google Play store dialog for the user.
     * @param activity The activity that started the purchase.
     * @param sku The sku of the product to buy.
     * @param requestCode An arbitrary request code to be used with.
     * {@link Activity#onActivityResult(int, int, android.content.Intent)}.
     * @param extraData An extra string to be supplied to the Play Store for the purchase.
     */
    public void launchSubscriptionFlow(Activity activity, String sku, int requestCode, String extraData) {
        try {
            startPurchaseIntent(activity, sku, ITEM_TYPE_SUBSCRIPTION, requestCode, extraData);
        } catch (IllegalStateException e) {}
    }

    public void startPurchaseIntent(Activity activity, String sku, String itemType, int requestCode,
                                    String extraData) {
        // These two calls throw IllegalStateException when not set up or when another operation is
        // running. The public launch methods catch it, so such calls do nothing and notify no
        // observer.
        checkSetUp("launchPurchaseFlow");

        startAsync("launchPurchaseFlow");

        String fullSku = normalizeSku(sku);

        lastError = null;

        // Fails with -1009 when setup found subscriptions unsupported.
        if (itemType.equals(ITEM_TYPE_SUBSCRIPTION) && !subscriptionsSupported) {
            lastError = new IabResult(-1009,
                    "Subscriptions are not available.");

            notifyIfError();
            return;
        }

        try {
            if (debugLog) Logger.debug("Constructing buy intent for " + fullSku + ", item type: " + itemType);

            Bundle buyIntentBundle = billingService.getBuyIntent(3, appContext.getPackageName(),
                    fullSku, itemType, extraData);

            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != 0) {
                if (debugLog) Logger.error("Unable to buy item, Error response: " + getResponseDescription(response));

                lastError = new IabResult(response, "Unable to buy item");

                notifyIfError();
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (debugLog) Logger.debug("Launching buy intent for " + fullSku + ". Request code: " + requestCode);

                // Stored before launching so handleActivityResult can match the request code and
                // build the Purchase with the right item type.
                purchaseRequestCode = requestCode;

                purchaseItemType = itemType;

                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (IntentSender.SendIntentException e) {
            if (debugLog) Logger.error("SendIntentException while launching purchase flow for sku " + fullSku);

            lastError = new IabResult(-1004, "Failed to send intent.");

            notifyIfError();
        } catch (RemoteException e) {
            if (debugLog) Logger.error("RemoteException while launching purchase flow for sku " + fullSku);

            lastError = new IabResult(-1001, "Remote exception while starting purchase flow");

            notifyIfError();
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller and change no state here.
        boolean obsolete = requestCode != purchaseRequestCode;
        if (obsolete) {
            return false;
        }

        checkSetUp("handleActivityResult");

        // The async guard is released before the result is examined, so every outcome below allows
        // a new operation.
        endAsync();

        if (debugLog) Logger.debug("Store handleActivityResult: " + requestCode + "  resultCode: "
                + resultCode);

        if (data == null) {
            if (debugLog) Logger.error("Null data in IAB activity result.");
            lastError = new IabResult(-1002, "Null data in IAB result");

            notifyIfError();

            return true;
        }

        int response = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (debugLog) Logger.debug("Successful result from purchase activity.");
            if (debugLog) Logger.debug("Purchase data: " + purchaseData);
            if (debugLog) Logger.debug("Data signature: " + dataSignature);
            if (debugLog) Logger.debug("Extras: " + data.getExtras());
            if (debugLog) Logger.debug("Expected item type: " + purchaseItemType);

            if (purchaseData == null || dataSignature == null) {
                if (debugLog) Logger.error("BUG: either purchaseData or dataSignature is null.");
                if (debugLog) Logger.debug("Extras: " + data.getExtras().toString());
                lastError = new IabResult(-1008,
                        "IAB returned null purchaseData or dataSignature");

                notifyIfError();

                return true;
            }

            // The purchase is built before verification so its sku can go into the log and the
            // error message.
            Purchase purchase = new Purchase(purchaseItemType, purchaseData, dataSignature);
            String sku = purchase.getSku();

            // Verify signature
            if (!SignatureVerifier.verify(publicKey, purchaseData, dataSignature)) {
                if (debugLog) Logger.error("Purchase signature verification FAILED for sku " + sku);
                lastError = new IabResult(-1003,
                        "Signature verification failed for sku " + sku);

                notifyIfError();

                return true;
            }

            if (debugLog) Logger.debug("Purchase signature successfully verified.");

            // addPurchase does nothing when no inventory has been loaded yet, so in that case the
            // purchase is not recorded by this call.
            addPurchase(purchase, this.inventory);
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            if (debugLog) Logger.debug("Result code was OK but in-app billing response was not OK: " + getResponseDescription(response));

            lastError = new IabResult(response, "Problem purchasing item.");

            notifyIfError();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (debugLog) Logger.debug("Purchase canceled - Response: " + getResponseDescription(response));

            lastError = new IabResult(-1005, "User canceled.");

            notifyIfError();
        } else {
            if (debugLog) Logger.error("Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + getResponseDescription(response));

            lastError = new IabResult(-1006,
                    "Unknown purchase response.");

            notifyIfError();
        }
        return true;
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional SKUs, if specified. This method may block or take long to execute.
     * Do not call from a UI thread. For that, use the non-blocking {@link #queryInventoryAsync}
     * method.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional PRODUCT skus to query information on, regardless of ownership.
     *     Ignored if null or if {@code querySkuDetails} is false.
     *
     * @return The set of owned items.
     *
     * @throws IabException if the inventory could not be refreshed.
     */
    private StoreInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional SKUs, if specified. This method may block or take long to execute.
     * Do not call from a UI thread. For that, use the non-blocking {@link #queryInventoryAsync}
     * method.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional skus to query information on, regardless of ownership, for both
     *     products and subscriptions. Ignored if null or if {@code querySkuDetails} is false.
     * @param moreSubsSkus ignored.
     *
     * @return The set of owned items.
     *
     * @throws IabException if the inventory could not be refreshed.
     */
    private StoreInventory queryInventory(boolean querySkuDetails, List<String> moreSkus,
            List<String> moreSubsSkus) throws IabException {
        checkSetUp("queryInventory");
        try {
            if (false) {
                // keeps the JSONException handler below reachable for the compiler
                throw (JSONException) null;
            }
            // The result is built in a separate inventory and stored only after every step
            // succeeds. Any failed step throws, so the previously loaded inventory is kept.
            StoreInventory temporary = new StoreInventory();
            int response = queryOwnedItems(temporary, ITEM_TYPE_INAPP);
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, temporary, moreSkus);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }

            // Order is owned products, product details, owned subscriptions, subscription details.
            // The subscription steps run only when setup found subscriptions supported. moreSkus
            // is sent for both item types.
            if (subscriptionsSupported) {
                response = queryOwnedItems(temporary, ITEM_TYPE_SUBSCRIPTION);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
                }

                if (querySkuDetails) {
                    response = querySkuDetails(ITEM_TYPE_SUBSCRIPTION, temporary, moreSkus);
                    if (response != 0) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }

            this.inventory = temporary;

            return temporary;
        } catch (RemoteException e) {
            throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Queries the inventory on a background thread. Observers are notified with
     * {@link BillingState#QUERY_PURCHASES} when the query has finished.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional PRODUCT skus to query information on, regardless of ownership.
     *     Ignored if null or if {@code querySkuDetails} is false.
     */
    private void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus) {
        // Both checks throw on the caller's thread before any background thread starts.
        checkSetUp("queryInventory");

        startAsync("refresh inventory");

        (new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(0, "Inventory refresh successful.");

                StoreInventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                    // Set only on success, which is what allows clearUnownedPurchases to run.
                    inventoryQueried = true;
                } catch (IabException ex) {
                    result = ex.getResult();
                }

                // Released before the results are applied, so a failed query also frees the guard.
                // On failure, inventory is null and the next call ignores it.
                endAsync();

                recordInventoryPurchases(inventory);

                clearUnownedPurchases();

                // Observers get QUERY_PURCHASES whether the query succeeded or failed.
                notifyObserversDelayed(BillingState.QUERY_PURCHASES);
            }
        })).start();
    }

    public void refreshIfNeeded() {
        // This query skips sku details. When an inventory is already loaded, observers are just
        // notified again.
        if (inventory == null && isSetUp && !asyncInProgress) {
            try {
                queryInventoryAsync(false, null);
            } catch (IllegalStateException e) {

            }
        } else if (inventory != null) {
            notifyObserversDelayed(BillingState.QUERY_PURCHASES);
        }
    }

    public static String getResponseDescription(int response) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        // Helper codes count down from -1000, so the index is the distance below -1000: -1003
        // gives index 3, "-1003:Purchase signature verification failed"; -1011 is past the table
        // and gives "-1011:Unknown Store Manager Error". Codes from -999 to -1 fall to the else
        // branch and give "<code>:Unknown".
        if (response <= -1000) {
            int index = -1000 - response;
            if (index >= 0 && index < iabHelperMsgs.length) {
                return iabHelperMsgs[index];
            } else {
                return String.valueOf(response) + ":Unknown Store Manager Error";
            }
        } else {
            if (response >= 0 && response < iabMsgs.length) {
                return iabMsgs[response];
            } else {
                return String.valueOf(response) + ":Unknown";
            }
        }
    }

    /** Checks that setup was done; if not, throws an exception. */
    void checkSetUp(String operation) {
        if (!isSetUp) {
            if (debugLog) Logger.error("Illegal state for operation (" + operation + "): Store Manager is not set up.");
            throw new IllegalStateException("Store Manager is not set up. Can't perform operation: " + operation);
        }
    }

    int getResponseCodeFromBundle(Bundle bundle) {
        int status;

        Object codeObject = bundle.get("RESPONSE_CODE");
        // A bundle without a response code is treated as 0 (OK).
        if (codeObject == null) {
            if (debugLog) Logger.debug("Bundle with null response code, assuming OK (known issue)");
            status = 0;
        } else if (codeObject instanceof Integer) {
            status = ((Integer) codeObject).intValue();
        } else if (codeObject instanceof Long) {
            // A Long is narrowed to int.
            status = (int) ((Long) codeObject).longValue();
        } else {
            if (debugLog) Logger.error("Unexpected type for bundle response code.");
            if (debugLog) Logger.error(codeObject.getClass().getName());

            // Unchecked, so it is not caught by callers' RemoteException handlers.
            throw new RuntimeException("Unexpected type for bundle response code: " + codeObject.getClass().getName());
        }

        return status;
    }

    // Accepts response codes stored as Integer or Long
    int getResponseCodeFromIntent(Intent i) {
        int status;

        // Same rules as getResponseCodeFromBundle: a missing code means 0, and any type other than
        // Integer or Long throws.
        Object codeObject = i.getExtras().get("RESPONSE_CODE");
        if (codeObject == null) {
            if (debugLog) Logger.error("Intent with no response code, assuming OK (known issue)");
            status =  0;
        } else if (codeObject instanceof Integer) {
            status = ((Integer) codeObject).intValue();
        } else if (codeObject instanceof Long) {
            status = (int) ((Long) codeObject).longValue();
        } else {
            if (debugLog) Logger.error("Unexpected type for intent response code.");
            if (debugLog) Logger.error(codeObject.getClass().getName());

            throw new RuntimeException("Unexpected type for intent response code: " + codeObject.getClass().getName());
        }

        return status;
    }

    /**
     * Allows one operation at a time. A second call throws IllegalStateException until endAsync
     * runs.
     */
    private void startAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation +
                    ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        if (debugLog) Logger.debug("Starting async operation: " + operation);
    }

    private void endAsync() {
        if (debugLog) Logger.debug("Ending async operation: " + asyncOperation);

        asyncOperation = "";
        asyncInProgress = false;
    }

    private int queryOwnedItems(StoreInventory inventory, String itemType) throws RemoteException {

        int response = 0;
        if (debugLog) Logger.debug("Querying owned items, item type: " + itemType);

        if (debugLog) Logger.debug("Package name: " + appContext.getPackageName());

        boolean verificationFailed = false;

        String continueToken = null;

        // getPurchases is paged. Each page carries a continuation token, and the loop runs until
        // the token is null or empty.
        do {
            if (debugLog) Logger.debug("Calling getPurchases with continuation token: " + continueToken);

            Bundle ownedItems = billingService.getPurchases(3, appContext.getPackageName(),
                    itemType, continueToken);

            response = getResponseCodeFromBundle(ownedItems);

            if (debugLog) Logger.debug("Owned items response: " + String.valueOf(response));
            if (response != 0) {
                if (debugLog) Logger.debug("getPurchases() failed: " + getResponseDescription(response));

                return response;
            }

            // All three lists must be present. They are read as parallel lists indexed together,
            // so entry i of each belongs to the same purchase.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                if (debugLog) Logger.error("Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);

                // Verify signature
                if (SignatureVerifier.verify(publicKey, purchaseData, signature)) {
                    if (debugLog) Logger.debug("Sku is owned: " + sku);
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);

                    if (TextUtils.isEmpty(purchase.getToken())) {
                        if (debugLog) Logger.warn("BUG: empty/null token!");
                        if (debugLog) Logger.debug("Purchase data: " + purchaseData);
                    }

                    addPurchase(purchase, inventory);
                } else {
                    // A failed item is skipped but the remaining items are still read. The method
                    // then returns -1003, and queryInventory turns that into an exception, so the
                    // whole refresh is discarded.
                    if (debugLog) Logger.warn("Purchase signature verification **FAILED**. Not adding item.");
                    if (debugLog) Logger.debug("   Purchase data: " + purchaseData);
                    if (debugLog) Logger.debug("   Signature: " + signature);
                    verificationFailed = true;
                }
            }

            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            if (debugLog) Logger.debug("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        // Only reached when every page returned 0, so this is 0 unless some signature failed.
        return verificationFailed ? -1003 : response;
    }

    private void recordInventoryPurchases(StoreInventory inventory) {
        if (inventory == null) {
            return;
        }

        for (Purchase purchase : inventory.getAllPurchases()) {
            addPurchase(purchase, inventory);
        }
    }

    private void addPurchase(Purchase purchase, StoreInventory inventory) {
        if (inventory == null) {
            return;
        }

        String sku = purchase.getSku();

        inventory.addPurchase(purchase);

        setPurchased(sku);
    }

    private void setPurchased(String sku) {
        // The preference key is the MD5 hex of the sku exactly as given. Callers must pass the
        // normalized sku, because isPurchased hashes normalizeSku(sku).
        String secureKey = CipherUtils.md5Hex(sku);
        // Observers get PURCHASE only on a change from not purchased to purchased, so re-adding an
        // owned item sends nothing.
        if (!WDTPrefs.booleanForKeyOrDefault(secureKey, false)) {
            WDTPrefs.setBoolean(true, secureKey);
            WDTPrefs.commit();

            notifyObserversDelayed(BillingState.PURCHASE);
        }
    }

    private void clearPurchased(String sku) {
        String secureKey = CipherUtils.md5Hex(sku);
        // Observers get EXPIRED only when a stored flag actually changes to false.
        if (WDTPrefs.booleanForKeyOrDefault(secureKey, false)) {
            WDTPrefs.setBoolean(false, secureKey);
            WDTPrefs.apply();

            notifyObserversDelayed(BillingState.EXPIRED);
        }
    }

    /**
     * Reads only the locally stored flag, so it works without setup or a connection to the
     * service.
     */
    public boolean isPurchased(String sku) {
        String fullSku = normalizeSku(sku);
        String secure = CipherUtils.md5Hex(fullSku);
        boolean purchased = WDTPrefs.booleanForKeyOrDefault(secure, false);
        if (debugLog) {
            if (purchased) {
                Logger.debugTagged("WDTStoreManager", String.format("Purchase query successful for %s, encrypt %s", fullSku, secure));
            } else {
                Logger.debugTagged("WDTStoreManager", String.format("Purchase query failed for %s, encrypt %s", fullSku, secure));
            }
        }

        return purchased;
    }

    private int querySkuDetails(String itemType, StoreInventory inv, List<String> moreSkus) throws RemoteException  {
        if (debugLog) Logger.debug("Querying SKU details.");
        ArrayList<String> skuList = new ArrayList<>();
        skuList.addAll(inv.getPurchasesOfType(itemType));
        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }
        // With no owned items of this type and no extra skus, the service is not called and 0 is
        // returned.
        if (skuList.size() == 0) {
            if (debugLog) Logger.debug("queryPrices: nothing to do because there are no SKUs.");
            return 0;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = billingService.getSkuDetails(3, appContext.getPackageName(),
                itemType, querySkus);

        // Without DETAILS_LIST, a non-zero response code is passed through; a zero code becomes
        // -1002.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != 0) {
                if (debugLog) Logger.debug("getSkuDetails() failed: " + getResponseDescription(response));
                return response;
            } else {
                if (debugLog) Logger.error("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return -1002;
            }
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        for (String thisResponse : responseList) {
            SkuDetails d = new SkuDetails(itemType, thisResponse);
            if (debugLog) Logger.debug("Got sku details: " + d);
            inv.addSkuDetails(d);
        }
        return 0;
    }

    private void loadSubscriptionStates() {
        String encoded = WDTPrefs.getDecrypted("subscriptionStateDictionary");
        if (encoded != null) {
            subscriptionExpiry = (HashMap<String, Long>) JsonUtils.fromJsonString(encoded,
                    new TypeToken<HashMap<String, Long>>(){}.getType());
        }

        // A missing or unreadable stored value leaves an empty map, so later lookups never see
        // null.
        if (subscriptionExpiry == null) {
            subscriptionExpiry = new HashMap<>();
        }

        pruneExpiredSubscriptions();
    }

    private void pruneExpiredSubscriptions() {
        boolean dirty = false;
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        Set<String> subscriptions = new HashSet<>(subscriptionExpiry.keySet());
        for (String sku : subscriptions) {
            Long millis = subscriptionExpiry.get(sku);
            WDTDate date = (millis != null) ? new WDTDate(millis, TimeZone.getTimeZone("UTC")) : null;

            // entries without a date are removed as well
            if (date != null && date.isInFuture()) {
                continue;
            }
            subscriptionExpiry.remove(sku);
            clearPurchased(sku);
            dirty = true;
        }

        if (dirty) {
            saveSubscriptionStates();
        }
    }

    private void clearUnownedPurchases() {
        // Runs only after at least one successful inventory query and once a sku list is set.
        if (!inventoryQueried || skuList == null) {
            return;
        }

        for (String sku : skuList) {
            // A sku keeps its flag if Play reports it owned or if it has a stored subscription
            // expiry. A product restored by activation code without a date has no expiry entry, so
            // it is cleared here when it is in skuList and not owned on Play.
            if (!inventory.hasPurchase(sku) && !subscriptionExpiry.containsKey(sku)) {
                clearPurchased(sku);
            }
        }
    }

    /**
     * An error encountered while trying to redeem a store code will be handled by the provided
     * callback.
     *
     * <p>If {@link IOException} is {@code null}, the redeem was successful. If not, the exception
     * will contain information about the error.</p>
     */
    public interface BillingCallback {
        /**
         * Notifies the callback regarding the success of an in-app billing product restore or failure.
         *
         * <p>If {@link IOException} is {@code null}, there was no error. If not, then the
         * exception can be extracted to determine the issue.</p>
         *
         * @param response The JSON object that contains the redemption results.
         * @param exception The {@link IOException}, if applicable.
         */
        void onResult(JsonObject response, IOException exception);
    }

    private String authHeader;

    private static final String BASE_URL = "https://mobile.api.store.example/v1/apps";

    /**
     * Optional authorization key used to allow access to the server for redemption.
     *
     * @param authKey The authorization key.
     */
    public void setAuthorization(String authKey) {
        if (authKey != null) {
            // A null key is ignored, so an already set header stays. The key is used as given
            // after "Basic ".
            authHeader = String.format("Basic %s", authKey);
        }
    }

    private boolean reportMissingAuthKey(final BillingCallback callback) {
        // When the key is missing, the callback is posted to the main thread with an IOException,
        // and true tells the caller to stop.
        final boolean missing = (authHeader == null);
        if (missing && callback != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    IOException exception = new IOException("The authorization key is not set.");
                    callback.onResult(null, exception);
                }
            });
        }
        return missing;
    }

    private JsonObject buildRegistrationBody(String email, String sku) {
        String requestId = ScreenUtils.getDeviceUuid();
        String deviceName = ScreenUtils.getDeviceModel();

        JsonObject body = null;
        if (email != null && requestId != null) {
            body = new JsonObject();
            body.addProperty("email", email);
            body.addProperty("requestId", requestId);
            body.addProperty("deviceName", deviceName);
            // productId is sent only when the sku has a value.
            if (StringUtils.hasValue(sku)) {
                body.addProperty("productId", sku);
            }
        }
        return body;
    }

    private JsonObject buildRedeemBody(String activationCode, final BillingCallback callback) {
        JsonObject body = null;

        String requestId = ScreenUtils.getDeviceUuid();
        JsonObject saved = WDTPrefs.jsonObjectForKey("iaprestore");
        String email = (saved != null) ? JsonUtils.getString(saved, "email") : null;

        if (requestId != null && email != null && activationCode != null) {
            // Reuses the body saved by redeemActivationCode, so the confirmation also carries
            // deviceName and productId when they were set.
            body = saved;
            body.addProperty("email", email);
            body.addProperty("requestId", requestId);
            body.addProperty("activationCode", activationCode);
        } else if (callback != null) {
            IOException exception = new IOException("Could not redeem activation code.");
            callback.onResult(null, exception);
        } else {
            body = saved;
        }
        return body;
    }

    private Request buildRequest(String endpoint, JsonObject body) {
        Request request = null;
        // Returns null without an authorization header or a body. The URL is BASE_URL/<package
        // name>/<endpoint>.
        if (authHeader != null && body != null) {
            String url = String.format("%s/%s/%s", BASE_URL, AppConfig.getInstance().getPackageName(), endpoint);
            Request.Builder builder = new Request.Builder().url(url);
            builder.addHeader("Content-type", "application/json");
            builder.addHeader("Authorization", authHeader);

            byte[] bytes = body.toString().getBytes();
            RequestBody requestBody = RequestBody.create(HttpRequests.JSON_MEDIA_TYPE, bytes);
            builder.post(requestBody);
            request = builder.build();
        }
        return request;
    }

    /**
     * Sends a redeem request for the given email and product. The request data is stored for the
     * following {@link #confirmRedeem(String, BillingCallback)} call, replacing any data stored by
     * a prior request. A {@link JsonObject} will be returned in the {@link BillingCallback} if
     * successful.
     *
     * <p>Call the {@link #confirmRedeem(String, BillingCallback)} method with the activation code
     * afterwards.</p>
     *
     * <p>The email will be saved so that it doesn't need to be entered multiple times.</p>
     *
     * @param email The user's email address.
     * @param sku The in-app product identifier.
     * @param callback The callback that handles the JSON response or error.
     */
    public void redeemActivationCode(String email, String sku, final BillingCallback callback) {
        sku = normalizeSku(sku);
        // Saved before the authorization check, so the email is kept even when no request is sent.
        saveEmail(email);

        if (reportMissingAuthKey(callback)) {
            return;
        }

        final JsonObject body = buildRegistrationBody(email, sku);
        // A null body (no email or no device id) sends nothing and does not call the callback.
        if (body != null) {
            // Stored for confirmRedeem, replacing any earlier registration.
            WDTPrefs.setJsonObject(body, "iaprestore");
            WDTPrefs.apply();

            OkHttpClient client = WDTBaseApplication.getInstance().getHttpClient();
            final Request request = buildRequest("iapredeem", body);
            ResponseCallback request1Callback = new ResponseCallback(request, true) {
                @Override
                public void onSuccess(Response response, byte[] bytes) {
                    JsonObject jsonObject = JsonUtils.parseObjectBytes(bytes);
                    if (callback != null) {
                        callback.onResult(jsonObject, null);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException e) {
                    if (callback != null) {
                        callback.onResult(null, e);
                    }
                }
            };
            client.newCall(request).enqueue(request1Callback);
        }
    }

    /**
     * Call this method to confirm the activation code. It is recommended that the user
     * input the credentials in some form so that they don't need to be saved.
     *
     * <p>This will activate any products present in the restore if not already active.
     * Products whose expiry date is not valid are not restored.</p>
     *
     * <p>Response from the server is handled via {@link BillingCallback}.</p>
     *
     * @param activationCode The user inputed response code.
     * @param callback The callback that handles the JSON response or error.
     */
    public void confirmRedeem(String activationCode, final BillingCallback callback) {
        if (reportMissingAuthKey(callback)) {
            return;
        }

        // The saved registration body is removed before the confirmation is sent. A confirmation
        // can therefore be sent once per registration, and a new redeemActivationCode call is
        // needed to try again.
        JsonObject body = buildRedeemBody(activationCode, callback);
        if (body != null) {
            WDTPrefs.remove("iaprestore");
            WDTPrefs.apply();

            OkHttpClient client = WDTBaseApplication.getInstance().getHttpClient();
            final Request request = buildRequest("iapredeemconfirm", body);
            ResponseCallback request2Callback = new ResponseCallback(request, true) {
                @Override
                public void onSuccess(Response response, byte[] bytes) {
                    JsonObject jsonObject = JsonUtils.parseObjectBytes(bytes);

                    // The callback gets the parsed response even when some restored products had
                    // expired; the error then describes that.
                    IOException error = processRestoredProducts(jsonObject);

                    if (callback != null) {
                        callback.onResult(jsonObject, error);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException e) {
                    if (callback != null) {
                        callback.onResult(null, e);
                    }
                }
            };
            client.newCall(request).enqueue(request2Callback);
        }
    }

    private IOException processRestoredProducts(JsonObject jsonObject) {
        IOException error = null;

        DateFormatter serverFormatter = new DateFormatter("yyyy-MM-dd HH:mm:ss", null);
        JsonArray products = jsonObject.getAsJsonArray("products");
        for (int i = 0; i < products.size(); i++) {
            JsonObject product = JsonUtils.getObjectAt(products, i);
            // Each key is taken as a sku. A string value is an expiry in "yyyy-MM-dd HH:mm:ss"
            // form; a product without a string value is marked purchased with no expiry.
            for (Map.Entry<String, JsonElement> pair : product.entrySet()) {
                String key = pair.getKey();
                String dateStr = JsonUtils.getString(product, key);
                if (dateStr != null) {
                    WDTDate date = serverFormatter.parseToDate(dateStr);
                    if (date != null && date.isInFuture()) {
                        setPurchased(key);
                        storeSubscriptionExpiry(key, date);
                    } else {
                        error = new IOException("Subscription restore expired.");
                    }
                } else {
                    setPurchased(key);
                }
            }
        }
        return error;
    }

    private HashMap<String, Long> subscriptionExpiry;

    private void storeSubscriptionExpiry(String sku, WDTDate date) {
        Long millis = subscriptionExpiry.get(sku);
        WDTDate current = (millis != null) ? new WDTDate(millis, TimeZone.getTimeZone("UTC")) : null;
        // Writes only when the expiry changed. The map is replaced by a modified copy, so anyone
        // holding the old map still sees its earlier contents.
        if (current == null || !current.equals(date)) {
            HashMap<String, Long> newMap = (HashMap<String, Long>)subscriptionExpiry.clone();
            if (date != null && sku != null) {
                newMap.put(sku, date.toMillis());
            }
            subscriptionExpiry = newMap;
            saveSubscriptionStates();
        }
    }

    private void saveSubscriptionStates() {
        if (subscriptionExpiry != null) {
            String encoded = subscriptionExpiry.toString();
            WDTPrefs.setEncoded(encoded, "subscriptionStateDictionary");
            WDTPrefs.apply();
        }
    }

    /**
     * Retrieves the stored expiry for a subscription product.
     *
     * @param sku The subscription id.
     * @return A date or {@code null} if no expiry is stored.
     */
    public WDTDate getSubscriptionExpiry(String sku) {
        String fullSku = normalizeSku(sku);
        Long millis = subscriptionExpiry.get(fullSku);
        WDTDate date = (millis != null) ? new WDTDate(millis, TimeZone.getTimeZone("UTC")) : null;
        return date;
    }

    private void saveEmail(String email) {
        if (email != null && !email.equals(getSavedEmail())) {
            WDTPrefs.setEncoded(email, "email");
            WDTPrefs.apply();
        }
    }

    public String getSavedEmail() {
        return WDTPrefs.getDecrypted("email");
    }
}
