package com.valteno.android.common.dates;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.DateUtils;
import unnamed.ReflectUtils;

/**
 * Wrapper around a {@link GregorianCalendar} object to support parcelable and general utilities related to dates.
 * Capabilities include:
 * <UL>
 * <LI> Parcelable so it can be passed to activities and fragments easily
 * </UL>
 */
public class WDTDate implements Parcelable, Serializable, Comparable, Comparator {

	/** equals value to 1 second */
	public static int MILLIS_PER_SECOND = 1000;

	/** equals value to 1 minute */
	public static int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;

	/** equals value to 1 hour */
	public static int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;

	/** equals value to 1 day */
	public static int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

	// The underlying calendar object
	private GregorianCalendar calendar;

	// Constructors & Fabrication
	// ---------------------------------------------------------------------------------

	/**
	 * Returns a new WDTDate with the current time.
	 * 
	 * @return WDTDate.now()
	 */
	public static WDTDate now() {
		return new WDTDate();
	}

	/**
	 * Returns an epoch date using the UTC timezone.
	 * 
	 * @return WDTDate.epoch()
	 */
	public static WDTDate epoch() {
		return new WDTDate(0L, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns a WDTDate from the specified time stamp
	 * 
	 * @param timeStamp
	 *            - the timestamp to create the date from
	 * @param zone
	 *            - the timezone
	 * @return WDTDate.fromTimeStamp(timeStamp, zone)
	 */
	public static WDTDate fromTimeStamp(WDTTimeStamp timeStamp, TimeZone zone) {
		return new WDTDate(timeStamp, zone);
	}

	/**
	 * Returns a parsed WDTDate using {@link DateUtils#parseIsoDate(String)}.
	 * 
	 * @param dateString
	 *            - the date string
	 * @return WDTDate.parse(dateSring)
	 */
	public static WDTDate parse(String dateString) {
		GregorianCalendar c = null;
		try {
			c = (GregorianCalendar) DateUtils.parseIsoDate(dateString);
		} catch (ParseException e) {
		}
		// A null or unparsed input gives null rather than an exception. The result is moved to UTC
		// with the same instant.
		return c != null ? new WDTDate(c, TimeZone.getTimeZone("UTC")) : null;
	}

	/**
	 * Returns right minus left, with a null side counted as 0 ms, and 0 when both are null.
	 * Example: left 1000, right 4000 gives 3000.
	 */
	private static long diffMillis(WDTDate left, WDTDate right) {
		long diff = 0L;
		if (left == null && right == null) {
		} else if (left != null && right == null) {
			diff = -left.toMillis();
		} else if (left == null && right != null) {
			diff = right.toMillis();
		} else {
			diff = right.toMillis() - left.toMillis();
		}
		return diff;
	}

	// Utilities
	// ---------------------------------------------------------------------------------------

	/**
	 * Returns a {@link GregorianCalendar} set to the given date in the given zone, or in UTC if no zone is given.
	 * 
	 * @param date
	 * @param zone
	 * @return GregorianCalendar
	 */
	private static GregorianCalendar toCalendar(Date date, TimeZone zone) {
		// A null zone falls back to UTC, the same default DateFormatter uses.
		GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance(zone == null ? TimeZone
				.getTimeZone("UTC") : zone, Locale.US);
		calendar.setTime(date);
		return calendar;
	}

	// Constructors
	// -------------------------------------------------------------------------------------

	/**
	 * The default constructor. Creates a new object of the class with the occrurence of the constructor call as it's
	 * time reference.
	 */
	public WDTDate() {
		this.calendar = new GregorianCalendar();
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param calendar
	 */
	public WDTDate(GregorianCalendar calendar) {
		// Cloned so later changes to the caller's calendar do not affect this date.
		this.calendar = (GregorianCalendar) calendar.clone();
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param calendar
	 * @param zone
	 */
	public WDTDate(GregorianCalendar calendar, TimeZone zone) {
		this.calendar = (GregorianCalendar) calendar.clone();
		this.calendar.setTimeZone(zone);
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param timeStamp
	 * @param zone
	 */
	public WDTDate(WDTTimeStamp timeStamp, TimeZone zone) {
		this.calendar = toCalendar(new Date(timeStamp.getMillis()), zone);
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param timeMillis
	 * @param zone
	 */
	public WDTDate(long timeMillis, TimeZone zone) {
		this.calendar = toCalendar(new Date(timeMillis), zone);
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param monthStr
	 * @param dayStr
	 * @param yearStr
	 * @param zone
	 */
	public WDTDate(String monthStr, String dayStr, String yearStr, TimeZone zone) {
		// Throws NumberFormatException for non-numeric strings. The month is 1-based here and
		// converted to 0-based for Calendar: "3" becomes MARCH.
		int month = Integer.valueOf(monthStr);
		int date = Integer.valueOf(dayStr);
		int year = Integer.valueOf(yearStr);

		this.calendar = new GregorianCalendar(zone, Locale.US);
		// Only year, month and day are set; hour, minute and second keep the time of construction.
		this.calendar.set(year, month - 1, date);
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param date
	 * @param zone
	 */
	public WDTDate(Date date, TimeZone zone) {
		this.calendar = toCalendar(date, zone);
	}

	/**
	 * A more fleshed out version of the constructor for creating a new object.
	 * 
	 * @param date
	 */
	public WDTDate(WDTDate date) {
		this.calendar = (GregorianCalendar) date.getCalendar().clone();
	}

	// Helpers
	// ---------------------------------------------------------------------------------

	/**
	 * Returns the time as a long.
	 * 
	 * @return getTimeInMillis()
	 */
	public long toMillis() {
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns the time as a new Date object.
	 * 
	 * @return getTime()
	 */
	public Date toDate() {
		return calendar.getTime();
	}

	/**
	 * Returns the calendar object so it can be used for manipulating the time
	 * 
	 * @return calendar
	 */
	public GregorianCalendar getCalendar() {
		// Returns the live calendar, not a copy, so changes made through it alter this date.
		return calendar;
	}

	/**
	 * Returns the time zone of underlying calendar.
	 * 
	 * @return getTimeZone()
	 */
	public TimeZone getTimeZone() {
		return calendar.getTimeZone();
	}

	/**
	 * Predicate that returns true if the date is in the future. A date in the future is one where
	 * {@link #getAge()#getMillis()} returns a negative value.
	 * 
	 * @return boolean
	 */
	public boolean isInFuture() {
		return getAge().getMillis() < 0;
	}

	/**
	 * Predicate that returns true if the date is older than a specified amount of time.
	 * 
	 * @param amount
	 *            - the amount in millis
	 * @return boolean
	 */
	public boolean isOlderThan(long amount) {
		WDTDate now = WDTDate.now();
		now.calendar.setTimeZone(calendar.getTimeZone());
		// Taking the time zone has no effect on the instant compared. The difference is this minus
		// now negated, so it is positive for past dates; dates in the future are never older.
		return !isAfter(now) && (-diffMillis(now, this)) > amount;
	}

	/**
	 * Returns the name of the day
	 * 
	 * @return (calendar.getDisplayName(Calendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.US))
	 */
	public String getDayName() {
		return calendar.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.US);
	}

	/**
	 * Returns the name of the day in the specified timezone
	 * 
	 * @return (calendar.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.US)) in timezone
	 *         specified
	 */
	public String getDayNameIn(TimeZone timeZone) {
		GregorianCalendar cal = (GregorianCalendar) calendar.clone();
		cal.setTimeZone(timeZone);
		return cal.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.US);
	}

	/**
	 * Returns a date object translated to a string in the specified format in the formatter's timezone
	 * 
	 * @param formatter
	 *            - the DateFormatter specifying date format
	 * @return string equivalent of object
	 */
	public String format(DateFormatter formatter) {
		// The formatter's own zone is used, not this date's zone.
		return UsTimeZone.expandZoneName(formatter.format(this));
	}

	/**
	 * Returns the time elapsed since this date (negative if the date is in the future).
	 * 
	 * @return new WDTTimeStamp(diffMillis(this, WDTDate.now()))
	 */
	public WDTTimeStamp getAge() {
		// Now minus this date: positive for past dates, negative for future ones.
		return new WDTTimeStamp(diffMillis(this, WDTDate.now()));
	}

	/**
	 * Returns this date as a timestamp.
	 * 
	 * @return new WDTTimeStamp(calendar.getTime().getTime())
	 */
	public WDTTimeStamp getTimeStamp() {
		return new WDTTimeStamp(calendar.getTime().getTime());
	}

	public String toRelativeString() {
		// Elapsed time is measured to the current clock. A future date gives a negative value and
		// falls through to "Just now".
		long timeSinceLastUpdated = System.currentTimeMillis() - this.toMillis();
		long lastHoursSinceUpdated = timeSinceLastUpdated / MILLIS_PER_HOUR;
		// The minutes are what is left after whole hours: 3,725,000 ms gives 1 hour and 2 minutes.
		long lastMinutesSinceUpdated = (timeSinceLastUpdated - (lastHoursSinceUpdated * MILLIS_PER_HOUR)) / MILLIS_PER_MINUTE;
		// The seconds also count only after whole hours, not after minutes, so they include the
		// minutes. The value is used only below 1 minute, where the two are the same.
		long lastSecondsSinceUpdated = (timeSinceLastUpdated - (lastHoursSinceUpdated * MILLIS_PER_HOUR)) / MILLIS_PER_SECOND;

		String lastUpdated = "Just now";

		String lastUpdateHours = Long.valueOf(lastHoursSinceUpdated).toString();
		String lastUpdateMinutes = Long.valueOf(lastMinutesSinceUpdated).toString();
		String lastUpdateSeconds = Long.valueOf(lastSecondsSinceUpdated).toString();

		// After whole hours are removed the remainder is always less than an hour, so the upper
		// bound always holds; an exact multiple of an hour leaves 0 and gives "Just now".
		if ((timeSinceLastUpdated - (lastHoursSinceUpdated * MILLIS_PER_HOUR)) > 0
				&& (timeSinceLastUpdated - (lastHoursSinceUpdated * MILLIS_PER_HOUR)) < MILLIS_PER_DAY) {
			if (lastHoursSinceUpdated > 1) {
				lastUpdated = lastUpdateHours + " hours and " + lastUpdateMinutes + " minute ago";
			} else if (lastHoursSinceUpdated == 1) {
				lastUpdated = lastUpdateHours + " hour and " + lastUpdateMinutes + " minute ago";
			} else if (lastMinutesSinceUpdated > 1) {
				lastUpdated = lastUpdateMinutes + " minutes ago";
			} else if (lastMinutesSinceUpdated == 1) {
				lastUpdated = lastUpdateMinutes + " minute ago";
			} else if (lastSecondsSinceUpdated > 2) {
				lastUpdated = lastUpdateSeconds + " seconds ago";
			} else {
				lastUpdated = "Just now";
			}
		}
		return lastUpdated;
	}

	/**
	 * Returns true if the date PRECEDES the passed date
	 * 
	 * @param date
	 * @return boolean
	 */
	public boolean isBefore(WDTDate date) {
		// Compares instants, so the time zones of the two dates do not matter.
		return calendar.before(date.calendar);
	}

	/**
	 * Returns true if the date Follows the passed date
	 * 
	 * @param date
	 * @return boolean
	 */
	public boolean isAfter(WDTDate date) {
		return calendar.after(date.calendar);
	}

	/**
	 * Returns true if the date is on the same day as the passed date
	 * 
	 * @param date
	 * @return boolean
	 */
	public boolean isSameDay(WDTDate date, TimeZone timeZone) {
		// Both sides are cloned before the zone is set, so neither date changes; the same instants
		// can be on different days in different zones.
		GregorianCalendar thisCal = (GregorianCalendar) calendar.clone();
		GregorianCalendar otherCal = (GregorianCalendar) date.calendar.clone();
		thisCal.setTimeZone(timeZone);
		otherCal.setTimeZone(timeZone);
		boolean year = thisCal.get(GregorianCalendar.YEAR) == otherCal.get(GregorianCalendar.YEAR);
		boolean month = thisCal.get(GregorianCalendar.MONTH) == otherCal.get(GregorianCalendar.MONTH);
		boolean day = thisCal.get(GregorianCalendar.DATE) == otherCal.get(GregorianCalendar.DATE);
		return year && month && day;
	}

	/**
	 * Returns true if the date is on the same hour as the passed date
	 * 
	 * @param date
	 * @return boolean
	 */
	public boolean isSameHour(WDTDate date, TimeZone timeZone) {
		GregorianCalendar thisCal = (GregorianCalendar) calendar.clone();
		GregorianCalendar otherCal = (GregorianCalendar) date.calendar.clone();
		thisCal.setTimeZone(timeZone);
		otherCal.setTimeZone(timeZone);
		boolean year = thisCal.get(GregorianCalendar.YEAR) == otherCal.get(GregorianCalendar.YEAR);
		boolean month = thisCal.get(GregorianCalendar.MONTH) == otherCal.get(GregorianCalendar.MONTH);
		boolean day = thisCal.get(GregorianCalendar.DATE) == otherCal.get(GregorianCalendar.DATE);
		boolean hour = thisCal.get(GregorianCalendar.HOUR_OF_DAY) == otherCal.get(GregorianCalendar.HOUR_OF_DAY);
		return year && month && day && hour;
	}

	/**
	 * Returns a new WDTDate. The new date will preserve the same timezone but have the added date.<br>
	 * See {@link GregorianCalendar#add(int, int) GregorianCalendar.add(int, int)} for additional details.
	 * 
	 * @param calendarField
	 * @param amountToAdd
	 * @return new WDTDate
	 */
	public WDTDate plus(int calendarField, int amountToAdd) {
		GregorianCalendar c = (GregorianCalendar) calendar.clone();
		c.add(calendarField, amountToAdd);
		// The one-argument constructor clones again, so the result keeps the zone of this date and
		// does not share state with it.
		return new WDTDate(c);
	}

	//
	// Implementation for Parcelable
	// -------------------------------------------------------------------

	public static final Creator<WDTDate> CREATOR = new Creator() {
		public WDTDate fromParcel(Parcel in) {
			return new WDTDate(in);
		}

		public WDTDate[] newArrayOf(int size) {
			return new WDTDate[size];
		}

		@Override
		public Object[] newArray(int size) {
			return newArrayOf(size);
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return fromParcel(source);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Year to millisecond in this date's zone are written, then the zone itself.
		dest.writeInt(calendar.get(GregorianCalendar.YEAR));
		dest.writeInt(calendar.get(GregorianCalendar.MONTH));
		dest.writeInt(calendar.get(GregorianCalendar.DATE));
		dest.writeInt(calendar.get(GregorianCalendar.HOUR_OF_DAY));
		dest.writeInt(calendar.get(GregorianCalendar.MINUTE));
		dest.writeInt(calendar.get(GregorianCalendar.SECOND));
		dest.writeInt(calendar.get(GregorianCalendar.MILLISECOND));
		dest.writeString(calendar.getTimeZone().getID());

	}

	/**
	 * Private constructor for use with Parcel to call from WDTDate.CREATOR.
	 * 
	 * @param in
	 */
	private WDTDate(Parcel in) {

		int year = in.readInt();
		int month = in.readInt();
		int date = in.readInt();
		int hrs = in.readInt();
		int min = in.readInt();
		int sec = in.readInt();
		int millis = in.readInt();
		// Rebuilt in the sender's zone from the fields written in it, so the instant is kept. The
		// month was written 0-based and is read back the same way.
		calendar = new GregorianCalendar(TimeZone.getTimeZone(in.readString()));
		calendar.set(year, month, date, hrs, min, sec);
		calendar.set(GregorianCalendar.MILLISECOND, millis);

	}

	// Implementation for Object
	// -----------------------------------------------------------------------------

	@Override
	public boolean equals(Object o) {

		ReflectUtils.ObjectFilter filter = new ReflectUtils.ObjectFilter() {
			@Override
			public boolean accept(Object o) {
				WDTDate other = (WDTDate) o;
				// Calendar equality also compares the zone and calendar settings, so equal
				// instants in different zones are not equal here.
				return WDTDate.this.calendar.equals(other.calendar);
			}
		};

		return ReflectUtils.matchesFilter(this, o, WDTDate.class, filter);

	}

	@Override
	public int hashCode() {
		// Equal dates have equal calendars, so they hash alike.
		return calendar.hashCode();
	}

	/**
	 * Compares the current object to the argument object.
	 * 
	 * @param obj
	 *            object to be compared to the current object.
	 * @return 1 if the time compared to is greater than 0 if the time is equal to. -1 if the time being compared to is
	 *         less than
	 */
	public int compareWith(WDTDate date) {
		// Compares instants only, so it can return 0 for dates that equals treats as different.
		long myTime = this.toMillis();
		long comparedToTime = date.toMillis();
		int timeDiff = 0;
		if (myTime < comparedToTime) {
			timeDiff = -1;
		} else {
			if (myTime > comparedToTime) {
				timeDiff = 1;
			}
		}
		return timeDiff;
	}

	@Override
	public int compareTo(Object another) {
		return compareWith((WDTDate) another);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// A non-WDTDate argument throws ClassCastException.
		return compareDates((WDTDate) lhs, (WDTDate) rhs);
	}

	public int compareDates(WDTDate lhs, WDTDate rhs) {
		return lhs.compareWith(rhs);
	}
}
