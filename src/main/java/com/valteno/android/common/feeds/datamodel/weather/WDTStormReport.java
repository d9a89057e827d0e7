/*
 * Holds one storm report as a bean filled through setters, and supplies text for a map marker:
 * getMarkerTitle upper-cases the title, and getMarkerSnippet renders the date through one
 * DateFormatter shared by all instances and built on first use. equals compares all thirteen
 * fields and hashCode mixes the same thirteen, so two reports that are equal by value always hash
 * alike.
 */
package com.valteno.android.common.feeds.datamodel.weather;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.util.Locale;

public class WDTStormReport {
  private int identifier;
  private String note;
  private String county;
  private WDTDate date;
  private String title;
  private LatLng location;
  private String description;
  private Double magnitude;
  private Boolean confirmed;
  private String source;
  private String postalCode;
  private String state;
  private String city;

  /**
   * Static, so every report shares one formatter; it stays null until the first getMarkerSnippet
   * call creates it with the pattern below.
   */
  private static DateFormatter formatter = null;
  private DateFormatter getDateFormatter() {
    if(null == formatter) {
      formatter = new DateFormatter("M/d/yy, h:mm a");
    }

    return formatter;
  }

  public int getIdentifier() {
    return identifier;
  }

  /**
   * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
   */
  public void setIdentifier(Integer identifier) {
    this.identifier = identifier;
  }

  /**
   * Both coordinate getters read from location and throw a NullPointerException until setLocation
   * has been given a non-null value.
   */
  public double getLongitude() {
    return location.longitude;
  }

  public double getLatitude(){
    return location.latitude;
  }

  public void setLocation(LatLng location) {
    this.location = location;
  }

  public void setDate(WDTDate date) {
    this.date = date;
  }

  public void setMagnitude(Double magnitude) {
    this.magnitude = magnitude;
  }

  public void setConfirmed(Boolean confirmed) {
    this.confirmed = confirmed;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCounty(String county) {
    this.county = county;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public LatLng getLocation() {
    return this.location;
  }

  public String getMarkerTitle() {
    String uppercase =  this.title.toUpperCase(Locale.US);
    return uppercase;
  }

  public String getMarkerSnippet() {
    DateFormatter formatter = this.getDateFormatter();
    // The snippet is only the formatted report date; how a null date is handled depends on
    // DateFormatter.
    String formattedDate = formatter.format(date);
    return formattedDate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    WDTStormReport that = (WDTStormReport) o;

    // The primitive identifier is compared first; each object field after it counts as equal when
    // both sides are null or when its equals holds.
    if (identifier != that.identifier) {
      return false;
    }
    if (note != null ? !note.equals(that.note) : that.note != null) {
      return false;
    }
    if (county != null ? !county.equals(that.county) : that.county != null) {
      return false;
    }
    if (date != null ? !date.equals(that.date) : that.date != null) {
      return false;
    }
    if (title != null ? !title.equals(that.title) : that.title != null) {
      return false;
    }
    if (location != null ? !location.equals(that.location) : that.location != null) {
      return false;
    }
    if (description != null ? !description.equals(that.description) : that.description != null) {
      return false;
    }
    if (magnitude != null ? !magnitude.equals(that.magnitude) : that.magnitude != null) {
      return false;
    }
    if (confirmed != null ? !confirmed.equals(that.confirmed) : that.confirmed != null) {
      return false;
    }
    if (source != null ? !source.equals(that.source) : that.source != null) {
      return false;
    }
    if (postalCode != null ? !postalCode.equals(that.postalCode) : that.postalCode != null) {
      return false;
    }
    if (state != null ? !state.equals(that.state) : that.state != null) {
      return false;
    }
    if (city != null ? !city.equals(that.city) : that.city != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from the identifier and folds in each field as 31 times the running value plus the
    // field's hash, with null counting as 0; for example identifier 2 with a null location gives
    // 62 after the first step. Overflow wraps silently, which does not matter for a hash.
    int result = identifier;
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (date != null ? date.hashCode() : 0);
    result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
    result = 31 * result + (confirmed != null ? confirmed.hashCode() : 0);
    result = 31 * result + (source != null ? source.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (county != null ? county.hashCode() : 0);
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (city != null ? city.hashCode() : 0);
    result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
    result = 31 * result + (note != null ? note.hashCode() : 0);
    return result;
  }
}
