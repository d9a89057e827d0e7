/*
 * Builds a fixed map bounding box and turns a geocoded Address into short display text with a
 * localized state name.
 */
package unnamed;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public final class LocationUtils {

    private static final int TWO_MINUTES_MS = DateUtils.millisPerMinute * 2;

    /**
     * The four corners span latitudes 24 to 50 and longitudes -128 to -60. The builder returns the
     * smallest box holding every included point.
     */
    public static LatLngBounds getUsBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng topLeft = new LatLng(50, -128);
        LatLng topRight = new LatLng(50, -60);
        LatLng bottomLeft = new LatLng(24, -128);
        LatLng bottomRight = new LatLng(24, -60);

        builder.include(topLeft);
        builder.include(topRight);
        builder.include(bottomLeft);
        builder.include(bottomRight);

        return builder.build();
    }

    /**
     * Formats address into the suggestion text localized if possible.
     */
    public static String formatAddress(Address address) {
        String city = address.getLocality();
        String state = address.getAdminArea();

        // Convert state into localized string
        if (state != null) {
            // The state name is turned into a resource key, so "New York" becomes "new_york". An
            // unmatched key makes getStringByName return an empty string, and the text becomes the
            // city followed by a space.
            state = ResourceUtils.getStringByName(state.replace(' ', '_')
                    .toLowerCase(Locale.US));
        }

        String suggestion = null;
        if (city != null && state != null) {
            // Without a city the result is null, even if the state is known.
            suggestion = String.format("%s %s", city, state);
        } else if (city != null) {
            suggestion = city;
        }
        return suggestion;
    }
}
