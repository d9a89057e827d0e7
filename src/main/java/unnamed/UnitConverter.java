package unnamed;

/**
 * Converts values between units.
 */
public class UnitConverter {
    public enum TemperatureScale {
        CELSIUS, FAHRENHEIT
    }

    /**
     * For unequal scales the target alone picks the formula. For example, 20 C gives 68 F.
     */
    public static double convertTemperature(double value, TemperatureScale from, TemperatureScale to) {
        if (from == to) {
            return value;
        }
        // 212 F is 100 C, 32 F is 0 C.
        return (to == TemperatureScale.CELSIUS) ? (value - 32) * 5 / 9 : value * 9 / 5 + 32;
    }
}
