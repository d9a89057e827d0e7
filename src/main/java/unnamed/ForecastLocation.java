/*
 * Reads a place's coordinates, names and time zone string from a key-value map; getTimeZone
 * returns the Java time zone that UsTimeZone builds from that string.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.UsTimeZone;

import java.util.HashMap;
import java.util.TimeZone;

public class ForecastLocation {

    private LatLng coordinates;
    private String city;
    private String timezone;
    private String region;
    private String country;
    private String zipcode;

    private UsTimeZone timeZoneHolder;

    public ForecastLocation(HashMap<String, Object> data) {
        ConfigMap map = ConfigMap.of(data);

        Double lat = map.getDouble("lat");
        Double lon = map.getDouble("lon");

        // Coordinates stay null unless both lat and lon are present.
        if(lat != null && lon != null) {
            this.coordinates = new LatLng(lat, lon);
        }

        this.city = map.getString("city");
        this.timezone = map.getString("timezone");
        this.region = map.getString("region");
        this.country = map.getString("country");
        this.zipcode = map.getString("zipcode");

        // Built once here, so each getTimeZone call only delegates to this holder.
        this.timeZoneHolder = new UsTimeZone(this.timezone);
    }

    public TimeZone getTimeZone() {
        return this.timeZoneHolder.getTimeZone();
    }
}
