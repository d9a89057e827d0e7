/*
 * Holds one location alert and moves it across Android parcels. The six-string constructor builds
 * it from feed values: it lowercases the code, looks up the title by that code, turns an
 * epoch-seconds string into a UTC date, parses comma-separated bounds and derives the level from
 * the code's last letter. writeToParcel and the Parcel constructor must keep the same field order,
 * which a subclass extends by appending after it. equals and hashCode use the same nine fields;
 * subtitle and summary are left out of both.
 */
package com.valteno.android.common.feeds.datamodel.locationalert;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.dates.WDTTimeStamp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.DateUtils;
import unnamed.ResourceUtils;
import unnamed.StringUtils;

/**
 * Model for user's location based alerts.
 */
@SuppressWarnings("unused")
public class WDTAlert implements Parcelable
{
	/**
	 * Parcels store a level by its ordinal, so reordering or inserting constants changes how
	 * written data reads back.
	 */
	public enum  AlertLevel
	{
		CLEAR,
		ADVISORY,
		WATCH,
		WARNING,
	}

	protected String alertId;
	protected String title;
	protected String code;
	protected String region;
	protected URL url;
	protected WDTDate date;
	/**
	 * Starts empty so writeToParcel can read its edges even when no bounds were given.
	 */
	protected RectF bounds = new RectF();
	protected AlertLevel level;
	protected String message = "";
	protected String subtitle;
	protected String summary;

	public WDTAlert()
	{
	}

	/**
	 * @param referenceID Alert id
	 * @param alertCode     Code for identifying the alert type; its last letter gives the alert level
	 * @param region     Area for which the alert was issued
	 * @param URLAsString       Where additional info on the alert is available
	 * @param timestamp The date/time the alert was issued, in seconds since Epoch
	 * @param boundsAsString  Comma-separated bounds of the area where the alert is valid
	 */
	public WDTAlert(String referenceID, String alertCode,
					   String region, String URLAsString, String timestamp, String boundsAsString)
	{
		this.alertId = referenceID;
		// A null code throws here; Locale.US keeps the lowercasing independent of the device
		// language.
		this.code = alertCode.toLowerCase(Locale.US);
		this.title = ResourceUtils.getStringByName(this.code);
		this.region = region;
		if (URLAsString != null)
		{
			setUrl(URLAsString);
		}


		// The timestamp is whole seconds since the epoch, scaled to milliseconds; a null or
		// non-numeric value throws NumberFormatException.
		this.date = WDTDate.fromTimeStamp(
				WDTTimeStamp.of(Long.valueOf(timestamp) * DateUtils.millisPerSecond), TimeZone.getTimeZone("UTC"));

		setBounds(boundsAsString);

		// Only the last letter counts: "tow" gives WARNING, "ffa" gives WATCH, codes ending in y
		// or s give ADVISORY, and anything else stays CLEAR.
		this.level = AlertLevel.CLEAR;
		if (this.code.endsWith("w"))
		{
			this.level = AlertLevel.WARNING;
		}
		else if (this.code.endsWith("a"))
		{
			this.level = AlertLevel.WATCH;
		}
		else if (this.code.endsWith("y") || this.code.endsWith("s"))
		{
			this.level = AlertLevel.ADVISORY;
		}
	}

	public void setUrl(String urlString)
	{
		try
		{
			// On a malformed string the field keeps whatever it held before, null if never set.
			this.url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			// ignore if URL is just not available
		}
	}

	public void setBounds(String boundsAsString)
	{
		String[] boundParts = null;

		// A null string leaves the current bounds untouched; otherwise the split parts are handed
		// to StringUtils.parseRect.
		if (boundsAsString != null)
		{
			boundParts = boundsAsString.split(",");
		}

		if (boundParts != null)
		{
			this.bounds = StringUtils.parseRect(boundParts);
		}
	}

	protected WDTAlert( Parcel source )
	{
		// Reads must follow the exact order of writeToParcel: seven strings, then the date millis,
		// four bound floats, the level ordinal and the URL.
		this.alertId = source.readString();
		this.title = source.readString();
		this.code = source.readString();
		this.region = source.readString();
		this.message = source.readString();
		this.subtitle = source.readString();
		this.summary = source.readString();

		// Strings that StringUtils.isEmptyOrNullString flags are set to real nulls.
		if (StringUtils.isEmptyOrNullString(this.title))
		{
			this.title = null;
		}

		if (StringUtils.isEmptyOrNullString(this.region))
		{
			this.region = null;
		}

		if (StringUtils.isEmptyOrNullString(this.subtitle))
		{
			this.subtitle = null;
		}

		if (StringUtils.isEmptyOrNullString(this.summary))
		{
			this.summary = null;
		}

		this.date = new WDTDate( source.readLong(), TimeZone.getTimeZone("UTC"));
		float left = source.readFloat();
		float top = source.readFloat();
		float right = source.readFloat();
		float bottom = source.readFloat();
		this.bounds = new RectF( left, top, right, bottom );
		// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		this.level = AlertLevel.values()[source.readInt()];
		String urlString = source.readString();
		if (urlString != null)
		{
			setUrl(urlString);
		}
	}

	public String getAlertId()
	{
		return alertId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCode()
	{
		return this.code;
	}

	public WDTDate getDate()
	{
		return this.date;
	}

	public AlertLevel getLevel()
	{
		return level;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String alertMessage)
	{
		this.message = alertMessage;
	}

	@Override
	public boolean equals( Object another )
	{
		if( this == another )
		{
			return true;
		}
		else if( another == null || getClass() != another.getClass() )
		{
			return false;
		}
		else
		{
			boolean result = true;

			WDTAlert alert = (WDTAlert) another;
			// Fields are checked one by one and the first mismatch settles the result.
			if (this.level != alert.level)
			{
				result = false;
			}
			else if( this.title != null ? !this.title.equals( alert.title ) : alert.title != null )
			{
				result = false;
			}
			else if( this.message != null ? !this.message.equals( alert.message ) : alert.message != null )
			{
				result = false;
			}
			else if( this.url != null ? !this.url.equals( alert.url ) : alert.url != null )
			{
				result = false;
			}
			else if( this.bounds != null ? !this.bounds.equals( alert.bounds ) : alert.bounds != null )
			{
				result = false;
			}
			else if( this.date != null ? !this.date.equals( alert.date ) : alert.date != null )
			{
				result = false;
			}
			else if( this.region != null ? !this.region.equals( alert.region ) : alert.region != null )
			{
				result = false;
			}
			else if( this.alertId != null ? !this.alertId.equals( alert.alertId ) : alert.alertId != null )
			{
				result = false;
			}
			else if( this.code != null ? !this.code.equals( alert.code ) : alert.code != null )
			{
				result = false;
			}
			return result;
		}
	}

	@Override
	public int hashCode()
	{
		// Uses the same nine fields as equals, so equal alerts hash alike.
		int result = alertId != null ? alertId.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (code != null ? code.hashCode() : 0);
		result = 31 * result + (region != null ? region.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (date != null ? date.hashCode() : 0);
		result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
		result = 31 * result + (level != null ? level.hashCode() : 0);
		result = 31 * result + (message != null ? message.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags )
	{
		// A null title, region, subtitle or summary goes out as the text "null" rather than as a
		// null string.
		String writeTitle = "null";
		if (this.title != null)
		{
			writeTitle = this.title;
		}

		String writeRegion = "null";
		if (this.region != null)
		{
			writeRegion = this.region;
		}

		String writeSubtitle = "null";
		if (this.subtitle != null)
		{
			writeSubtitle = this.subtitle;
		}

		String writeSummary = "null";
		if (this.summary != null)
		{
			writeSummary = this.summary;
		}

		dest.writeString( this.alertId );
		dest.writeString( writeTitle );
		dest.writeString( this.code );
		dest.writeString( writeRegion );
		dest.writeString( this.message );
		dest.writeString( writeSubtitle );
		dest.writeString( writeSummary );

		dest.writeLong( this.date.toMillis() );
		dest.writeFloat( this.bounds.left );
		dest.writeFloat( this.bounds.top );
		dest.writeFloat( this.bounds.right );
		dest.writeFloat( this.bounds.bottom );

		// A missing level is written as CLEAR so the stored ordinal is always valid.
		AlertLevel level = this.level != null ? this.level : AlertLevel.CLEAR;
		dest.writeInt( level.ordinal() );
		dest.writeString( this.url != null ? this.url.toString() : null );
	}

	public static final Parcelable.Creator<WDTAlert> CREATOR =
			new Parcelable.Creator<WDTAlert>() {

				public WDTAlert[] newArray(int size) {
					return new WDTAlert[size];
				}

				@Override
				public WDTAlert createFromParcel(Parcel source) {
					// A subclass that adds parcel fields needs its own CREATOR to read them.
					return new WDTAlert( source );
				}
			};
}
