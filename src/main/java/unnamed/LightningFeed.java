/*
 * Reports whether lightning is recorded for one target id by reading a process-wide singleton
 * cache instead of requesting its own data. The cache is switched on or off through
 * setFeedEnabled. It fetches a list of alertable entries through the push manager, keys each entry
 * by its targetId and notifies its observers after every reply. Each feed subscribes through a
 * weak observer when built, compares the cache's lightning flag and strike time for its target
 * with its own copies, and notifies its own observers only when one of them changed. Refreshing
 * any feed refreshes the shared cache, while building a feed or moving one invalidates it.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.location.LocationCodec;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.TimeZone;

public class LightningFeed extends LocationFeed
{
    /**
     * Strike time read from the cache for the target at the last error-free update; null until the
     * first one.
     */
    private WDTDate             lastStrikeTime;
    /**
     * Lightning flag for the target from the last error-free update; false until then.
     */
    private boolean             lightning;
    /**
     * Created once by observeCache; the null check there keeps a feed from subscribing to the
     * cache twice.
     */
    private WeakObserver        observer;
    /**
     * Encoded form of the current location, so setLocation can tell a real move from a repeat of
     * the same place.
     */
    private String              locationKey;
    /**
     * Key looked up in the cache; while it is null or empty the cache reports no lightning and an
     * epoch strike time.
     */
    private String              targetId;

    // BaseFeed overrides

    @Override
    protected Map buildQueryParams() {
        // createParams returns null, so this feed builds no query of its own.
        return createParams();
    }

    // Static methods

    public static void setFeedEnabled(boolean enabled) {
        LightningFeedCache  cache;

        // The cache is one shared instance, so this switch applies to every lightning feed at
        // once; while it is off, refresh clears the strikes instead of fetching.
        cache = LightningFeedCache.getInstance();
        cache.setEnabled(enabled);
    }

    // Construction methods

    public LightningFeed(LatLng location)
    {
        super(location);
        locationKey = LocationCodec.encode(location);
        // Clearing the cache's in-progress flag lets the next refresh start a fetch even if an
        // earlier one has not answered.
        LightningFeedCache.getInstance().invalidate();
        observeCache();
    }

    private void observeCache() {
        final LightningFeedCache    cache;

        cache = LightningFeedCache.getInstance();
        // The listener is registered once per feed and runs on every notification the cache sends.
        if (observer == null) {
            this.observer = new WeakObserver(this);
            this.observer.subscribe(cache, new WeakObserver.Listener() {
                @Override
                public void onUpdate(Observable observable, Object o) {
                    WDTDate cacheStrikeTime;
                    boolean lightningDidChange;
                    boolean wasChanged;

                    // Replies that carried an error are skipped, so a failed fetch leaves the
                    // feed's flag, time and lastUpdated as they were.
                    if (cache.getErrorMessage() == null) {
                        cacheStrikeTime = cache.getStrikeTime(targetId);
                        lightningDidChange = cache.hasStrikeFor(targetId) != lightning;
                        // A non-null strike time that differs from the stored one is a change on
                        // its own; otherwise only a flipped flag counts. With 10:00 stored and
                        // 10:05 cached, observers are told even if the flag stayed true; an equal
                        // time with an unchanged flag tells no one.
                        wasChanged = (cacheStrikeTime == null || cacheStrikeTime.equals(lastStrikeTime))
                            ? lightningDidChange : true;
                        lightning = cache.hasStrikeFor(targetId);
                        lastStrikeTime = cache.getStrikeTime(targetId);
                        // Takes the cache's refresh time, which moves forward only on a successful
                        // fetch.
                        lastUpdated = cache.getLastRefreshed();
                        if (wasChanged) {
                            setChanged();
                            notifyObservers();
                        }
                    }
                }
            });
        }
    }

    // Public methods

    public void setTargetId(String targetId) {
        // Takes effect at the next cache notification; it neither re-reads the cache nor notifies.
        this.targetId = targetId;
    }

    @Override
    public void setLocation(LatLng location) {
        String  loc;

        loc = LocationCodec.encode(location);
        // An unchanged encoding leaves the cache alone; only a different one invalidates it.
        if (locationKey != null && !locationKey.equals(loc)) {
            LightningFeedCache.getInstance().invalidate();
        }
        locationKey = loc;
        // LocationFeed resets lastUpdated and state and, in the foreground, calls refresh(false),
        // which here refreshes the shared cache.
        super.setLocation(location);
    }

    public boolean getLightning() {
        return lightning;
    }

    public WDTDate getLastStrikeTime() {
        return lastStrikeTime;
    }

    // Feed methods

    @Override
    protected String getUrl() {
        // Not used; lightning data comes from the shared cache.
        return null;
    }

    protected HashMap<String, String> createParams()
    {
        // Not used; lightning data comes from the shared cache.
        return null;

    }

    @Override
    public void refresh(boolean force) {
        // Ignores force and skips LocationFeed's location check; each call goes to the shared
        // cache, which ignores it while a fetch is outstanding.
        LightningFeedCache.getInstance().refresh();
    }

    @Override
    protected void onResponse(Object responseBytes, String errorMessage) {
        // Not used; lightning data comes from the shared cache.
    }

    // Private types

    private static class LightningFeedCache extends Observable {

        // Private state

        private static LightningFeedCache   instance;

        /**
         * False until setFeedEnabled(true). It is read before fetching and again when the reply
         * arrives, so switching off in between discards that reply's entries.
         */
        private boolean                     enabled;
        /**
         * Set while a fetch is outstanding so further refresh calls start no new one; cleared by
         * the reply or by invalidate.
         */
        private boolean                     refreshing;
        /**
         * Text of the last fetch's IOException; reset to null at the start of every reply.
         */
        private String                      errorMessage;
        private WDTDate                     lastRefreshed;
        /**
         * Maps each targetId to its JSON entry; null before the first reply and after a refresh
         * while disabled.
         */
        private ConfigMap strikesById;

        private DateFormatter               dateFormat;

        // Public static methods

        public static synchronized LightningFeedCache getInstance()
        {
            // Synchronized so that concurrent first calls create and initialize a single instance.
            if (instance == null) {
                instance = new LightningFeedCache();
                instance.initialize();
            }
            return instance;
        }

        // Private methods

        private void initialize()
        {
            // The pattern carries no zone, so strike times are read as UTC.
            this.dateFormat = new DateFormatter("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));
            this.lastRefreshed = WDTDate.epoch();
        }

        // Property accessors

        public WDTDate getLastRefreshed() {
            return lastRefreshed;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        // Public methods

        public void refresh() {

            // Disabled: drop the strikes and reset the refresh time without fetching or notifying.
            if (!this.enabled) {
                this.strikesById = null;
                this.lastRefreshed = WDTDate.epoch();
            } else if (!refreshing) {
                // Set before the call so that refreshes arriving during the fetch are ignored.
                refreshing = true;
                PushManager2.getInstance().fetchLightningAlertList(new PushManager2.ResultCallback() {
                    @Override
                    public void onResult(JsonObject responseObjectOrNull, IOException errorOrNull) {
                        JsonArray       targets;
                        JsonObject      target;
                        String          targetId;
                        ConfigMap    strikesById;

                        refreshing = false;
                        errorMessage = null;

                        // Built locally and published only on success, so a failed reply never
                        // replaces the entries seen so far.
                        strikesById = new ConfigMap();

                        if (errorOrNull == null && responseObjectOrNull != null && enabled) {
                            targets = JsonUtils.getJsonArray(responseObjectOrNull, "alertableIds");
                            // A reply without the array lists no location with lightning.
                            for (int i = 0; targets != null && i < targets.size(); ++i) {
                                target = JsonUtils.getObjectAt(targets, i);
                                if (target != null) {
                                    targetId = JsonUtils.getString(target, "targetId");
                                    if (targetId != null) {
                                        // Entries that are not objects or lack a targetId are
                                        // skipped; a repeated targetId keeps the later entry.
                                        strikesById.put(targetId, target);
                                    }
                                }
                            }

                            LightningFeedCache.this.strikesById = strikesById;
                            // The refresh time advances only on success.
                            lastRefreshed = new WDTDate();
                        } else if (errorOrNull != null) {
                            // A failed fetch keeps the last known strikes, and its error tells the
                            // feeds to keep their state.
                            errorMessage = errorOrNull.toString();
                        } else {
                            // No error but no response, or switched off meanwhile: the strikes
                            // become empty and the refresh time stays.
                            LightningFeedCache.this.strikesById = new ConfigMap();
                        }

                        // Observers are told after every reply, errors included; feeds check
                        // getErrorMessage to ignore failures.
                        setChanged();
                        notifyObservers(strikesById);
                    }
                });
            }
        }

        public boolean hasStrikeFor(String targetId)
        {
            boolean lightning = false;
            JsonObject strikeDict;

            // Null or empty ids and ids without an entry give false; otherwise the entry's
            // lightning field decides.
            if (!StringUtils.isEmptyOrNullString(targetId)) {
                strikeDict = (JsonObject) this.strikesById.get(targetId);
                if (strikeDict != null) {
                    lightning = JsonUtils.getBoolean(strikeDict, "lightning");
                }
            }
            return lightning;
        }

        public WDTDate getStrikeTime(String targetId) {

            // The epoch is returned for an empty id, a missing entry or a blank time; otherwise
            // the parsed time.
            WDTDate strikeTime = WDTDate.epoch();
            JsonObject strikeDict;
            String lastStrikeTimeString;

            if (!StringUtils.isEmptyOrNullString(targetId)) {
                strikeDict = (JsonObject) this.strikesById.get(targetId);
                if (strikeDict != null) {
                    lastStrikeTimeString = JsonUtils.getString(strikeDict, "last_strike_time");
                    if (StringUtils.hasValue(lastStrikeTimeString)) {
                        strikeTime = this.dateFormat.parseToDate(lastStrikeTimeString);
                    }
                }
            }
            return strikeTime;
        }

        public void invalidate()
        {
            // Only the in-progress flag is cleared; stored strikes and the refresh time stay, and
            // a reply still outstanding is applied when it arrives.
            if (refreshing) {
                Logger.debug("Lightning Feed feed invalidated while refresh in progress.");
            }

            refreshing = false;
        }
    }
}
