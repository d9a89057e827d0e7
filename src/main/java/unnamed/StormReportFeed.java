/*
 * Requests storm reports for the last three hours within a bounding box, taken from setBounds or
 * built around the feed's location, and parses the JSON reply's OUTPUT array into WDTStormReport
 * objects. Observers receive the new list only when it differs from the held reports. An error, an
 * unparseable reply or a missing array leaves the held list and observers untouched.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Feed of storm reports from the past 3 hours, around a location or within given bounds.
 */
public class StormReportFeed extends LocationFeed {
    /**
     * Null until setBounds; once set it is used instead of the box around the location.
     */
    private LatLngBounds bounds;
    /**
     * Last distinct report list, compared with each new reply to decide whether to notify.
     */
    private ArrayList<WDTStormReport> reports = new ArrayList<WDTStormReport>();

    public StormReportFeed(LatLng location) {
        super(location);
    }

    @Override
    protected String getUrl() {
        return "http://weather.feeds.example/feeds/mobile/lsrbb";
    }

    protected HashMap<String, String> createParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("HOURS", "3");

        LatLngBounds bounds;

        // Without explicit bounds the box spans about 160 km around the location, as boundsAround
        // computes.
        bounds = this.bounds != null ? this.bounds : boundsAround(this.location);

        // Locale.US keeps the decimal point a dot. The order is south latitude, west longitude,
        // north latitude, east longitude, each with six decimals, e.g.
        // "40.000000,-75.500000,41.000000,-74.500000".
        params.put("BB", String.format(Locale.US, "%f,%f,%f,%f", bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude));

        return params;
    }

    @Override
    protected Map buildQueryParams()
    {
        return createParams();
    }

    @Override
    protected void onResponse(Object responseBytes, String errorMessage) {
        // Parse and notify
        ArrayList<WDTStormReport> reports = null;
        ArrayList<WDTStormReport> clone;
        boolean contentChanged = false;
        JsonObject response = null;
        JsonObject json = null;
        JsonArray array = null;
        if (responseBytes != null && errorMessage == null) {
            json = JsonUtils.parseObjectBytes((byte[])responseBytes);
            if (json != null) {
                array = JsonUtils.getJsonArray(json, "OUTPUT");
                if (array != null) {
                    reports = new ArrayList<WDTStormReport>(array.size());

                    // Array elements that are not objects are skipped rather than failing the
                    // whole reply.
                    for (JsonElement element : array) {
                        response = JsonUtils.asJsonObjectOrNull(element);
                        if (response != null) {
                            reports.add(parseReport(response));
                        }
                    }
                    // The clone is stored while observers receive the list just built.
                    clone = (ArrayList<WDTStormReport>) reports.clone();
                    if (!this.reports.equals(clone)) {
                        contentChanged = true;
                        this.reports = clone;
                    }
                } else {
                    // A reply without OUTPUT changes nothing.
                    reports = null;
                    contentChanged = false;
                }
            } else {
                contentChanged = false;
            }
        } else {
            contentChanged = false;
        }

        if (contentChanged) {
            setChanged();
            notifyObservers(reports);
        }
    }

    private WDTStormReport parseReport(JsonObject json) {

        DateFormatter formatter;
        WDTStormReport report;
        double lat;
        double lon;
        String magStr;

        // A new formatter is built for each report.
        formatter = new DateFormatter("yyyy-MM-dd HH:mm:ss", null);
        report = new WDTStormReport();

        report.setIdentifier(JsonUtils.getInt(json, "ID"));
        lat = JsonUtils.getDouble(json, "LAT");
        lon = JsonUtils.getDouble(json, "LON");
        report.setLocation(new LatLng(lat, lon));
        report.setDate(formatter.parseToDate(JsonUtils.getString(json, "EVENT_DATE")));
        report.setSource(JsonUtils.getString(json, "SITE"));
        report.setTitle(JsonUtils.getString(json, "EVENT"));
        report.setDescription(JsonUtils.getString(json, "LOCATION"));
        report.setCounty(JsonUtils.getString(json, "COUNTY"));
        report.setState(JsonUtils.getString(json, "STATE"));
        report.setCity(JsonUtils.getString(json, "UNITS"));
        report.setPostalCode(JsonUtils.getString(json, "SOURCE"));
        report.setNote(JsonUtils.getString(json, "COMMENTS"));

        magStr = JsonUtils.getString(json, "MAG");
        // A missing magnitude leaves the report's default.
        if (magStr != null) {
            report.setMagnitude(Double.valueOf(magStr));
        }
        // Confirmed only when MEAS_EST is exactly "M"; any other value or a missing one gives
        // false.
        report.setConfirmed(Boolean.valueOf("M".equals(JsonUtils.getString(json, "MEAS_EST"))));

        return report;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        // Moving the location to the box's center keeps it non-null, so LocationFeed's refresh
        // proceeds. Setting bounds does not refresh by itself.
        this.location = bounds.getCenter();
    }

    private LatLngBounds boundsAround(LatLng point)
    {
        // Box reaching about 160 km from the point in each direction

        float earthRadiusKm = 6371;
        double distanceKm = 160;

        // Longitude degrees are widened by 1/cos(latitude): 160/6371 rad is about 1.44 degrees, so
        // at 60 degrees latitude, where cos is 0.5, the box spans about 2.88 degrees each way.
        final double lon1 = point.longitude
                - Math.toDegrees(distanceKm / earthRadiusKm / Math.cos(Math.toRadians(point.latitude)));

        final double lon2 = point.longitude
                + Math.toDegrees(distanceKm / earthRadiusKm / Math.cos(Math.toRadians(point.latitude)));

        // Latitude offsets use no cosine, so the box reaches about 1.44 degrees north and south
        // everywhere.
        final double lat1 = point.latitude - Math.toDegrees(distanceKm / earthRadiusKm);
        final double lat2 = point.latitude + Math.toDegrees(distanceKm / earthRadiusKm);

        return new LatLngBounds(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
    }
}
