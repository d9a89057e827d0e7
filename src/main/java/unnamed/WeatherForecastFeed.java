/*
 * Requests a plist XML forecast for the feed's location, rounded to two decimals, and parses it
 * into location info, a current observation and a list of daily forecasts. Each daily entry also
 * collects the hourly forecasts that fall on its day in the location's time zone. An error reply
 * clears all of these; a successful parse replaces them and notifies observers. Values are
 * formatted through a UnitFormatter set from the user's unit preference, and the static helpers
 * use "--" to stand for a missing number.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.prefs.UnitPrefs;
import com.valteno.android.common.xml.PlistParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the weather forecast for a given location
 */

public class WeatherForecastFeed extends LocationFeed
{
    private ForecastLocation locationInfo;
    private UnitFormatter   formatter;
    private Observation     current;
    private ArrayList<DailyForecast> daily;
    private String          units;

    /**
     * Shared by all instances; when set, its entries are copied into every request before the
     * fixed keys overwrite any that overlap.
     */
    private static ConfigMap cachedParams;

    public static String formatNumber(Number number) {
        // With "%.0f", 2.6 gives "3"; integer types use toString, so 7 gives "7", and null gives
        // "--".
        return formatNumber(number, "%.0f");
    }

    public static String formatNumber(Number number, String formatStr) {
        String  formatted = "--";
        if (number != null) {
            // Only Double and Float go through the format string; other Number types use toString.
            if (number instanceof Double || number instanceof Float) {
                formatted = String.format(Locale.US, formatStr, number);
            } else {
                formatted = number.toString();
            }
        }

        return (formatted == null) ? "--" : formatted;
    }

    public static boolean hasValue(String str) {
        // False for blank strings and for the "--" placeholder that formatNumber returns for null.
        return StringUtils.hasValue(str) && !"--".equals(str);
    }

    public WeatherForecastFeed(LatLng location) {
        super(location);

        // The request always asks for "us" units, while the formatter takes the system from the
        // user's preference.
        this.formatter = new UnitFormatter("us");
        this.formatter.setUnitSystem(UnitPrefs.getUnitSystem());
    }


    public Observation getCurrent() {
        return current;
    }

    public List<DailyForecast> getDaily() {
        return this.daily;
    }

    public DailyForecast findDaily(WDTDate date) {
        DailyForecast   found = null;
        if (this.daily != null && this.daily.size() != 0) {
            for(DailyForecast daily : this.daily) {
                // Returns the last daily entry on the same day in the location's time zone, or
                // null. A non-null daily list comes from the same parse that set locationInfo.
                if (date.isSameDay(daily.getDate(), this.locationInfo.getTimeZone())) {
                    found = daily;
                }
            }
        }
        return found;
    }

    @Override
    protected String getUrl() {
        // Do not create a request if calling too early
        return (this.location == null) ? null : "http://weather.feeds.example/feeds/mobile/mega2.php";
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        HashMap<String, String> params = null;

        // Do not create a request if we are missing an important param
        if (this.location != null) {
            if (cachedParams != null) {
                // 'clone' is a shallow copy, but this is okay.
                params = (HashMap<String, String>)cachedParams.clone();
            } else {
                params = new HashMap<String, String>();
            }

            // Two decimals in US locale, so 40.7128 becomes "40.71".
            String lat = String.format(Locale.US, "%.2f", this.location.latitude);
            String lon = String.format(Locale.US, "%.2f", this.location.longitude);
            params.put("FORMAT","plistxml");
            params.put("TIMEZONE", "LOCAL");
            params.put("UNITS", "us");
            params.put("LAT", lat);
            params.put("LON", lon);
        }

        // Null when no location is set, matching getUrl.
        return params;
    }

    @Override
    protected void onResponse(Object bytes, String errorMessage) {
        if (errorMessage != null) {
            // All parsed values are cleared, so the getters return null after an error.
            this.locationInfo = null;
            this.current = null;
            this.daily = null;
            this.units = null;
        } else {
            DateFormatter               dateFormat;
            HashMap<String, Object>     node;
            List<HashMap<String, Object>>  nodes;
            InputStream                 stm;

            // With no error, the bytes are taken to be present.
            stm = new ByteArrayInputStream((byte[])bytes);

            PlistParser parser = new PlistParser(stm);
            LinkedHashMap<String, Object> rootDict = parser.getRootDict();
            if (stm != null) {
                try {
                    stm.close();
                } catch (IOException e) {
                    // Closing a byte array stream does nothing
                }
            }

            // A reply that yields no root dict keeps the previous data and notifies no one.
            if (rootDict != null) {
                this.units = (String)rootDict.get("units");

                node = (HashMap<String, Object>)rootDict.get("location");
                // Location info is parsed first because the current, daily and hourly dates are
                // read in its time zone.
                this.locationInfo = new ForecastLocation(node);

                node = (HashMap<String, Object>)rootDict.get("current");
                dateFormat = new DateFormatter("yyyy-MM-dd HH:mm:ss", this.locationInfo.getTimeZone());
                this.current = new Observation(node, dateFormat, this.formatter);

                ArrayList<DailyForecast> daily = new ArrayList<DailyForecast>();

                nodes = (List<HashMap<String, Object>>)rootDict.get("daily");
                for(HashMap<String, Object> dailyNode : nodes)
                {
                    dateFormat = new DateFormatter("M/d/yyyy hh:mm a", this.locationInfo.getTimeZone());
                    DailyForecast day = new DailyForecast(dailyNode, dateFormat, this.formatter);
                    daily.add(day);
                }

                nodes =(List<HashMap<String, Object>>)rootDict.get("hourly");
                for(HashMap<String, Object> hourlyNode : nodes )
                {
                    dateFormat = new DateFormatter("h a", this.locationInfo.getTimeZone());
                    HourlyForecast hourly = new HourlyForecast(hourlyNode, dateFormat, this.formatter);

                    // Each hourly entry is attached to every daily entry on the same day; hours on
                    // no listed day are dropped.
                    for(DailyForecast day : daily) {
                        if (hourly.getTime().isSameDay(day.getDate(), this.locationInfo.getTimeZone())) {
                            day.addPeriod(hourly);
                        }
                    }
                }

                // The daily list is published only after the hours are attached.
                this.daily = daily;

                setChanged();
                // Observers get no argument and read the new values through the getters.
                notifyObservers();
            }

        }
    }


}
