/*
 * Turns a list of Android Address results into WDTLocation objects in the same order, each named
 * by LocationUtils.formatAddress and placed at the address's coordinates.
 */
package com.valteno.android.common.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.valteno.android.common.location.WDTLocation;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.LocationUtils;

public class WDTClientGeocoder extends AbstractGeocoder{

  private Geocoder geocoder;

  public WDTClientGeocoder(Context context) {
    this.geocoder = new Geocoder(context, Locale.getDefault());
  }

  @Override
  protected ArrayList<WDTLocation> parseResponse(Object data) {
    if (data == null) return null;
    // The data must be an ArrayList of Address; null gives null, and an empty list gives an empty
    // list.
    ArrayList<Address> results = (ArrayList<Address>)data;
    ArrayList<WDTLocation> locations = new ArrayList<WDTLocation>(results.size());
    for (Address result : results) {
      String formattedAddress = LocationUtils.formatAddress(result);
      WDTLocation location= new WDTLocation(formattedAddress, result.getLatitude(), result.getLongitude());
      locations.add(location);
    }
    return locations;
  }

}
