/*
 * Location feed whose refresh hands off to AlertManager instead of building a URL request here. A
 * change of location clears the manager's loading flag so the next refresh fetches anew.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.location.LocationCodec;

import java.util.Map;

public class AlertsFeed extends LocationFeed {

    private String lastLocationKey;

    @Override
    public void setLocation(LatLng value) {
        String nextLocation = LocationCodec.encode(value);
        // The first location, with no previous key, causes no reset; only a different encoded key
        // does.
        if (lastLocationKey != null && !lastLocationKey.equals(nextLocation)) {
            AlertManager.getInstance().reset();
        }
        lastLocationKey = nextLocation;
        super.setLocation(value);
    }

    @Override
    public void refresh(boolean force) {
        AlertManager.getInstance().fetchAlerts();
    }

    @Override
    protected String getUrl() {
        return null;
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        return null;
    }

    @Override
    protected void onResponse(Object responseBytes, String errorMessage) {

    }

    protected AlertsFeed() {
        super(null);
    }

}
