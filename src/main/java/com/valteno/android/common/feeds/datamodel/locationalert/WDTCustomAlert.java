/*
 * Builds a location alert from a JSON custom event and stores the results in the base alert's
 * fields, so WDTAlert getters, equality and parceling see them. The JSON constructor fills each
 * field from a chain of fallback keys across the eventData and eventType objects. Parceling writes
 * the base fields first and then seven strings of its own, and the private Parcel constructor
 * reads them back in the same order.
 */
package com.valteno.android.common.feeds.datamodel.locationalert;

import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.dates.WDTTimeStamp;

import java.util.TimeZone;

import unnamed.DateUtils;
import com.google.gson.JsonObject;
import unnamed.JsonUtils;

/**
 * Model for custom user's location based alerts.
 */
public class WDTCustomAlert extends WDTAlert
{
	private String displayName;
	private String subject;
	private String color;
	private String eventId;
	private String type;
	private String eventKey;
	private String customData;

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getType()
	{
		return type;
	}

	public void setCustomData(String customData)
	{
		this.customData = customData;
	}

	public WDTCustomAlert(JsonObject customAlert)
	{
		// Only eventId and eventKey are read unconditionally; everything else requires an
		// eventData object, and without it the base fields keep their defaults.
		eventId = JsonUtils.getString(customAlert, "eventId");
		eventKey = JsonUtils.getString(customAlert, "eventKey");

		// This local JsonObject shadows the customData String field, which only setCustomData
		// sets.
		JsonObject customData = JsonUtils.getJsonObject(customAlert, "eventData");
		JsonObject eventType = JsonUtils.getJsonObject(customAlert, "eventType");

		if (customData != null)
		{
			// displayName and subject each try eventData, then eventType, then a fixed text, so
			// neither is null after this block.
			displayName = JsonUtils.getString(customData, "display_name");
			if (displayName == null)
			{
				displayName = JsonUtils.getString(eventType, "title");
			}
			if (displayName == null)
			{
				displayName = "Custom Event Alert";
			}

			subject = JsonUtils.getString(customData, "subject");
			if (subject == null)
			{
				subject = JsonUtils.getString(eventType, "description");
			}
			if (subject == null)
			{
				subject = "Custom Alert";
			}

			type = JsonUtils.getString(eventType, "type");

			color = JsonUtils.getString(customData, "color");

			String expireTimeSeconds = JsonUtils.getString(customData, "expire_time");
			if (expireTimeSeconds == null)
			{
				expireTimeSeconds = JsonUtils.getString(customData, "end_date");
			}
			if (expireTimeSeconds == null)
			{
				// As a last resort the top-level expireTime is parsed as a date and turned back
				// into a seconds string, so all three sources share one conversion below.
				String date = JsonUtils.getString(customAlert, "expireTime");
				if (date != null)
				{
					WDTDate expireTime = WDTDate.parse(date);
					if (expireTime != null)
					{
						long expireTimeLong = expireTime.getTimeStamp().toSeconds();
						expireTimeSeconds = Long.toString(expireTimeLong);
					}
				}
			}
            // Without any expiry the date stays null; a value that is not a whole number of seconds
            // throws.
            if (expireTimeSeconds != null)
            {
                this.date = WDTDate.fromTimeStamp(
                        WDTTimeStamp.of(Long.valueOf(expireTimeSeconds) * DateUtils.millisPerSecond), TimeZone.getTimeZone("UTC"));
            }


			// The code is kept as given, not lowercased, and no level is derived from it, so level
			// stays null and is parcelled as CLEAR.
			code = JsonUtils.getString(customData, "type");
			if (this.code == null)
			{
				this.code = this.type;
			}

			// Falls back from text to message to eventType's defaultText, then to a fixed text.
			String msg = JsonUtils.getString(customData, "text");
			if (msg == null)
			{
				msg = JsonUtils.getString(customData, "message");
			}
			if (msg == null)
			{
				msg = JsonUtils.getString(eventType, "defaultText");
			}
			if (msg == null)
			{
				msg = "Message Unavailable";
			}
			message = msg;

			if (this.displayName == null)
			{
				this.displayName = this.eventId;
			}

            String bbox = JsonUtils.getString(customData, "bbox");
            if (bbox != null)
            {
                // Semicolon-separated boxes such as "1;2;3;4" become "1,2,3,4" to match the comma
                // format that setBounds splits.
                bbox = bbox.replace(";", ",");
                setBounds(bbox);
            }

            // Copies the custom values into the base fields so getAlertId, getTitle and parceling
            // expose them.
            this.alertId = this.eventId;
            this.title = this.displayName;
            this.summary = message;
        }
	}

	/* equals & hashCode */

	@Override
	public boolean equals(Object another)
	{
		if (this == another)
		{
			return true;
		}
		else if (another == null || getClass() != another.getClass())
		{
			return false;
		}
		// Base equality is required first; eventKey and customData are not compared.
		boolean result = super.equals(another);
		if (!result)
		{
			return false;
		}

		WDTCustomAlert that = (WDTCustomAlert) another;

		if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
		{
			result = false;
		}
		else if (subject != null ? !subject.equals(that.subject) : that.subject != null)
		{
			result = false;
		}
		else if (color != null ? !color.equals(that.color) : that.color != null)
		{
			result = false;
		}
		else if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null)
		{
			result = false;
		}
		else if (type != null ? !type.equals(that.type) : that.type != null)
		{
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (subject != null ? subject.hashCode() : 0);
		result = 31 * result + (color != null ? color.hashCode() : 0);
		result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The base fields must come first because the Parcel constructor calls super(source)
		// before reading these seven strings.
		super.writeToParcel(dest, flags);

		dest.writeString(displayName);
		dest.writeString(subject);
		dest.writeString(color);
		dest.writeString(eventId);
		dest.writeString(type);
		dest.writeString(eventKey);
		dest.writeString(customData);
	}

	private WDTCustomAlert(Parcel source)
	{
		super(source);

		this.displayName = source.readString();
		this.subject = source.readString();
		this.color = source.readString();
		this.eventId = source.readString();
		this.type = source.readString();
		this.eventKey = source.readString();
		this.customData = source.readString();
	}

	public static final Parcelable.Creator<WDTCustomAlert> CREATOR = new Parcelable.Creator<WDTCustomAlert>()
	{

		public WDTCustomAlert[] newArray(int size)
		{
			return new WDTCustomAlert[size];
		}

		@Override
		public WDTCustomAlert createFromParcel(Parcel source)
		{
			// A parcel written by this class carries extra strings after the base fields, so it
			// must be read through this CREATOR rather than WDTAlert's.
			return new WDTCustomAlert(source);
		}
	};
}
