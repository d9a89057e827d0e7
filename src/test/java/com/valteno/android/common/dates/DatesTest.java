/*
 * Tests of WDTDate's relative strings, its ISO parsing and its time-zone aware formatting through
 * DateFormatter, and of a storm report's marker snippet built from its date.
 */
package com.valteno.android.common.dates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valteno.android.common.feeds.datamodel.weather.WDTStormReport;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class DatesTest {
    /**
     * A UTC date the given number of milliseconds before now. A negative value gives a date in the
     * future.
     */
    private static WDTDate ago(long millis) {
        return new WDTDate(System.currentTimeMillis() - millis, TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void relativeStringSaysHoursMinutesAndSeconds() {
        // Each age has 5 extra seconds, which keeps it clear of the minute boundary, so time
        // passing during the test can't change the count.
        assertEquals("2 hours and 5 minute ago", ago(2 * WDTDate.MILLIS_PER_HOUR + 5 * WDTDate.MILLIS_PER_MINUTE + 5000).toRelativeString());
        assertEquals("1 hour and 3 minute ago", ago(WDTDate.MILLIS_PER_HOUR + 3 * WDTDate.MILLIS_PER_MINUTE + 5000).toRelativeString());
        assertEquals("7 minutes ago", ago(7 * WDTDate.MILLIS_PER_MINUTE + 5000).toRelativeString());
        assertEquals("30 seconds ago", ago(30500).toRelativeString());
        // A date one minute ahead is expected to give the "Just now" text.
        assertEquals("Just now", ago(-WDTDate.MILLIS_PER_MINUTE).toRelativeString());
    }

    @Test
    public void parsesIsoDatesInUtcAndFormatsInTheFormattersZone() {
        WDTDate date = WDTDate.parse("2024-03-14T19:05:00Z");
        assertEquals("UTC", date.getTimeZone().getID());
        assertEquals(1710443100000L, date.toMillis());
        // Text that isn't ISO is expected to give null rather than throw.
        assertNull(WDTDate.parse("14 March"));

        DateFormatter chicago = new DateFormatter("M/d/yy h:mm a z", TimeZone.getTimeZone("America/Chicago"));
        // Chicago is five hours behind UTC in daylight time, so 19:05 UTC shows as 2:05 PM CDT.
        assertEquals("3/14/24 2:05 PM CDT", chicago.format(date));
        // Formatted from the date's side, the zone comes out in its long name.
        assertEquals("3/14/24 2:05 PM Central Daylight Time", date.format(chicago));
        assertEquals(date.toMillis(), chicago.parseMillis("3/14/24 2:05 PM CDT"));
        // Four hours later is 23:05 UTC, which is 6:05 PM in Chicago, the same local day. Five
        // hours later is 00:05 UTC, a new day in UTC.
        assertTrue(date.isSameDay(date.plus(GregorianCalendar.HOUR_OF_DAY, 4), TimeZone.getTimeZone("America/Chicago")));
        assertFalse(date.isSameDay(date.plus(GregorianCalendar.HOUR_OF_DAY, 5), TimeZone.getTimeZone("UTC")));
    }

    @Test
    public void stormReportSnippetShowsTheDayOfMonth() {
        WDTStormReport report = new WDTStormReport();
        // The calendar month is the zero-based MARCH constant, and hour 14, minute 5 becomes 2:05
        // PM in the snippet.
        GregorianCalendar calendar = new GregorianCalendar(2024, GregorianCalendar.MARCH, 14, 14, 5);
        report.setDate(new WDTDate(calendar));
        assertEquals("3/14/24, 2:05 PM", report.getMarkerSnippet());
    }
}
