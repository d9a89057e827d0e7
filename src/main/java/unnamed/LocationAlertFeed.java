/*
 * Fetches location alerts through the push manager for the url given to setUrl, parses the JSON
 * reply into WDTAlert objects on a background AsyncTask, and applies them to the feed's own list
 * on the main thread. refresh marks the feed LOADING so fetches do not overlap. The parser sets
 * DONE once results are applied and notifies observers only when the parsed list differs from the
 * held one, while a failed fetch sets FAILED and keeps the error text.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Feed of location alerts fetched through the push manager and parsed on a background thread.
 */
public class LocationAlertFeed extends LocationFeed {
    /**
     * The same list object is kept for the feed's life; new results replace its contents in place,
     * so a list returned by getAlerts sees them.
     */
    private ArrayList<WDTAlert> alerts = new ArrayList<WDTAlert>();
    /**
     * Passed to fetchAlertList; null until setUrl is called.
     */
    private String url;

    public LocationAlertFeed(LatLng location) {
        super(location);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected String getUrl() {
        // Not used; alerts are fetched through the push manager.
        return null;
    }

    protected HashMap<String, String> createParams() {
        // Not used; alerts are fetched through the push manager.
        return null;
    }

    @Override
    protected Map buildQueryParams()
    {
        return createParams();
    }

    /**
     * Calls the push manager to update this feed, or if {@code force} is true, forces a refresh regardless of stale-ness.
     */
    @Override
    public void refresh(boolean force) {

        // This override does not call LocationFeed's refresh, so no location check applies. A
        // fetch starts only when none is loading and it is forced or stale.
        if ((this.state == null || this.state != State.LOADING) && (force || needsRefresh())) {
            this.state = State.LOADING;
            PushManager2.getInstance().fetchAlertList(this.url, new PushManager2.ResultCallback() {

                @Override
                public void onResult(JsonObject response, IOException errorOrNull) {
                    if (errorOrNull == null) {
                        ThreadUtils.executeAsyncTask(new LocationAlertParser(LocationAlertFeed.this), new JsonObject[]{response});
                        // Stamped when the reply arrives, before the background parse has
                        // finished.
                        lastUpdated = new WDTDate();
                    } else {
                        Logger.debug("location alert list refresh failed: ");
                        // FAILED rather than LOADING, so the next refresh can fetch again.
                        state = State.FAILED;
                        errorMessage = errorOrNull.getLocalizedMessage();
                    }
                }
            });
        }
    }

    @Override
    protected void onResponse(Object responseBytes, String error) {
        // Not used; alerts are fetched through the push manager.
    }

    public ArrayList<WDTAlert> getAlerts() {
        return alerts;
    }

    public int getAlertCount() {
        return alerts != null ? alerts.size() : 0;
    }

    /**
     * Parses location alerts on a background thread.
     */
    private static class LocationAlertParser extends AsyncTask {
        /**
         * Weak so a pending parse does not keep a discarded feed alive; if the feed is gone, the
         * results are dropped.
         */
        private WeakReference<LocationAlertFeed> feedRef;

        LocationAlertParser(LocationAlertFeed feed) {
            feedRef = new WeakReference<LocationAlertFeed>(feed);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseAlerts((JsonObject[])params);
        }

        @Override
        protected void onPostExecute(Object alerts) {
            onAlertsLoaded((ArrayList<WDTAlert>) alerts);
        }

        protected ArrayList<WDTAlert> parseAlerts(JsonObject... params) {
            JsonArray inputs = null;
            WDTAlert alert = null;
            JsonObject input = null;
            String type = null;
            String id = null;
            String end = null;
            String audio = null;
            String iconCode = null;
            String bounds = null;
            ArrayList<WDTAlert> alerts = null;
            JsonObject json = params[0];

            alerts = new ArrayList<>();

            // A null reply gives an empty list; otherwise each OUTPUT entry becomes one alert
            // built from its upper-case fields.
            if (json != null) {
                inputs = JsonUtils.getJsonArray(json, "OUTPUT");
                for (int i = 0; i < inputs.size(); ++i) {
                    input = JsonUtils.getObjectAt(inputs, i);
                    type = JsonUtils.getString(input, "TYPE");
                    id = JsonUtils.getString(input, "ID");
                    end = JsonUtils.getString(input, "END");
                    audio = JsonUtils.getString(input, "AUDIO");
                    iconCode = JsonUtils.getString(input, "ICON_CODE");
                    bounds = JsonUtils.getString(input, "BOUNDS");

                    alert = new WDTAlert(id, type, iconCode, audio, end, bounds);
                    alerts.add(alert);
                }
            }

            return alerts;
        }

        protected void onAlertsLoaded(ArrayList<WDTAlert> alerts) {
            LocationAlertFeed feed = feedRef.get();
            if (feed != null) {
                if (alerts != null) {
                    // An unchanged result leaves the list and observers untouched.
                    if (!feed.alerts.equals(alerts)) {
                        feed.alerts.clear();
                        feed.alerts.addAll(alerts);
                        feed.setChanged();
                        feed.notifyObservers(feed.alerts);
                    }
                }
                // DONE is set whether or not the alerts changed, releasing the LOADING guard in
                // refresh.
                feed.state = State.DONE;
            }

        }
    }

}
