/*
 * Checks that createColorGradientBetween returns n colours as "#RRGGBB" strings, starting at the
 * first colour and stepping each channel towards the second without reaching it. With 4 steps, red
 * drops by 255/4 = 63.75 each time: 255, 191.25, 127.5, 63.75, which truncate to FF, BF, 7F, 3F.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ColorGradientTest {
    @Test
    public void eachChannelRunsFromTheStartColourTowardsTheEnd() {
        // Red falls while blue rises.
        assertArrayEquals(new String[]{"#FF0000", "#BF003F", "#7F007F", "#3F00BF"},
                ColorGradient.createColorGradientBetween(0xFFFF0000, 0xFF0000FF, 4));
    }
}
