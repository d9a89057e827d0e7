/*
 * Holds one hour of forecast data read from a key-value map: a time built from the UTC epoch in
 * the formatter's zone, Fahrenheit temperatures, mph wind and condition codes. Getters return the
 * raw values, and getWindDirectionName spells out the wind direction code.
 */
package unnamed;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.dates.WDTTimeStamp;

import java.util.HashMap;

public class HourlyForecast {

    private String summaryDate;

    private WDTDate time;
    private DateFormatter dateFormatter;

    private String dayValid;
    private String windDir;
    private String skyCover;
    private String wx;

    private String iconCode;

    private Number temp;
    private Number apparentTemp;

    private Number dewPoint;
    private Number humidity;
    /**
     * Read from pop_pct, whereas DailyForecast reads its value from pop.
     */
    private Number pop;

    private Number windSpeed;
    private Number windDirDeg;
    private Number skyCoverPct;
    private Boolean isDay;
    public UnitFormatter converter;

    public HourlyForecast(HashMap<String, Object> data, DateFormatter formatter, UnitFormatter converter) {
        ConfigMap map = ConfigMap.of(data);

        this.summaryDate = map.getString("summary_date");
        // epoch_UTC is in seconds and is multiplied by DateUtils.millisPerSecond before
        // WDTTimeStamp.of; the key must be present, since longValue on a missing value throws
        // NullPointerException.
        this.time = WDTDate.fromTimeStamp(WDTTimeStamp.of(map.getLong("epoch_UTC").longValue() * DateUtils.millisPerSecond), formatter.getZone());
        this.dateFormatter = formatter;
        this.dayValid = map.getString("day_valid");
        this.windDir = map.getString("wnd_dir");
        this.skyCover = map.getString("sky_cover");
        this.wx = map.getString("wx");
        this.iconCode = map.getString("icon_code");
        this.temp = map.getDouble("temp_F");
        this.apparentTemp = map.getDouble("apparent_temp_F");
        this.dewPoint = map.getDouble("dewp_F");
        this.humidity = map.getDouble("rh");
        this.pop = map.getDouble("pop_pct");
        this.windSpeed = map.getDouble("wnd_spd_mph");
        this.windDirDeg = map.getDouble("wnd_dir_deg");
        this.skyCoverPct = map.getDouble("sky_cover_pct");
        String dayNight = map.getString("day_night");
        String day = map.getString("day");
        // isDay is true only when the day_night value equals the day value; day_night must be
        // present or equals throws NullPointerException.
        this.isDay = dayNight.equals(day);
        this.converter = converter;
    }


    public WDTDate getTime() {
        return this.time;
    }

    /**
     * Compares the code against twelve abbreviations; any other code, such as ENE, returns an
     * empty string, and a null windDir throws NullPointerException.
     */
    public String getWindDirectionName() {
        String dirName = "";

        if (windDir.equals("N")) {
            dirName = "North";
        } else if (windDir.equals("NE")) {
            dirName = "Northeast";
        } else if (windDir.equals("NW")) {
            dirName = "Northwest";
        } else if (windDir.equals("S")) {
            dirName = "South";
        } else if (windDir.equals("SE")) {
            dirName = "Southeast";
        } else if (windDir.equals("SW")) {
            dirName = "Southwest";
        } else if (windDir.equals("E")) {
            dirName = "East";
        } else if (windDir.equals("W")) {
            dirName = "West";
        } else if (windDir.equals("NNE")) {
            dirName = "North Northeast";
        } else if (windDir.equals("NNW")) {
            dirName = "North Northwest";
        } else if (windDir.equals("SSE")) {
            dirName = "South Southeast";
        } else if (windDir.equals("SSW")) {
            dirName = "South Southwest";
        }

        return dirName;
    }

    public String getWx() {
        return wx;
    }

    public String getIconCode() {
        return this.iconCode;
    }

    public Number getTemp() {
        return temp;
    }

    public Number getPop() {
        return pop;
    }

    public Number getWindSpeed() {
        return windSpeed;
    }

    public Number getWindDirDeg() {
        return windDirDeg;
    }
}
