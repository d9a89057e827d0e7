package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;

/**
 * Abstract base class for doing fixed-location feeds.
 */

public abstract class LocationFeed extends BaseFeed {

    protected LatLng location;

    public LocationFeed(LatLng location) {
        this.location = location;
    }

    public void setLocation(LatLng location) {
        // Moving the feed resets its update time to the epoch, so the next refresh is treated as
        // stale.
        this.location = location;
        this.lastUpdated = WDTDate.epoch();
        this.state = State.DONE;

        // The feed is refreshed right away only while the app is in the foreground.
        if(WDTBaseApplication.getInstance().isInForeground())
            refresh(false);
    }

    /**
     * Overridden to check for empty locations and forbids the loading operation in that case.
     */

    @Override
    public void refresh(boolean force) {
        if (location != null) {
            super.refresh(force);
        } else {
            // With no location, a refresh reports an error through onResponse instead of loading.
            onResponse(null, "Location is not set.");
        }

    }
}
