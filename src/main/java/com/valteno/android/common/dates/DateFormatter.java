package com.valteno.android.common.dates;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wrapper around a cached {@link SimpleDateFormat} for a pattern and timezone, with parsing and formatting utilities.
 */
public class DateFormatter {
	
	/**
	 * Shared by all instances and keyed by zone ID and pattern; the map is used under the class
	 * lock and each format under its own lock, as formatters may be used from several threads.
	 */
	private static HashMap<String, SimpleDateFormat> formatCache;
	
	private static String cacheKey(String pattern, TimeZone zone) {
		// Example key: "UTC-yyyy-MM-dd". The stored formatKey field holds this key, not the raw
		// pattern.
		return String.format("%s-%s", zone.getID(), pattern);
	}
	
	private static synchronized SimpleDateFormat cachedFormat(String key) {
		return formatCache.get(key);
	}
	
	/**
	 * Creates the map on first use; registerFormat always calls this before any get, so
	 * cachedFormat never sees a null map.
	 */
	private static boolean hasFormat(String key) {
		if (formatCache == null) {
			formatCache = new HashMap<String, SimpleDateFormat>();
		}
		return formatCache.containsKey(key);
	}
	
	//Saves a date format that's specific to a timezone
	private static synchronized String registerFormat(String pattern, TimeZone zone) {
		String key = cacheKey(pattern, zone);
		if (!hasFormat(key)) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(zone);
			formatCache.put(key, format);
		} 
		return key;
	}
			
	private TimeZone zone;
	private String formatKey;
	
	//Constructors
	//-----------------------------------------------------------------------------------------------
	
	/**
	 * A constructor for creating a new object. Expects a pattern for the date. 
	 * Will use default timezone.
	 * @param pattern - the pattern for the date format
	 */
	public DateFormatter(String pattern) {
		// The default zone is captured once, when the object is constructed; later changes to the
		// default are not picked up.
		this.zone = TimeZone.getDefault();
		this.formatKey = registerFormat(pattern, zone);		
	}
		
	/**
	 * A constructor for creating a new object. Expects a pattern for the date, and timezone.
	 * @param pattern - the pattern for the date format
	 * @param zone - the timezone to assign to the dateformat
	 */
	public DateFormatter(String pattern, TimeZone zone) {
		this.zone = zone == null ? TimeZone.getTimeZone("UTC") : zone;
		this.formatKey = registerFormat(pattern, this.zone);
	}
	
	//Helpers
	//----------------------------------------------------------------------------
	
	/**
	 * Returns the timezone of the underlying {@link SimpleDateFormat}.
	 * @return timezone
	 */
	public TimeZone getZone() {
		return zone;
	}
	
	/**
	 * Parses to a date, into a {@link WDTDate} object.
	 * @param dateStr - the raw date string
	 * @return WDTDate
	 */
	public WDTDate parseToDate(String dateStr) {
		WDTDate date = null;
		if (dateStr == null) {
			date = null;		
		} else {	
			Date d = parseRaw(dateStr);
			// A string that fails to parse gives a null Date, which is passed to the WDTDate
			// constructor.
			date = new WDTDate(d, zone);	
		}		
		return date;
	}
	
	/**
	 * Parses the date to millis, as long.
	 * @param dateStr - the raw date string
	 * @return time in millis, as long
	 */
	public long parseMillis(String dateStr) {
		// Null or unparsable input returns 0, the same as the epoch, so callers cannot tell a
		// failure from a real epoch.
		long millis = 0L;
		if (dateStr != null) {
			Date date = parseRaw(dateStr);
			if (date != null) {
				millis = date.getTime();
			}
		}
		return millis;
	}
	
	/**
	 * Formats the specified date to a String
	 * @param date - the date object
	 * @return the formatted string, or null if the date is null
	 */
	public String format(WDTDate date) {
		SimpleDateFormat format = cachedFormat(formatKey);
		synchronized (format) {
			return date == null ? null : format.format(date.toDate());
		}
	}

	private Date parseRaw(String dateStr) {
		Date date = null;
		if (dateStr != null) {
			try {
				// The ParsePosition form reports failure by returning null rather than throwing;
				// text left after the matched part is ignored.
				ParsePosition position = new ParsePosition(0);
				SimpleDateFormat format = cachedFormat(formatKey);
				synchronized (format) {
					date = format.parse(dateStr, position);
				}
			} catch (Exception e) {
			}
		}
		return date;
	}

}
