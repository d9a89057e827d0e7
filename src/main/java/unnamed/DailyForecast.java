/*
 * Holds one day of forecast data read from a key-value map, with temperatures stored in Fahrenheit
 * and wind in mph, plus hourly periods added afterward. The temperature getters convert to Celsius
 * or keep Fahrenheit according to UnitPrefs. describe joins the day name, description, high, low
 * and precipitation sentences into one spoken-style summary.
 */
package unnamed;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.prefs.UnitPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DailyForecast {

    private String summaryDate;

    private WDTDate date;
    private WDTDate sunriseTime;
    private WDTDate sunsetTime;

    private String windDir;
    private String wx;
    private String textDescription;

    private String wxIconText;
    private String iconCode;

    private Number maxTemp;
    private Number minTemp;

    private Number apparentTemp;

    private Number windSpeed;

    private Number maxWindSpeed;
    private Number minWindSpeed;

    private Number pop;

    /**
     * Starts empty and is filled only through addPeriod; getPeriods hands out this same list, so
     * changes made through it show here.
     */
    private ArrayList<HourlyForecast> periods;

    public UnitFormatter converter;

    public DailyForecast(HashMap<String, Object> data, DateFormatter formatter, UnitFormatter converter) {

        ConfigMap map = ConfigMap.of(data);

        this.summaryDate = map.getString("summary_date");
        // summary_date must have at least three '/'-separated parts, passed to WDTDate in their
        // order; fewer parts throw ArrayIndexOutOfBoundsException, and a missing value throws on
        // split.
        String[] dateParts = map.getString("summary_date").split("/");
        // Sunrise and sunset arrive as times only; joining each to the summary date with a space
        // gives formatter.parseToDate a full date-time string.
        String sunriseDate = String.format("%s %s", this.summaryDate, map.getString("sunrise"));
        String sunsetDate = String.format("%s %s", this.summaryDate, map.getString("sunset"));

        this.date = new WDTDate(dateParts[0], dateParts[1], dateParts[2], formatter.getZone());
        this.sunriseTime = formatter.parseToDate(sunriseDate);
        this.sunsetTime = formatter.parseToDate(sunsetDate);

        this.windDir = map.getString("wnd_dir");
        this.wx = map.getString("wx");
        this.textDescription = map.getString("text_description");

        this.wxIconText = map.getString("wx_icon_text");
        this.iconCode = map.getString("icon_code");

        this.maxTemp = map.getDouble("max_temp_F");
        this.minTemp = map.getDouble("min_temp_F");
        this.apparentTemp = map.getDouble("apparent_temp_F");

        this.windSpeed = map.getDouble("wnd_spd_mph");
        this.maxWindSpeed = map.getDouble("max_wnd_spd_mph");
        this.minWindSpeed = map.getDouble("min_wnd_spd_mph");

        this.pop = map.getDouble("pop");

        this.periods = new ArrayList<HourlyForecast>();
        this.converter = converter;

    }

    public void addPeriod(HourlyForecast period) {
        this.periods.add(period);
    }

    public List<HourlyForecast> getPeriods() {
        return this.periods;
    }

    public WDTDate getDate() {
        return this.date;
    }

    public WDTDate getSunrise() {
        return this.sunriseTime;
    }

    public WDTDate getSunset() {
        return this.sunsetTime;
    }

    public String getDayName() {
        return this.date.getDayName();
    }

    public String getWx() {
        return this.wx;
    }

    public String getIconCode() {
        return this.iconCode;
    }

    public String getMinTemp() {
        // The stored value is always treated as Fahrenheit; metric users get it converted to
        // Celsius by the converter.
        UnitConverter.TemperatureScale toScale = UnitPrefs.isMetric() ?
                UnitConverter.TemperatureScale.CELSIUS : UnitConverter.TemperatureScale.FAHRENHEIT;
        return this.converter.formatTemperature(this.minTemp, UnitConverter.TemperatureScale.FAHRENHEIT, toScale);
    }

    public Number getMinTempNumber() {
        return this.minTemp;
    }

    public String getMaxTemp() {
        UnitConverter.TemperatureScale toScale = UnitPrefs.isMetric() ?
                UnitConverter.TemperatureScale.CELSIUS : UnitConverter.TemperatureScale.FAHRENHEIT;
        return this.converter.formatTemperature(this.maxTemp, UnitConverter.TemperatureScale.FAHRENHEIT, toScale);
    }

    public Number getMaxTempNumber() {
        return this.maxTemp;
    }


    public Number getPop(){
        return this.pop;
    }

    private String getTextDescriptionText() {
        return String.format("%s.", this.textDescription);
    }

    private String getHighText() {
        String maxTemp = this.getMaxTemp();
        return WeatherForecastFeed.hasValue(maxTemp) ? String.format("High of %s\u00ba.", maxTemp) : "";
    }

    private String getLowText() {
        String minTemp = this.getMinTemp();
        return WeatherForecastFeed.hasValue(minTemp) ? String.format("Low of %s\u00ba.", minTemp) : "";
    }

    private String getPopText() {
        String pop = WeatherForecastFeed.formatNumber(this.pop);
        // A formatted "0" gets its own sentence; another value, e.g. "30", gives "There is a 30%
        // chance of precipitation.", where %% writes a literal percent sign.
        return !WeatherForecastFeed.hasValue(pop) ? "" : (pop.equals("0") ? "There is no chance of precipitation." : String.format("There is a %s%% chance of precipitation.", pop));
    }

    /**
     * Parts are always joined with single spaces and the result ends with a space, so an empty
     * high, low or precipitation part leaves a doubled space.
     */
    public String describe() {
        return new StringBuilder(this.getDayName())
                .append(": ")
                .append(this.getTextDescriptionText())
                .append(" ")
                .append(this.getHighText())
                .append(" ")
                .append(this.getLowText())
                .append(" ")
                .append(this.getPopText())
                .append(" ").toString();
    }
}
