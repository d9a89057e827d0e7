/*
 * Holds one weather observation read from a key-value map: parsed times, station, condition codes,
 * and readings in Fahrenheit, mph, inches and feet. Getters and sentence builders turn these into
 * spoken-style text. describeAll and describeShort join those sentences in two styles. A wind name
 * table and a time formatter are built on first use and shared by every instance.
 */
package unnamed;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.util.HashMap;

public class Observation {

    /**
     * Static and filled lazily by getWindDirectionNames; maps all sixteen compass codes to
     * lowercase names.
     */
    private static HashMap<String, String> windDirectionNames;
    private static DateFormatter timeFormatter;

    public WDTDate obsTime;

    public WDTDate sunriseTime;
    public WDTDate sunsetTime;

    public String station;

    /**
     * Kept as the raw compass code; getWindText prints it as is, while getWindSpeedText looks up
     * its spelled-out name.
     */
    private String windDir;
    public String weather;
    public String skyCover;

    public String wxIconText;
    public String iconCode;

    public Number temperature;
    public Number apparentTemp;
    public Number dewPoint;
    public Number humidity;

    public Number windSpeed;

    public Number gust;
    public Number pressure;
    public Number pressureTrend;
    public Number visibility;
    public Number visibilityMiles;
    public Boolean isDay;
    public UnitFormatter converter;

    public Observation(HashMap<String, Object> data, DateFormatter formatter, UnitFormatter converter) {
        ConfigMap map = ConfigMap.of(data);

        // Each time is parsed only when present, so a missing one leaves its field null instead of
        // passing null to the formatter.
        String obsTime = map.getString("ob_time");
        String sunriseTime = map.getString("sunrise");
        String sunsetTime = map.getString("sunset");

        if (obsTime != null) {
            this.obsTime = formatter.parseToDate(obsTime);
        }

        if (sunriseTime != null) {
            this.sunriseTime = formatter.parseToDate(sunriseTime);
        }

        if (sunsetTime != null) {
            this.sunsetTime = formatter.parseToDate(sunsetTime);
        }

        this.station = map.getString("stn");

        this.windDir = map.getString("wnd_dir");
        this.weather = map.getString("wx");
        this.skyCover = map.getString("sky_cover");

        this.wxIconText = map.getString("wx_icon_text");
        this.iconCode = map.getString("icon_code");

        this.temperature = map.getDouble("temp_F");
        this.apparentTemp = map.getDouble("apparent_temp_F");
        this.dewPoint = map.getDouble("dewp_F");
        this.humidity = map.getDouble("rh");

        this.windSpeed = map.getDouble("wnd_spd_mph");
        this.gust = map.getDouble("wnd_gst_mph");

        this.pressure = map.getDouble("sfc_pres_in");
        this.pressureTrend = map.getDouble("pres_trend_3hr");
        this.visibility = map.getDouble("visibility_ft");
        // A missing reading stays null, so getVisibilityText skips the sentence.
        if (visibility == null) { // no visibility reported
            this.visibilityMiles = null;
        } else {
            this.visibilityMiles = visibility.doubleValue() / 5280; // Convert feet to miles
        }
        String dayNight = map.getString("day_night");
        String day = map.getString("day");

        // isDay is true only when day_night equals day; day_night must be present or equals throws
        // NullPointerException.
        this.isDay = dayNight.equals(day);
        this.converter = converter;
    }


    public WDTDate getObsTime() {
        return obsTime;
    }

    public String getWindText() {

        // With a direction such as "NW" and a formatted speed "10", the text is "NW at 10 mph";
        // without a direction it is "10 mph".
        boolean hasWind = StringUtils.hasValue(this.windDir);
        String windSpeed = WeatherForecastFeed.formatNumber(this.windSpeed);

        return hasWind ? String.format("%s at %s mph", this.windDir, windSpeed) : String.format("%s mph", windSpeed);

    }

    public String getWeather() {
        return this.weather;
    }

    public String getIconCode() {
        return this.iconCode;
    }

    public Number getApparentTemp(){
        return this.apparentTemp;
    }

    /**
     * Not synchronized; the first call fills the shared static map and later calls reuse it.
     */
    private HashMap<String, String> getWindDirectionNames() {

        if (windDirectionNames == null) {
            windDirectionNames = new HashMap<String, String>();
            windDirectionNames.put("N", "north");
            windDirectionNames.put("NNE", "north northeast");
            windDirectionNames.put("NE", "northeast");
            windDirectionNames.put("ENE", "east northeast");
            windDirectionNames.put("E", "east");
            windDirectionNames.put("ESE", "east southeast");
            windDirectionNames.put("SE", "southeast");
            windDirectionNames.put("SSE", "south southeast");
            windDirectionNames.put("S", "south");
            windDirectionNames.put("SSW", "south southwest");
            windDirectionNames.put("SW", "southwest");
            windDirectionNames.put("WSW", "west southwest");
            windDirectionNames.put("W", "west");
            windDirectionNames.put("WNW", "west northwest");
            windDirectionNames.put("NW", "northwest");
            windDirectionNames.put("NNW", "north northwest");
        }

        return windDirectionNames;

    }

    /**
     * Empty when the feed gave no sunset; picks "was" or "is" by comparing sunset with the current
     * clock.
     */
    private String getSunsetText() {
        if (this.sunsetTime == null) {
            return "";
        }
        WDTDate sunset = new WDTDate(this.sunsetTime);
        String time = String.format(getTimeFormatter().format(sunset));
        String verb = sunset.isOlderThan(0) ? "was" : "is";

        return String.format("Sunset %s at %s.", verb, time);
    }

    public String getTemperatureText() {
        String temperature = WeatherForecastFeed.formatNumber(this.temperature);
        // When hasValue rejects the formatted reading, the sentence is empty.
        return WeatherForecastFeed.hasValue(temperature) ? String.format("The temperature is %s\u00ba.", temperature) : "";

    }

    /**
     * Same check as getTemperatureText, but says "degrees" instead of º, for the describeAll text.
     */
    public String getTemperatureDegreesText() {
        String temperature = WeatherForecastFeed.formatNumber(this.temperature);
        return WeatherForecastFeed.hasValue(temperature) ? String.format("The temperature is %s degrees.", temperature) : "";
    }

    public String getWindSpeedText() {
        // A code missing from the table, or a null windDir, gives a null name and is treated as no
        // direction.
        String directionName = this.getWindDirectionNames().get(this.windDir);

        // Picks one of four sentences by which parts are known: "NW" and 12.6 give "The wind is
        // from the northwest at 13 miles per hour." because %.0f rounds, and with neither part the
        // wind is called calm.
        if (directionName != null && this.windSpeed != null) {
            return String.format("The wind is from the %s at %.0f miles per hour.", directionName, this.windSpeed.doubleValue());
        } else if (directionName != null) {
            return String.format("The wind is from the %s.", directionName);
        } else if (this.windSpeed != null) {
            return String.format("The wind speed is %.0f miles per hour.", this.windSpeed.doubleValue());
        } else {
            return "The wind is calm.";
        }
    }

    private String getHumidityText() {
        String humidity = WeatherForecastFeed.formatNumber(this.humidity);
        return WeatherForecastFeed.hasValue(humidity) ? String.format("The relative humidity is %s%%.", humidity) : "";
    }

    /**
     * Spells out "percent" for describeAll, where getHumidityText uses the % sign.
     */
    private String getHumidityPercentText() {
        String humidity = WeatherForecastFeed.formatNumber(this.humidity);
        return WeatherForecastFeed.hasValue(humidity) ? String.format("The relative humidity is %s percent.", humidity) : "";
    }

    private String getGustText() {
        String gust = WeatherForecastFeed.formatNumber(this.gust);
        return WeatherForecastFeed.hasValue(gust) ? String.format("The wind gust is %s miles per hour.", gust) : "";
    }

    private String getVisibilityText() {
        // Uses the mile value worked out in the constructor, e.g. 10560 feet gives 2 miles.
        String visibility = WeatherForecastFeed.formatNumber(this.visibilityMiles);
        return WeatherForecastFeed.hasValue(visibility) ? String.format("Visibility is %s miles.", visibility) : "";
    }

    private String getDewPointText() {
        String dewPoint = WeatherForecastFeed.formatNumber(this.dewPoint);
        return WeatherForecastFeed.hasValue(dewPoint) ? String.format("The dew point is %s\u00ba.", dewPoint) : "";
    }

    private String getDewPointDegreesText() {
        String dewPoint = WeatherForecastFeed.formatNumber(this.dewPoint);
        return WeatherForecastFeed.hasValue(dewPoint) ? String.format("The dew point is %s degrees.", dewPoint) : "";
    }

    /**
     * Passes "%.2f" so pressure keeps two decimals, unlike the other readings.
     */
    private String getPressureText() {
        String pressure = WeatherForecastFeed.formatNumber(this.pressure, "%.2f");
        return WeatherForecastFeed.hasValue(pressure) ? String.format("The barometric pressure is %s inches.", pressure) : "";
    }

    /**
     * Uses spelled-out units, three-space separators and the sunset sentence; an empty part still
     * leaves its separators.
     */
    public String describeAll() {
        return getTemperatureDegreesText() + "   " +
                getWindSpeedText() + "   " +
                getHumidityPercentText() + "   " +
                getGustText() + "   " +
                getVisibilityText() + "   " +
                getDewPointDegreesText() + "   " +
                getPressureText() + "   " +
                getSunsetText();
    }

    /**
     * Uses º and % symbols, single spaces and no sunset sentence; the wind sentence is never
     * empty, so it always appears.
     */
    public String describeShort() {
        return getTemperatureText() + " " +
                getWindSpeedText() + " " +
                getHumidityText() + " " +
                getGustText() + " " +
                getVisibilityText() + " " +
                getDewPointText() + " " +
                getPressureText();
    }

    /**
     * Lazily builds one shared "h:mm a" formatter, giving times such as "5:07 PM".
     */
    private DateFormatter getTimeFormatter() {
        if (timeFormatter == null) timeFormatter = new DateFormatter("h:mm a");
        return timeFormatter;
    }
}
