package com.valteno.android.common.xml;

import static org.junit.Assert.assertEquals;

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
        Map<String, Object> root = new PlistParser(getClass().getResourceAsStream("/plist/sample.plist")).getRootDict();
        assertEquals("Austin", root.get("name"));
        assertEquals(3, ((Number) root.get("count")).intValue());
        assertEquals(0.5, ((Number) root.get("ratio")).doubleValue(), 0);
        assertEquals(Boolean.TRUE, root.get("enabled"));
        List<?> days = (List<?>) root.get("days");
        assertEquals(2, days.size());
        assertEquals(80, ((Number) ((Map<?, ?>) days.get(0)).get("high")).intValue());
        assertEquals("tomorrow", days.get(1));
    }
}
