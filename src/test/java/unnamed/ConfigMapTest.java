/*
 * Tests ConfigMap.of: -999 is dropped both as an int and as a string, "64" reads as an Integer,
 * "Yes" reads as true, and a missing key returns its default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ConfigMapTest {
    @Test
    public void ofDropsMissingValueSentinelsAndReadsLooseTypes() {
        HashMap<String, Object> values = new HashMap<>();
        values.put("temp", -999);
        values.put("dewpoint", "-999");
        values.put("humidity", "64");
        values.put("windy", "Yes");
        ConfigMap map = ConfigMap.of(values);

        assertFalse(map.containsKey("temp"));
        assertFalse(map.containsKey("dewpoint"));
        assertEquals(Integer.valueOf(64), map.getInteger("humidity"));
        assertNull(map.getInteger("temp"));
        assertTrue(map.getBooleanOr("windy", false));
        assertTrue(map.getBooleanOr("missing", true));
        // The plain constructor drops nothing, so all four entries stay, -999 values included.
        assertEquals(4, new ConfigMap(values).size());
    }
}
