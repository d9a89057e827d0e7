/*
 * Tests PlistParser on a plist resource and on inline XML. It checks that dict, array, string,
 * integer, real and true elements become Java maps, lists, strings, numbers and Boolean values,
 * and that nesting is kept at either root type.
 */
package com.valteno.android.common.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlistParserTest {
    @Test
    public void readsDictWithValuesAndNestedArray() {
        // The sample file is read from the test class path, and its root element is a dict.
        Map<String, Object> root = new PlistParser(getClass().getResourceAsStream("/plist/sample.plist")).getRootDict();
        assertEquals("Austin", root.get("name"));
        // Numbers are read through Number here, so this test accepts whatever numeric type the
        // parser picks.
        assertEquals(3, ((Number) root.get("count")).intValue());
        assertEquals(0.5, ((Number) root.get("ratio")).doubleValue(), 0);
        assertEquals(Boolean.TRUE, root.get("enabled"));
        List<?> days = (List<?>) root.get("days");
        assertEquals(2, days.size());
        // The first day is a nested dict and the second a plain string, so one array may mix
        // types.
        assertEquals(80, ((Number) ((Map<?, ?>) days.get(0)).get("high")).intValue());
        assertEquals("tomorrow", days.get(1));
    }

    @Test
    public void readsNumbersAndBooleansInsideArrays() {
        String dict = "<plist version=\"1.0\"><dict><key>zooms</key><array><integer>4</integer><integer>9</integer></array>"
                + "<key>name</key><string>radar</string></dict></plist>";
        Map<String, Object> root = new PlistParser(new ByteArrayInputStream(dict.getBytes(StandardCharsets.UTF_8))).getRootDict();
        // List.of(4, 9) equals only a list of Integer values, so integers inside an array must
        // come back as Integer.
        assertEquals(List.of(4, 9), root.get("zooms"));
        assertEquals("radar", root.get("name"));

        String array = "<plist version=\"1.0\"><array><real>0.5</real><true/><string>on</string></array></plist>";
        List<Object> values = new PlistParser(new ByteArrayInputStream(array.getBytes(StandardCharsets.UTF_8))).getRootArray();
        // In the same way, inside a root array read with getRootArray, real becomes Double and
        // true becomes Boolean.TRUE.
        assertEquals(List.of(0.5, Boolean.TRUE, "on"), values);
    }
}
