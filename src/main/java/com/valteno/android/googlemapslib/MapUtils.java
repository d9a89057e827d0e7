package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A class used to handle various common map-related tasks
 * such as formatting dates, converting units of measure
 * and performing HTTP calls
 *
 */
final class MapUtils {

    public static int timeoutMillis = 60 * 1000;

    /**
     * Converts from latitude/longitude coordinates to tile value
     *
     * @param latLng LatLng at which we desire the tile value
     * @param zoom   Zoom of said tile
     * @return A point containing the tile x and y values
     * of the provided LatLng
     */
    public static Point latLngToTile(LatLng latLng, float zoom) {

        // Converts degrees to radians, then applies the Web Mercator tile formula.
        double lng = latLng.longitude * Math.PI / 180;
        double lat = latLng.latitude * Math.PI / 180;

        double tanLat = Math.tan(lat);
        // The Mercator y, ln(tan(lat) + sec(lat)).
        double mercatorY = Math.log(tanLat + 1 / Math.cos(lat));

        // For example, longitude 0 at zoom 1 gives (1 + 0) / 2 * 2 = 1, so tile column 1.
        int xTile = (int) Math.floor((1 + (lng / Math.PI)) / 2 * Math.pow(2, zoom));
        // Latitude 0 gives mercatorY = 0, so at zoom 1 the row is (1 - 0) / 2 * 2 = 1; higher latitudes
        // give smaller rows.
        int yTile = (int) Math.floor((1 - (mercatorY / Math.PI)) / 2 * Math.pow(2, zoom));

        return new Point(xTile, yTile);

    }

    /**
     * Matches the times of every other layer to the times of
     * the filter layer
     *
     * @param timesByLayer A HashMap containing the datetime-mapped
     *                     layers
     * @param filterLayer  The key corresponding to the layer used as the
     *                     filter
     * @return A filtered copy of timesByLayer
     */
    public static HashMap<String, ArrayList<String>> filterTimes(HashMap<String, ArrayList<String>> timesByLayer, String filterLayer) {

		/*
		 * For each time of filterLayer, keep the latest time of every other
		 * layer that matches or precedes it; if none does, the previous
		 * pick (at first the layer's first time) is kept.
		 */


        // Filter the second level times out against the first level
        HashMap<String, ArrayList<String>> filtered = new HashMap<>();

        // exclude the filter layer from the list of layers to be filtered
        List<String> otherLayers = new ArrayList<>(timesByLayer.keySet());
        // The filter layer keeps its own times unchanged, so it is removed from the layers to be
        // matched.
        if(otherLayers.contains(filterLayer))
            otherLayers.remove(filterLayer);

        List<Calendar> filterCalendars = new ArrayList<>();
        List<Calendar> layerCalendars;

        ArrayList<String> times = timesByLayer.get(filterLayer);
        // Throws if filterLayer has no entry in the map. Strings that fail to parse are skipped.
        for(String t : times) {
            Calendar cal = MapUtils.parseDateUtc(t, "yyyy-MM-dd'T'HH:mm:ss");
            if(cal != null)
                filterCalendars.add(cal);
        }

        // The filter layer is stored unparsed and uncopied, so unparsable entries stay in its
        // list.
        filtered.put(filterLayer, times);

        for(String layer : otherLayers) {

            times = timesByLayer.get(layer);

            layerCalendars = new ArrayList<>();

            for(String t : times) {
                Calendar cal = MapUtils.parseDateUtc(t, "yyyy-MM-dd'T'HH:mm:ss");
                if(cal != null)
                    layerCalendars.add(cal);
            }

            ArrayList<String> nearest = null;

            if(layerCalendars.size() > 0) {

                Calendar calPrevious = layerCalendars.get(0);
                nearest = new ArrayList<>();

                for(Calendar calFilter : filterCalendars) {

                    // Starts from the last pick, so a filter time earlier than every time of this
                    // layer repeats the previous match.
                    Calendar calNearest = calPrevious;

                    // The inner loop keeps the last time not after the filter time, which is the
                    // latest one only when the layer's times are in ascending order.
                    for(Calendar calTime : layerCalendars) {
                        if(calFilter.compareTo(calTime) >= 0)
                            calNearest = calTime;
                    }

                    if(calNearest != null) {
                        calPrevious = calNearest;
                        nearest.add(MapUtils.formatDate(calNearest, "yyyy-MM-dd'T'HH:mm:ss"));
                    }
                }
            }

            // A layer with no parsable times is left out of the result entirely.
            if(nearest != null)
                filtered.put(layer, nearest);
        }

        return filtered;
    }

    /**
     * Returns the latest n number of times from a HashMap containing
     * keys of mapped time values
     *
     * @param timesByLayer The mapping of time keys
     * @param key          The mapped layer key
     * @param count        The number of time keys to be returned
     * @return A List containing the n most recent Calendar objects
     * under a given key within a HashMap
     */
    public static List<Calendar> getLatestTimes(HashMap<String, ArrayList<String>> timesByLayer, String key, int count) {

		/*
		 * Take the most recent times of the given layer
		 */

        ArrayList<String> timeList = timesByLayer.get(key);
        // Reverses a copy so the newest time comes first without changing the stored list.
        ArrayList<String> workingList = (ArrayList<String>) timeList.clone();
        Collections.reverse(workingList);

        List<Calendar> calTimes = new ArrayList<>();
        String time;

        // count must not exceed the list size, because get past the end throws.
        for(int i = 0; i < count; i++) {
            time = workingList.get(i);

            if(time != null) {
                Calendar t = MapUtils.parseDateUtc(time, "yyyy-MM-dd'T'HH:mm:ss");
                if(t != null)
                    calTimes.add(t);
            }
        }

        // Put back to oldest first to match the stored order.
        Collections.reverse(calTimes);

        return calTimes;
    }

    /**
     * Combines the provided layers into a single key, grouped by time for
     * use in tile queries
     *
     * @param timesByLayer Mapping of time values by key
     * @param key          The starting mapping key
     * @param layers       Layers to be included in the subsequent time key
     * @param count        The number of time keys to be returned
     * @return The combined time keys, oldest first
     */
    public static ArrayList<String> buildTimeKeys(HashMap<String, ArrayList<String>> timesByLayer, String key, String layers, int count) {

        ArrayList<String> allTimesKeys = new ArrayList<>();

        for(int i = 0; i < count; i++) {

            String[] layers_array = layers.split(",");
            ArrayList<String> layerKeys = new ArrayList<>();

            for(String layer : layers_array) {

                // Every listed layer needs an entry in timesByLayer, or get returns null and clone
                // throws.
                ArrayList<String> layerTimes = (ArrayList<String>) timesByLayer.get(layer).clone();
                Collections.reverse(layerTimes);

                // Index i counts back from the newest, so i = 0 is each layer's latest time.
                String layerKey = layerTimes.get(i);
                if(layerKey != null)
                    layerKeys.add(layerKey);

            }

            // For layers "a,b" this gives one key such as "timeA,timeB", in layer order.
            allTimesKeys.add(MapUtils.joinWithComma(layerKeys));
        }

        Collections.reverse(allTimesKeys);

        return allTimesKeys;

    }

    private static String joinWithComma(ArrayList<String> list) {

        StringBuilder builder = new StringBuilder();

        for(Iterator<String> it = list.iterator(); it.hasNext(); ) {
            String item = it.next();
            builder.append(item);
            if(it.hasNext()) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    /**
     * Parses a string value
     *
     * @param timeString The datestring to be parsed
     * @param start      The index at which to start the parse
     * @param format     The datestring format
     * @param tz         The timezone to be used for the provided string
     * @return A Calendar object containing the parsed date and time
     */
    public static Calendar parseDate(String timeString, int start, String format, TimeZone tz) {
        // With an explicit ParsePosition, parse errors do not throw; the returned calendar then
        // holds whatever the formatter last had set.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(tz);
        dateFormat.parse(timeString, new ParsePosition(start));
        return dateFormat.getCalendar();
    }

    /**
     * Parses a datestring, assuming the timezone is UTC
     *
     * @param timeString The datestring to be parsed
     * @param format     The datestring format
     * @return A Calendar object containing the parsed time,
     * in UTC
     */
    public static Calendar parseDateUtc(String timeString, String format) {

        Calendar cal = null;

        try {
            // Locale.US, as in parseDate, reads the server's times whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Throws ParseException on bad input, which makes the method return null.
            dateFormat.parse(timeString);
            cal = dateFormat.getCalendar();

        } catch(ParseException e) {
        }

        return cal;

    }

    /**
     * Formats a Calendar object into a datestring
     *
     * @param cal    The calendar to be formatted
     * @param format The format to be used
     * @return A UTC timezone-based formatted datestring
     */
    public static String formatDate(Calendar cal, String format) {

        // Output is always in UTC and Locale.US, matching the server's times and the parse used
        // elsewhere.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(cal.getTime());

    }

    /**
     * Creates an image of the requested size and configuration
     *
     * @param width  Width of the image in pixels
     * @param height Height of the image in pixels
     * @param config The requested Bitmap configuration
     * @return The new image, or null if it could not be created
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {

        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch(IllegalArgumentException | OutOfMemoryError e) {
            bitmap = null;
        }

        // On failure the method asks for a garbage collection so the next allocation is more
        // likely to succeed; the caller still gets null.
        if(bitmap == null) {
            Runtime.getRuntime().gc();
        }

        return bitmap;

    }

    /**
     * Converts a byte array into a bitmap, allocating memory to do so
     *
     * @param data   Raw byte storage of the image
     * @param offset Index of the data item at which to begin decoding
     * @param length Number of bytes to decode
     * @return Requested data as an image
     */
    public static Bitmap decodeBitmap(byte[] data, int offset, int length) {

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // A 16 KB scratch buffer is given to the decoder for each call.
            options.inTempStorage = new byte[16 * 1024];

            bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);

        } catch(IllegalArgumentException | OutOfMemoryError e) {
            bitmap = null;
        }

        if(bitmap == null) {
            Runtime.getRuntime().gc();
        }

        return bitmap;

    }

    private static double[] tileToMeters(double x, double y, int zoom) {

        // Meters per pixel at zoom 0 for a 256-pixel tile, using an equatorial radius of 6378137
        // m.
        double initialResolution = 2 * Math.PI * 6378137 / 256;
        double res = initialResolution / Math.pow(2, zoom);
        // Shifts the origin to the center of the world; half the circumference is about 20037508
        // m.
        x = (x * res - 2 * Math.PI * 6378137 / 2);
        y = (y * res - 2 * Math.PI * 6378137 / 2);
        return new double[]{x, y};

    }

    // Meters to latitude/longitude
    private static double[] metersToLatLng(double x, double y) {

        x = (x / (2 * Math.PI * 6378137 / 2)) * 180;
        y = (y / (2 * Math.PI * 6378137 / 2)) * 180;
        // Inverse Mercator turns the y distance back into latitude in degrees.
        y = 180 / Math.PI * (2 * Math.atan(Math.exp(y * Math.PI / 180)) - Math.PI / 2);

        // Returned as latitude first, then longitude.
        return new double[]{y, x};

    }

    /**
     * Returns the bounds of a tile in meters
     *
     * @param x    X-Axis of the provided tile key
     * @param y    Y-Axis of the provided tile key
     * @param zoom Zoom of the provided tile key
     * @return The tile's corner coordinates in meters
     * as an array of doubles
     */
    private static double[] getTileMeterBounds(int x, int y, int zoom) {
        // Tile edges sit at 256-pixel multiples; these are the corners at x,y and x+1,y+1.
        double[] lb = tileToMeters(x * 256, y * 256, zoom);
        double minx = lb[0];
        double miny = lb[1];
        double[] rt = tileToMeters((x + 1) * 256, (y + 1) * 256, zoom);

        return new double[]{minx, miny, rt[0], rt[1]};
    }

    /**
     * Returns the bounds of a tile at a specified tile location
     *
     * @param x          X-Axis of the tile key
     * @param y          Y-Axis of the tile key
     * @param zoom       Zoom of the tile key
     * @return The tile's corners as latitude/longitude pairs
     */
    public static double[] getTileBounds(int x, int y, int zoom) {
        double[] meterBounds = getTileMeterBounds(x, y, zoom);

        double[] s = metersToLatLng(meterBounds[0], meterBounds[1]);
        // Gets the south and west positional values, which are the
        // latitude and longitude, respectively

        double[] n = metersToLatLng(meterBounds[2], meterBounds[3]);
        // Gets the north and east positional values, which are the
        // latitude and longitude, respectively

        return new double[]{s[0], s[1], n[0], n[1]};
    }

    private static Handler mainHandler = null;

    /**
     * Creates a new Handler, if it hasn't been created already,
     * using the main thread's looper
     *
     * @return A new main Handler, if one has not been created; an
     * existing Handler object, otherwise
     */
    public static Handler getMainHandler() {
        // Lazily created and not synchronized, so it is expected to be called from one thread.
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**
     * Clones the pre-existing OkHttpClient with an updated
     * read timeout value
     *
     * @param base                 Template HttpClient to be cloned
     * @param readTimeoutMilliSecs The new timeout value, in milliseconds
     * @return A cloned and updated OkHttpClient
     */
    static OkHttpClient withReadTimeout(OkHttpClient base, long readTimeoutMilliSecs) {
        // Cloning leaves the base client's timeout untouched.
        OkHttpClient client = base.clone();
        client.setReadTimeout(readTimeoutMilliSecs, TimeUnit.MILLISECONDS);
        return client;
    }

    /**
     * Adds a cache header to the provided builder
     *
     * @param builder Builder definition
     * @return A builder with cache headers added
     */
    static Request.Builder noCache(Request.Builder builder) {
        return builder.cacheControl(new CacheControl.Builder().noCache().build());
    }

    /**
     * Returns the data received from an http request
     * as bytes
     *
     * @param client  OkHttpClient used for the request
     * @param request Defined request parameters
     * @return The data received within the server
     *         response as a byte array
     */
    static byte[] fetchBytes(OkHttpClient client, Request request) {

        byte[] bytes = null;

        try {
            // Network errors give null; a non-success status still returns the body bytes.
            bytes = client.newCall(request).execute().body().bytes();
        } catch(IOException ignored) {
        }

        return bytes;
    }

}
