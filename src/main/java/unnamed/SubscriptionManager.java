/*
 * Works out which paid features are active by merging the free feature settings with those of
 * every purchased SKU, exposes the resulting flags, and pushes changes of the lightning and unlock
 * states to the push server. getInstance creates the singleton, which sets up a BillingHelper and
 * observes it; a purchase query result and purchase or expiry events each lead to refreshSettings,
 * which rebuilds the merged ConfigMap and calls applyState. applyState recomputes the flags and
 * notifies this Observable's observers. Only for purchase changes does it also run the sync
 * methods, which compare against the previous states saved in WDTPrefs. Failed server calls are
 * retried on the main handler after 300000 ms.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.weatherradio.application.MWRApplication;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public final class SubscriptionManager extends Observable {

    private static SubscriptionManager instance = null;

    /**
     * Merged settings from the latest refresh; replaced as a whole each time.
     */
    private ConfigMap settings;
    private BillingHelper billing;
    private int maxLocations;
    private boolean lightningEnabled;
    private boolean appUnlocked;
    /**
     * True until billing first reports its purchase query; until then applyState keeps the stored
     * lightning state instead of purchase data that has not been reconciled.
     */
    private boolean queryPending = true;

    private SubscriptionManager() { }

    /**
     * Synchronized, so only one caller runs initialize and its billing setup.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        settings = new ConfigMap();
        setupBilling();
        // queryPending is still true here, so lightning follows the stored preference and nothing
        // is synced.
        refreshSettings(false);
    }

    private void setupBilling() {
        String publicKey = AppConfig.getInstance().getString("googlePlayPublicKey");
        WDTBaseApplication application = WDTBaseApplication.getInstance();
        billing = new BillingHelper(application, publicKey);
        billing.setAuthorization(com.valteno.android.weatherradio.application.AppConfig.alertApiKey);
        billing.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof BillingHelper.BillingState) {
                    BillingHelper.BillingState state = (BillingHelper.BillingState)data;
                    switch (state) {
                        // PURCHASE and EXPIRED both reach onPurchaseChanged; falling through into
                        // default then does nothing more.
                        case QUERY_PURCHASES:
                            onPurchasesQueried();
                            break;
                        case PURCHASE:
                        case EXPIRED:
                            onPurchaseChanged();
                        default:
                            break;
                    }
                }
            }
        });

        // Connect billing.
        billing.startSetup();
        String accountId = AppConfig.getInstance().getPackageName();
        List<String> skus = AppConfig.getInstance().getFeatureNames();
        // The SKU list is the same set of feature names that refreshSettings checks with
        // isPurchased.
        billing.setPackageName(accountId);
        billing.setSkuList(skus);
    }

    private void onPurchasesQueried() {
        // The stored settings were possibly out of date.
        // Now that purchases are queried, we can reconcile them.
        queryPending = false;
        // The query result only refreshes the flags without a server sync; syncing happens only on
        // purchase changes.
        refreshSettings(false);
    }

    private void onPurchaseChanged() {
        // On purchase changes we can apply new settings immediately
        refreshSettings(true);
    }

    public BillingHelper getBilling() {
        return billing;
    }

    public boolean isLightningEnabled() {
        return lightningEnabled;
    }

    public boolean isAppUnlocked() {
        return appUnlocked;
    }

    public List<String> getSubscriptions() {
        PushManager2 pushManager = PushManager2.getInstance();
        return pushManager.getAlertList();
    }

    public int getMaxLocations() {
        return maxLocations;
    }

    /**
     * Compares the saved location count with maxLocations, which applyState sets to 5: four
     * locations allow another, five do not.
     */
    public boolean canAddLocation() {
        return LocationManager2.getInstance().getLocations().size()
                < getInstance().getMaxLocations();
    }

    private void refreshSettings(boolean sync) {
        ConfigMap features = AppConfig.getInstance().getFeatures();
        // Starts from the free tier settings; if that map is missing, only purchased features
        // contribute.
        ConfigMap merged = features.getMap("free");

        if (merged == null) {
            merged = new ConfigMap();
        }

        List<String> featureNames = AppConfig.getInstance().getFeatureNames();

        // For each feature that we now have, add the settings
        // to the stored settings.

        for (String sku : featureNames) {
            // Skipped SKUs add nothing, so an expired purchase drops its settings at the next
            // refresh.
            if (!billing.isPurchased(sku)) {
                continue;
            }

            ConfigMap featureMap = features.getMap(sku);

            // Purchased SKUs are folded in, in featureNames order; for numLocations, 5 from free
            // and 10 from a SKU give max(1, max(5, 10)) = 10.
            for (String key : featureMap.keySet()) {
                // If the setting was missing before, use it.
                // If it was not missing, then we update the setting with the
                // latest version, based on the key name.

                if (!merged.containsKey(key)) {
                    // Missing, use it
                    merged.put(key, featureMap.get(key));
                }
                else if (key.equals("alertTypes")) {
                    // Merge alert types.
                    List list = merged.getList(key);
                    // Example: free alert types [a, b] and SKU types [b, c] merge to the set {a,
                    // b, c}, which is stored as a Set rather than a List.
                    Set set = new HashSet(list);
                    set.addAll(featureMap.getList(key));
                    merged.put(key, set);
                }
                else if (key.equals("numLocations")) {
                    // aggregate number of locations, set to the max
                    merged.put(key, Math.max(1, Math.max(
                            merged.getInteger(key),
                            featureMap.getInteger(key)
                    )));
                }
                else {
                    // Aggregate any const boolean settings. Once enabled, it stays on.
                    Boolean wasOn = merged.getBoolean(key);
                    Boolean isOn = featureMap.getBoolean(key);
                    // A logical OR, so free false and SKU true give true, and no later SKU can
                    // switch it back off.
                    merged.put(key, wasOn || isOn);
                }
            }
        }

        settings = merged;
        applyState(sync);
    }

    private void applyState(boolean sync) {
        maxLocations = 5;

        String apiKey = com.valteno.android.weatherradio.application.AppConfig.alertApiKey;
        PushManager2.PushListener listener = (PushManager2.PushListener)MWRApplication.getInstance();
        // Remote sync is turned on again at every apply, using the alert API key and the
        // application as push listener.
        LocationManager2.getInstance().setRemoteSync(true, apiKey, listener);

        // Previous states are read before anything changes, so the sync methods can compare old
        // and new values.
        boolean prevLightning = WDTPrefs.booleanForKey("prevLgtgState");
        boolean settingLightning = settings.getBooleanOr("lightning", false);
        // While the query is pending, a user who had lightning keeps it until purchases are
        // confirmed.
        lightningEnabled = queryPending ? prevLightning : settingLightning;
        boolean prevUnlock = WDTPrefs.booleanForKey("prevUnlockState");
        // Unlike lightning, the unlock flag takes the merged value even while queryPending is
        // true.
        appUnlocked = settings.getBooleanOr("appUnlocked", false);
        LightningFeed.setFeedEnabled(lightningEnabled);

        // Only purchase changes push state to the server; refreshes from setup and the purchase
        // query only update the flags.
        if (sync) {
            syncLightning(prevLightning);
            syncUnlock(prevUnlock);
        }

        // java.util.Observable delivers notifyObservers only after setChanged, so observers are
        // told on every apply.
        setChanged();
        notifyObservers();
    }

    private void syncLightning(final boolean wasOn) {
        final SubscriptionSync subscription = SubscriptionSync.getInstance();
        // Set again because retries call this method directly, outside applyState.
        LightningFeed.setFeedEnabled(lightningEnabled);

        // When the old and new states match, neither branch runs and nothing is sent.
        if (wasOn && !lightningEnabled) {
            // Just turned off
            WDTPrefs.setBoolean(false, "prevLgtgState");
            WDTPrefs.apply();
            // Only an error from unsubscribe schedules a retry; a null response from syncAlerts
            // ends the attempt.
            subscription.syncAlerts(new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject response, IOException error) {
                    if (response != null) {
                        subscription.unsubscribe(new PushManager2.ResultCallback() {
                            @Override
                            public void onResult(JsonObject response, IOException error) {
                                if (error != null) {
                                    // retry again in 5 minutes
                                    retryLightning(wasOn);
                                }
                            }
                        });
                    }
                }
            });
        }
        else if (!wasOn && lightningEnabled) {
            // Just turned on
            WDTPrefs.setBoolean(true, "prevLgtgState");
            WDTPrefs.apply();
            subscription.updateLimits(new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject response, IOException error) {
                    if (error != null) {
                        // retry again in 5 minutes
                        retryLightning(wasOn);
                    }
                }
            });
        }
    }

    private void retryLightning(final boolean wasOn) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SubscriptionManager.this.syncLightning(wasOn);
            }
        };
        // The retry reuses the captured wasOn but reads lightningEnabled when it runs, so if
        // lightning has meanwhile returned to its old state, neither branch fires.
        ThreadUtils.getMainHandler().postDelayed(task, 300000L);
    }

    private void syncUnlock(final boolean wasUnlocked) {
        if (wasUnlocked && !appUnlocked) {
            // App was locked again
            AlertListManager manager = AlertListManager.getInstance();
            // On relock, the alert list is fetched and saved to preferences whatever the fetch
            // error, and then saveList is called with null.
            manager.fetchAlertList(new AlertListManager.CompletionCallback() {
                @Override
                public void onComplete(JsonObject response, IOException error) {
                    PrefsHelper.saveSubscriptionAlertTypes(
                            AlertListManager.getInstance().getAlertList());
                    PushManager2.getInstance().saveList(null, new PushManager2.ResultCallback() {
                        @Override
                        public void onResult(JsonObject response, IOException error) {
                            if (error == null) {
                                // The unlock preference is cleared only after the server accepts
                                // the list, so a restart before then still sees the old unlocked
                                // state.
                                WDTPrefs.setBoolean(false, "prevUnlockState");
                                WDTPrefs.apply();
                            }
                            else {
                                // Retry again in 5 mins
                                retryUnlock(wasUnlocked);
                            }
                        }
                    });
                }
            });
        }
        else if (!wasUnlocked && appUnlocked) {
            // App was returned back to full
            WDTPrefs.setBoolean(true, "prevUnlockState");
            // The unlock state is stored at once, and saveList gets no callback, so a failure here
            // is not retried.
            WDTPrefs.apply();
            JsonArray prevAlertTypes = PrefsHelper.getSubscriptionAlertTypes();
            if (prevAlertTypes == null) {
                // Falls back to the default alert types from MediaStationLoader when none were
                // saved before.
                prevAlertTypes = JsonUtils.toJsonArray(MediaStationLoader.loadDefaultAlertTypes());
            }
            PushManager2.getInstance().saveList(prevAlertTypes, null);
        }
    }

    private void retryUnlock(final boolean wasUnlocked) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SubscriptionManager.this.syncUnlock(wasUnlocked);
            }
        };
        // As with lightning, the retry reuses the captured wasUnlocked and compares it with
        // appUnlocked as it stands when the task runs.
        ThreadUtils.getMainHandler().postDelayed(task, 300000L);
    }

    public enum AlertFeature {
        NONE, ALERT_TYPES, ALL_ALERTS, NUM_LOCATIONS, BACKGROUND_TRACKING, LIGHTNING
    }
}
