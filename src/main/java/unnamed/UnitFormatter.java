package unnamed;

/**
 * Formats feed values for display in the chosen unit system ("us" or "metric").
 */
public class UnitFormatter {
    private String unitSystem;

    public UnitFormatter(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    public void setUnitSystem(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    /**
     * A null value gives the "--" placeholder, as WeatherForecastFeed.formatNumber does.
     */
    public String formatTemperature(Number value, UnitConverter.TemperatureScale from, UnitConverter.TemperatureScale to) {
        if (value == null) {
            return WeatherForecastFeed.formatNumber(null);
        }
        // The value is converted before formatting, so 0 C asked for in FAHRENHEIT is formatted as
        // 32.0, not 0.
        return WeatherForecastFeed.formatNumber(UnitConverter.convertTemperature(value.doubleValue(), from, to));
    }
}
