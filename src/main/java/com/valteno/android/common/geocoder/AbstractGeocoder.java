/*
 * Base for geocoders that fetch over HTTP: a subclass builds a Request and passes it to enqueue,
 * which sends it on the application's shared client, decodes the body to a String, hands it to the
 * subclass's parseResponse and gives the list to Callback2.onResult, or a described error to
 * onError. Static helpers classify query strings and map a country code to a name from a bundled
 * asset.
 */
package com.valteno.android.common.geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocation;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.AssetFiles;
import unnamed.HttpRequests;
import unnamed.ResponseCallback;
import unnamed.StringUtils;

public abstract class AbstractGeocoder {

  protected LatLng location;
  /**
   * The in-flight call, set by enqueue and reset to null once either result callback has run.
   */
  private Call call = null;

  /**
   * An interface to deliver a callback to the object that initiated the geocoding lookup
   */
  public interface Callback2 {

    void onResult(AbstractGeocoder geocoder, ArrayList<WDTLocation> locations);

    void onError(AbstractGeocoder geocoder, String message);
  }

  public static String lookupCountryName(String isoCountryCode) {
    String assetPath = "plist/countryCodes.mp3";
    // Looks the code up as a key in the map read from the asset and casts the value to String.
    String countryName = (String) AssetFiles.readXmlMap(assetPath).get(isoCountryCode);
    return countryName;
  }

  public static boolean isNumeric(String string) {
    if (string == null) return false;
    String allowableInput = "0123456789";
    boolean result = StringUtils.allCharsIn(string, allowableInput);
    return result;
  }

  public static boolean isAirportCode(String string) {
    if (string == null) return false;
    // Accepts exactly three characters, all from the uppercase alphabet, so lowercase codes are
    // rejected.
    if (string.length() != 3) {
      return false;
    }
    String allowableInput = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    boolean result = StringUtils.allCharsIn(string, allowableInput);
    return result;
  }

  protected AbstractGeocoder() {
    super();
  }

  /**
   * Submits the request asynchronously and delivers the parsed result to the callback
   * @param request The request to submit
   * @param callback A {@code AbstractGeocoder.Callback2} to deliver the result asynchronously
   */
  protected void enqueue(Request request, final Callback2 callback) {
    ResponseCallback internalCallback = new ResponseCallback(request, true) {

      @Override
      public void onSuccess(final Response response, final byte[] bytes) {
        // Decoded with the platform's default charset.
        String dataString = new String(bytes);
        ArrayList<WDTLocation> geoCodedResults = parseResponse(dataString);
        // A null callback is allowed; the response is still parsed and the call reference cleared.
        if (null != callback) {
          callback.onResult(AbstractGeocoder.this, geoCodedResults );
        }
        call = null;
      }

      @Override
      public void onError(Request request, Response response, IOException e) {
        if (null != callback) {
          callback.onError(AbstractGeocoder.this, HttpRequests.describeError(response, e));
        }
        call = null;
      }
    };

    // The call is stored before it is enqueued, so the reset in either callback always comes after
    // this assignment.
    this.call = WDTBaseApplication.getInstance().getHttpClient().newCall(request);
    this.call.enqueue(internalCallback);
  }

  /**
   * Converts the returned response data into locations
   * @param data The response data
   */
  protected abstract ArrayList<WDTLocation> parseResponse(Object data);

}
