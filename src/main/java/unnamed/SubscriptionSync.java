/*
 * Singleton that sends push-server subscription requests through PushManager2 and keeps the
 * outcome of the latest one in shared status, error message and success fields. Each request sets
 * status to BUSY before sending, and its callback sets DONE or ERROR before handing the result to
 * the caller's optional callback. SubscriptionManager drives it when lightning changes: syncAlerts
 * followed by unsubscribe when lightning turns off, and updateLimits when it turns on.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.util.Observable;

public final class SubscriptionSync extends Observable {

    private static SubscriptionSync instance = null;

    private SyncStatus status;
    private String errorMessage;
    /**
     * One flag shared by all requests, so the request that finished last decides it: syncAlerts
     * sets it when a response arrived, updateLimits when there was no error, and unsubscribe
     * always clears it.
     */
    private boolean succeeded;

    public static synchronized SubscriptionSync getInstance() {
        if (instance == null) {
            instance = new SubscriptionSync();
            instance.reset();
        }
        return instance;
    }

    private SubscriptionSync() { }

    private void reset() {
        status = SyncStatus.UNKNOWN;
        errorMessage = null;
        succeeded = false;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void sync() {
        // Skipped while a request is outstanding, so at most one unsubscribe starts from here.
        if (status != SubscriptionSync.SyncStatus.BUSY) {
            unsubscribe(null);
        }
    }

    public void syncAlerts(final PushManager2.ResultCallback callback) {
        status = SyncStatus.BUSY;
        PushManager2.getInstance().fetchSubscriptions(new PushManager2.ResultCallback() {
            @Override
            public void onResult(JsonObject response, IOException error) {
                SubscriptionSync.this.errorMessage = error != null ? error.getLocalizedMessage() : null;
                // A null response together with a null error gives status DONE but succeeded
                // false.
                SubscriptionSync.this.succeeded = response != null;
                SubscriptionSync.this.status = error != null ? SyncStatus.ERROR : SyncStatus.DONE;
                // The caller's callback runs before the follow-up check below, so a request it
                // starts already counts as BUSY there.
                if (callback != null) {
                    callback.onResult(response, error);
                }

                if (SubscriptionSync.this.succeeded) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                    if (!subscriptionManager.isLightningEnabled()) {
                        // When SubscriptionManager turns lightning off, its callback has already
                        // called unsubscribe, which set BUSY at its start, so this sync is skipped
                        // while that request is still outstanding.
                        SubscriptionSync.this.sync();
                    }
                }
            }
        });
    }

    public void updateLimits(final PushManager2.ResultCallback callback) {
        // Sends the fixed free and paid location limits, 10 and 30.
        int numStations = PrefsHelper.getMaxFreeLocations();
        int numPaidStations = PrefsHelper.getMaxPaidLocations();

        status = SyncStatus.BUSY;
        PushManager2 pushManager = PushManager2.getInstance();
        pushManager.setQuietHours(numStations, numPaidStations, new PushManager2.ResultCallback() {
            @Override
            public void onResult(JsonObject response, IOException error) {
                SubscriptionSync.this.errorMessage = error != null ? error.getLocalizedMessage() : null;
                succeeded = error == null;
                SubscriptionSync.this.status = error != null ? SyncStatus.ERROR : SyncStatus.DONE;
                if (callback != null) {
                    callback.onResult(response, error);
                }
            }
        });
    }

    public void unsubscribe(final PushManager2.ResultCallback callback) {
        status = SyncStatus.BUSY;

        PushManager2 pushManager = PushManager2.getInstance();
        pushManager.fetchAlertTypes(new PushManager2.ResultCallback() {
            @Override
            public void onResult(JsonObject response, IOException error) {
                // Ignore the result
                SubscriptionSync.this.succeeded = false;
                // Ends as DONE even when the request failed, and errorMessage keeps the value from
                // the previous request.
                SubscriptionSync.this.status = SyncStatus.DONE;
                if (callback != null) {
                    callback.onResult(response, error);
                }
            }
        });
    }

    public void applyLocationSettings(WDTLocation location) {
        if (location != null) {
            location.getAlertSource();
            location.getMegafeedSource();
            // The lightning source is read only when the latest request succeeded.
            if (succeeded) {
                location.getLightningSource();
            }
            location.disableSources();
        }
    }

    public static enum SyncStatus {
        UNKNOWN, BUSY, DONE, ERROR
    }
}
