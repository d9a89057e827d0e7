/*
 * Maps US time zone abbreviations onto Java zones. The static expandZoneName rewrites a trailing
 * abbreviation into its full English name. Each instance resolves an abbreviation once in the
 * constructor, through zoneIdFor, to a java.util.TimeZone that getTimeZone then returns. Instances
 * compare by zone rules and current offset rather than by id.
 */
package com.valteno.android.common.dates;

import java.util.Date;
import java.util.TimeZone;

import unnamed.ReflectUtils;

/**
 * Loosely mapping a US time zone to the closest java.util.TimeZone.
 */
public class UsTimeZone
{
	/**
	 * Expand abbreviation (EST, CDT, etc.) at the end of string to full name
	 */
	public static String expandZoneName(String zoneName)
	{
		// A null name is returned as null; otherwise at most one branch runs, chosen by the last
		// three characters.
		if (zoneName == null) {
			zoneName = null;
		}
		else if (zoneName.endsWith("EST")) {
			// The word-bounded pattern replaces the first whole-word match, so "12:00 PM EST"
			// becomes "12:00 PM Eastern Standard Time", while "XEST" ends in EST yet has no word
			// match and comes back unchanged.
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "EST"), "Eastern Standard Time");
		}
		else if (zoneName.endsWith("EDT")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "EDT"), "Eastern Daylight Time");			
		}
		else if (zoneName.endsWith("CST")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "CST"), "Central Standard Time");			
		}
		else if (zoneName.endsWith("CDT")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "CDT"), "Central Daylight Time");						
		}
		else if (zoneName.endsWith("MST")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "MST"), "Mountain Standard Time");						
		}
		else if (zoneName.endsWith("MDT")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "MDT"), "Mountain Daylight Time");									
		}
		else if (zoneName.endsWith("PST")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "PST"), "Pacific Standard Time");									
		}
		else if (zoneName.endsWith("PDT")) {
			zoneName = zoneName.replaceFirst(String.format("\\b%s\\b", "PDT"), "Pacific Daylight Time");												
		}
		return zoneName;
	}
	
	private TimeZone timeZone;
	
	public UsTimeZone(String timeZoneAbbreviation) {
		// Resolved once here; the abbreviation itself is not kept.
		timeZone = TimeZone.getTimeZone(zoneIdFor(timeZoneAbbreviation));
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	//
	// Private Methods
	
	private static String zoneIdFor(String timeZone) {
		// Anything not listed, such as "UTC", passes through unchanged and is handed to
		// TimeZone.getTimeZone as an id.
		String result = timeZone;
		
		// Map US time zone abbreviations to actual id
		if ("EST".equals(timeZone) || "EDT".equals(timeZone)) {
			// Standard and daylight abbreviations share one region id, so the zone's own rules
			// decide whether daylight time applies on a given date.
			result = "US/Eastern";
		}
		else if ("CST".equals(timeZone) || "CDT".equals(timeZone)) {
			result = "US/Central";
		}
		else if ("MST".equals(timeZone) || "MDT".equals(timeZone)) {
			result = "US/Mountain";
		}
		else if ("PST".equals(timeZone) || "PDT".equals(timeZone)) {
			result = "US/Pacific";
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object another)
	{
		return ReflectUtils.matchesFilter(this, another, UsTimeZone.class,
				new ReflectUtils.ObjectFilter() {
					
					@Override
					public boolean accept(Object otherObj) {
						UsTimeZone other = (UsTimeZone) otherObj;
						Date date = new Date();

						// Besides identical rules and raw offset, both zones must agree on
						// daylight time at the current instant, so the outcome depends on when the
						// call is made.
						return UsTimeZone.this.timeZone.hasSameRules(other.timeZone)
								&& UsTimeZone.this.timeZone.getRawOffset() == other.timeZone.getRawOffset()
								&& UsTimeZone.this.timeZone.inDaylightTime(date) == other.timeZone.inDaylightTime(date);
					}
				});
	}
}
