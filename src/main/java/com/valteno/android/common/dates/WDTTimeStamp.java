package com.valteno.android.common.dates;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Comparator;

import unnamed.ReflectUtils;

/**
 * Wrapper around a stamp of a {@link System#currentTimeMillis() time} in the form of a wrapped long to support
 * parcelable.
 */
public class WDTTimeStamp implements Parcelable, Serializable, Comparable, Comparator {

	private long millis;

	// Constructors & Fabrication
	// ---------------------------------------------------------------------------------

	/**
	 * Creates a new instance from a long as millis since the {@link System#currentTimeMillis() call}.
	 * 
	 * @param millis
	 *            - the time in millis since the call
	 * @return WDTTimeStamp.of(millis)
	 */
	public static WDTTimeStamp of(long millis) {
		// Same as the constructor; the value is stored as given.
		return new WDTTimeStamp(millis);
	}
	
	// Constructors
	// ---------------------------------------------------------------------------------------

	/**
	 * Default constructor. Creates a new instance of the current time.
	 */
	public WDTTimeStamp() {
		this.millis = System.currentTimeMillis();
	}

	/**
	 * Creates a new instance from a long as millis since the {@link System#currentTimeMillis() call}
	 * 
	 * @param millis
	 *            - the time in millis since the call
	 */
	public WDTTimeStamp(long millis) {
		this.millis = millis;
	}

	// Helpers
	// -----------------------------------------------------------------------------------------

	/**
	 * Gets the value of the the time as the amount of millis elapsed.
	 * 
	 * @return millis
	 */
	public long getMillis() {
		return this.millis;
	}

	/**
	 * Gets the value of the the time as the amount of seconds elapsed.
	 * 
	 * @return (millis / 1000)
	 */
	public long toSeconds() {
		// Integer division truncates toward zero: 1999 gives 1, and -1999 gives -1.
		return millis/WDTDate.MILLIS_PER_SECOND;
	}

	//
	// Implementation for Parcelable
	// -------------------------------------------------------------------

	public static final Creator<WDTTimeStamp> CREATOR = new Creator() {
		public WDTTimeStamp fromParcel(Parcel in) {
			return new WDTTimeStamp(in);
		}

		public WDTTimeStamp[] newArrayOf(int size) {
			return new WDTTimeStamp[size];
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
		// The single long is the whole state, so parcelling keeps the value exactly.
		dest.writeLong(this.millis);
	}

	/**
	 * Private constructor for use with Parcel to call from WDTTimeStamp.CREATOR.
	 * 
	 * @param in
	 */
	private WDTTimeStamp(Parcel in) {
		this.millis = in.readLong();
	}

	// Implementation for Object
	// -----------------------------------------------------------------------------

	@Override
	public boolean equals(Object o) {

		ReflectUtils.ObjectFilter filter = new ReflectUtils.ObjectFilter() {
			@Override
			public boolean accept(Object o) {
				WDTTimeStamp other = (WDTTimeStamp) o;
				// Equality is by millisecond value only, in line with compareWith.
				return WDTTimeStamp.this.millis == other.millis;
			}
		};

		return ReflectUtils.matchesFilter(this, o, WDTTimeStamp.class, filter);

	}

	@Override
	public int hashCode() {
		// Equal stamps have equal millis, so they hash alike.
		return Long.valueOf(millis).hashCode();
	}

	/**
	 * Compares the current object to the argument object.
	 * 
	 * @param obj
	 *            object to be compared to the current object.
	 * @return 1 if the time compared to is greater than 0 if the time is equal to. -1 if the time being compared to is
	 *         less than
	 */
	public int compareWith(WDTTimeStamp timeStamp) {
		long myTime = this.getMillis();
		long comparedToTime = timeStamp.getMillis();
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
		// A non-WDTTimeStamp argument throws ClassCastException.
		return compareWith((WDTTimeStamp) another);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareStamps((WDTTimeStamp) lhs, (WDTTimeStamp) rhs);
	}

	public int compareStamps(WDTTimeStamp lhs, WDTTimeStamp rhs) {
		return lhs.compareWith(rhs);
	}
}
