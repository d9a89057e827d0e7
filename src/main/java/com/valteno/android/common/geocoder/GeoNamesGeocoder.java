package com.valteno.android.common.geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Request;
import com.valteno.android.common.location.WDTLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;

public class GeoNamesGeocoder extends AbstractGeocoder {

  private final String username = "YOUR_GEONAMES_USERNAME";
  private final String token = "YOUR_GEONAMES_TOKEN";

  private static double maxLatitude = 90.0;
  private static double minLatitude = -90.0;

  /**
   * Constructs a {@code GeoNamesGeocoder} for geocoding named places or zip codes, or
   * reverse-geocoding a lat, long to a nearby named place.
   */
  public GeoNamesGeocoder() {
    super();
    // MAX_VALUE coordinates mean "no search point"; parseResponse uses this to skip the coordinate
    // override.
    location = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
  }

  // Keeps track of where we're looking to find locations near a named place or zip code
  // location is marked with max values as a default
  public void geocodeName(String name, final Callback2 callback) {
    // Resets the sentinel so a forward search does not reuse a point left over from an earlier
    // reverse lookup.
    location =  new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);

    String url = null;
    try {
      String q = name.trim();
      String qUrlSafe = URLEncoder.encode(q, "UTF-8");

      // Handle numeric names (eg. zip codes) slightly differently
      url = isNumeric(q) ? String.format("https://ws.geonames.net/postalCodeSearchJSON?" + "maxRows=20" + "&country=US" + "&country=CA" + "&country=PR" + "&country=VI" + "&country=GU" + "&country=AW" + "&country=BM" + "&featureClass=P" + "&placename=%s" + "&username=%s" + "&token=%s", qUrlSafe, this.username, this.token) : isAirportCode(q) ? String.format("https://ws.geonames.net/searchJSON?" + "maxRows=20" + "&name_equals=%s" + "&featureCode=AIRP" + "&username=%s" + "&token=%s" + "&style=FULL", qUrlSafe, this.username, this.token) : String.format("https://ws.geonames.net/searchJSON?" + "maxRows=20" + "&q=%s" + "&country=US" + "&country=CA" + "&country=PR" + "&country=VI" + "&country=GU" + "&country=AW" + "&country=BM" + "&featureClass=P" + "&username=%s" + "&token=%s" + "&style=FULL", qUrlSafe, this.username, this.token);
    } catch (UnsupportedEncodingException exception) {
      // Probably should do something here, like getting rid of this try/catch and actually alerting the error to the callback
    }

    Request request = new Request.Builder().url(url).build();
    super.enqueue(request, callback);
  }

  // Keeps track of where we're looking to find a named place or zip code for a given lat, long
  public void reverseGeocode(LatLng latLng, final Callback2 callback) {
    // Stored so that parseResponse can snap the first result to the point that was asked for.
    location = latLng;
    double coordinateLatitude = latLng.latitude;
    double coordinateLongitude = latLng.longitude;

    // Locale.US keeps the decimal point as '.' on devices whose locale would otherwise write
    // commas.
    String url = String.format(Locale.US, "https://ws.geonames.net/findNearbyPostalCodesJSON?" + "maxRows=1" + "&lat=%f" + "&lng=%f" + "&username=%s" + "&token=%s", coordinateLatitude, coordinateLongitude, this.username, this.token);
    Request request = new Request.Builder().url(url).build();
    super.enqueue(request, callback);
  }

  @Override
  protected ArrayList<WDTLocation> parseResponse(Object data) {
    if (data == null) return null;
    ArrayList<WDTLocation> locations = null;

    try {
      String responseString = (String)data;

      JSONObject jObj = new JSONObject(responseString);

      JSONArray jArr = null;
      if (jObj != null) {
        // Place searches answer under "geonames" and postal searches under "postalCodes"; if
        // neither key is present the result is null.
        jArr = jObj.optJSONArray("geonames");
        if (jArr == null) {
          jArr = jObj.optJSONArray("postalCodes");
        }
        if (jArr == null) {
          return null; // no results, exit
        }
      }

      int resultCount = jArr.length();
      locations = new ArrayList<WDTLocation>(resultCount);
      // With one result it is always kept; with several, places with a population below 1 are
      // dropped.
      boolean excludeUnpopulatedPlaces = resultCount > 1;

      for (int i = 0; i < jArr.length(); i++)
      {
        JSONObject someJSON = jArr.getJSONObject(i);
        WDTLocation parsedLocation = parseLocation(someJSON, excludeUnpopulatedPlaces);
        if(null != parsedLocation) {
          // Override the longitude & latitude for the first result since it'll be the closest postal code
          // to the lat, long specified (in case of reverse geocoding at least)
          if ((i == 0) && (location.latitude != maxLatitude) && (location.latitude != minLatitude)) {
            parsedLocation.updateLocation(location);
          }
          locations.add(parsedLocation);
        }
      }
    } catch (JSONException e) {

    }

    return locations;
  }

  private WDTLocation parseLocation(JSONObject jObj, boolean excludeUnpopulatedPlaces) {

    // A missing "lat" gives an empty string, which makes valueOf throw NumberFormatException; that
    // is not a JSONException, so it is not caught here.
    double latitude = Double.valueOf(jObj.optString("lat"));
    double longitude = Double.valueOf(jObj.optString("lng"));
    WDTLocation location = new WDTLocation(latitude, longitude);

    try {
      // The postal query uses a different key for the place name
      String toponymName = jObj.optString("toponymName");
      // Tries "toponymName", then "name", then "placeName"; an entry with none of these is
      // dropped.
      if(StringUtils.isEmptyOrNullString(toponymName)) {
        toponymName = jObj.optString("name");
      }
      if(StringUtils.isEmptyOrNullString(toponymName)) {
        toponymName = jObj.optString("placeName");
      }
      if(StringUtils.isEmptyOrNullString(toponymName)) {
        return null;
      }

      if(excludeUnpopulatedPlaces) {
        // Airports are kept even when they report no population.
        boolean isAirport = jObj.optString("fcodeName").equals("airport");
        if(!isAirport) {
          String populationString = jObj.optString("population");
          if(!StringUtils.isEmptyOrNullString(populationString)) {
            // A population that is not an integer throws NumberFormatException, which the
            // JSONException catch does not handle.
            int population = Integer.valueOf(populationString);
            if(excludeUnpopulatedPlaces && population < 1) {
              return null;
            }
          }
        }
      }

      String iso2CountryCode = jObj.optString("countryCode");

      // US names take the state, for example "Austin, TX"; other places take the country name,
      // falling back to the code itself.
      if (iso2CountryCode.equals("US")) {
        String state = jObj.optString("adminCode1");
        String formatString = "%s, %s";
        String formattedString = String.format(formatString, toponymName, state);
        location.setName(formattedString);
      } else {
        String fullCountryName = jObj.optString("countryName");
        if(StringUtils.isEmptyOrNullString(fullCountryName)) {
          fullCountryName = AbstractGeocoder.lookupCountryName(iso2CountryCode);
        }

        if(!StringUtils.isEmptyOrNullString(fullCountryName)) {
          String formatString = "%s, %s";
          String formattedString = String.format(formatString, toponymName, fullCountryName);
          location.setName(formattedString);
        } else {
          String formatString = "%s, %s";
          String formattedString = String.format(formatString, toponymName, iso2CountryCode);
          location.setName(formattedString);
        }
      }

      // Handle parsing the zip code as a "postal code"
      if (StringUtils.isEmptyOrNullString(jObj.optString("postalCode"))) {
        JSONArray jArr = jObj.optJSONArray("alternateNames");

        if (jArr != null) {
          for (int i = 0; i < jArr.length(); i ++) {
            JSONObject someJSON = jArr.getJSONObject(i);

            String lang = someJSON.getString("lang");

            if (lang.equals("post")) {
              location.setZipCode(someJSON.getString("name"));
            }
          }
        }
      } else {
        location.setZipCode(jObj.getString("postalCode"));
      }
    } catch (JSONException e) {

    }

    // Tests against Float.MAX_VALUE, not the Double.MAX_VALUE sentinel.
    boolean goodParse = location.getName().length() > 0 && location.getLatitude() != Float.MAX_VALUE && location.getLongitude() != Float.MAX_VALUE;
    if(goodParse) {
      return location;
    } else {
      return null;
    }
  }
}
