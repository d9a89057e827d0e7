/*
 * Parses ISO 8601 and HTTP date text into UTC calendars and formats times from strftime-style
 * patterns. Both parsers go through parse, which is strict and must consume the whole text, so a
 * pattern matches only text of exactly its shape.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static int millisPerSecond = 1000;
    public static int millisPerMinute = 60 * millisPerSecond;
    /**
     * 24 × 60 × 60,000 gives 86,400,000, which fits in an int.
     */
    public static int millisPerDay = 24 * 60 * millisPerMinute;

    // ISO 8601 forms, with or without a zone or fraction; a time without a zone is UTC.
    private static final String[] isoPatterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long difference(long first, long second) {
        // Positive when first is later than second.
        return first - second;
    }

    public static Calendar parseIsoDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        // The patterns are tried in order and the first full match wins; text that fits none of
        // them throws instead of returning null.
        for (String pattern : isoPatterns) {
            Calendar calendar = parse(text, pattern);
            if (calendar != null) {
                return calendar;
            }
        }
        throw new ParseException("Not an ISO date: " + text, 0);
    }

    // An HTTP (RFC 1123) date, as in RSS pubDate; null when it does not parse.
    public static Calendar parseHttpDate(String text) {
        return (text != null) ? parse(text.trim(), "EEE, dd MMM yyyy HH:mm:ss zzz") : null;
    }

    private static Calendar parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        java.util.Date date = format.parse(text, position);
        // Without the index check, a date prefix followed by more text would still parse, so
        // "yyyy-MM-dd" would accept text that also carries a time.
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }

    // Formats with strftime directives (%l hour 1-12, %M minute, %p AM/PM, ...) in the phone's zone.
    public static String formatTime(Calendar calendar, String format) {
        // Translates each directive into SimpleDateFormat letters. For "%l:%M %p", %l gives h, the
        // colon stays, %M gives mm, the space stays and %p gives a, so the pattern is "h:mm a" and
        // 14:05 prints as 2:05 PM. Other letters are quoted so that they print as themselves, and
        // an unknown directive prints as its own two characters.
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char directive = format.charAt(++i);
                switch (directive) {
                    case 'l': pattern.append('h'); break;
                    case 'I': pattern.append("hh"); break;
                    case 'H': pattern.append("HH"); break;
                    case 'M': pattern.append("mm"); break;
                    case 'S': pattern.append("ss"); break;
                    case 'p': pattern.append('a'); break;
                    default: pattern.append("'%").append(directive).append('\'');
                }
            } else if (Character.isLetter(c) || c == '\'') {
                pattern.append('\'').append(c == '\'' ? "'" : String.valueOf(c)).append('\'');
            } else {
                pattern.append(c);
            }
        }
        // No zone is set, so the phone's default zone is used; only the calendar's instant is
        // read, not its zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern.toString(), Locale.US);
        return dateFormat.format(calendar.getTime());
    }
}
