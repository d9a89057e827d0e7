/*
 * Keeps, for each zip code, the part of the locally loaded station list that a remote media
 * response names, fetching through PushManager2 and saving the raw responses to a JSON file in the
 * application cache directory. getInstance builds the singleton on first use, reloads the saved
 * responses from disk and indexes each one. getStations returns the indexed list for a location's
 * zip code. On a miss it starts an asynchronous fetch and returns null; on a hit it refetches when
 * the entry is older than the cache duration. The fetch callback re-indexes the response, saves it
 * to disk and records the fetch time.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.weatherradio.application.MWRApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MediaStationCache {

    /**
     * Entries older than fifteen times DateUtils.millisPerMinute are refetched by refreshIfStale.
     */
    private static final long CACHE_DURATION_MS = 15 * DateUtils.millisPerMinute;

    /**
     * Full station list from MediaStationLoader; indexStations filters it separately for each zip
     * code.
     */
    private ArrayList<StationInfo> stations;
    /**
     * An empty list means a response arrived with no usable matches, while a missing key means the
     * zip code was never indexed and triggers a fetch.
     */
    private HashMap<String, ArrayList<StationInfo>> stationsByLocation;
    private ArrayList<String> pendingLocations;
    /**
     * Maps a zip code to the response JSON as text; the whole map is written to disk after every
     * new response.
     */
    private HashMap<String, Object> storedStations;
    /**
     * Maps a zip code to the fetch time in milliseconds since the epoch; entries restored from
     * disk get 0.
     */
    private HashMap<String, Long> fetchTimes;

    private static MediaStationCache instance = null;

    /**
     * The first call also does the disk read and parsing in initialize, so it can be slower than
     * later calls.
     */
    public static MediaStationCache getInstance() {
        if (instance == null) {
            instance = new MediaStationCache();
            instance.initialize();
        }
        return instance;
    }

    private MediaStationCache() { }

    private void initialize() {
        stations = MediaStationLoader.loadMediaStations();
        stationsByLocation = new HashMap<String, ArrayList<StationInfo>>();
        pendingLocations = new ArrayList<String>();
        storedStations = new HashMap<String, Object>();
        fetchTimes = new HashMap<String, Long>();

        // Replaces the empty map made above; null means no file or an unreadable one, and falls
        // back to an empty map.
        storedStations = loadFromDisk();
        if (storedStations == null) {
            storedStations = new HashMap<String, Object>();
        }
        else {
            JsonParser parser = new JsonParser();
            for (String zipCode : storedStations.keySet()) {
                JsonObject response = (JsonObject)parser.parse((String)storedStations.get(zipCode));
                // A fetch time of 0 makes the first getStations call for a restored zip code count
                // as stale, because 0 plus the cache duration is already in the past, so restored
                // data is shown while a fresh copy is fetched.
                fetchTimes.put(zipCode, 0l);
                indexStations(response, zipCode);
            }
        }
    }

    public ArrayList<StationInfo> getStations(WDTLocation location) {
        // A location without a zip code looks up the null key, finds nothing, and fetchStations
        // then returns without a request.
        ArrayList<StationInfo> data = stationsByLocation.get(location.getZipCode());

        if (data == null) {
            fetchStations(location);
        }
        else {
            refreshIfStale(location);
        }

        // On a miss this is null, so the caller gets null for the first request of a zip code and
        // must ask again after the callback has indexed the response.
        return data;
    }

    private void fetchStations(final WDTLocation location) {
        // Without a zip code there is no cache key, so no request is made.
        if (location.getZipCode() == null || location.getZipCode().equals("")) {
            return;
        }

        final String zipCode = location.getZipCode();
        // The pending list prevents duplicate requests for the same zip code. A zip code leaves it
        // when the response arrives, so after a failure a later call asks again.
        if (!pendingLocations.contains(zipCode)) {
            pendingLocations.add(zipCode);

            PushManager2 manager = PushManager2.getInstance();
            manager.fetchMedia(location.getZipCode(), new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject response, IOException error) {
                    pendingLocations.remove(zipCode);
                    if (response != null) {
                        indexStations(response, zipCode);
                        storeResponse(response, zipCode);
                        // Stamped only for successful responses, so refreshIfStale measures age
                        // from the last good response.
                        fetchTimes.put(zipCode, new Date().getTime());
                    }
                }
            });
        }
    }

    private void indexStations(JsonObject response, String zipCode) {
        // Built fresh each time, so a response with no media array, or an empty one, replaces any
        // earlier list for the zip code with an empty list.
        ArrayList<StationInfo> data = new ArrayList<StationInfo>();

        JsonArray media = JsonUtils.getJsonArray(response, "media");
        if (media != null && media.size() > 0) {
            // Keep the known stations that appear in the response and have a feed or URL
            for (StationInfo item : stations) {
                // Each known station is checked against every media entry, so a station whose id
                // appears twice in the response is added twice.
                for (int i = 0; i < media.size(); i++) {
                    JsonObject megaStation = JsonUtils.getObjectAt(media, i);
                    if (megaStation == null) {
                        continue;
                    }

                    JsonObject station = JsonUtils.getJsonObject(megaStation, "station");
                    String id = JsonUtils.getString(station, "id");

                    if (item.stationId.equals(id) &&
                            (item.rssFeed != null || item.webUrl != null || item.liveUrl != null)) {
                        data.add(item);
                    }
                }
            }
        }

        // Overwrites the earlier list for the zip code; the refetch path relies on this to replace
        // stale results.
        stationsByLocation.put(zipCode, data);
    }

    private void refreshIfStale(WDTLocation location) {
        // Unboxes the stored time, so it needs a fetch time for every zip code in
        // stationsByLocation; initialize and the fetch callback each add one along with the index.
        long lastFetch = fetchTimes.get(location.getZipCode());
        long now = new Date().getTime();

        // Example: with data fetched at time T, a refetch starts on the first getStations call
        // after T plus the cache duration; calls before that return the cached list and make no
        // request.
        if (lastFetch + CACHE_DURATION_MS < now) {
            fetchStations(location);
        }
    }

    private void storeResponse(JsonObject response, String zipCode) {
        // The response is kept as text, so the disk file is one JSON object mapping zip codes to
        // response strings, which initialize parses back one by one.
        storedStations.put(zipCode, response.toString());
        saveToDisk();
    }

    private void saveToDisk() {
        // The whole map is serialized on each save, so the file always holds every stored zip
        // code, not only the newest.
        JsonObject state = JsonUtils.toJsonObject(storedStations);
        String stateStr = state.toString();

        File root = MWRApplication.getInstance().getCacheDir();
        File cacheDir = new File(root, "MediaStations");
        // If creating the directory fails, opening the output file throws below and the save is
        // dropped by the catch blocks.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        try {
            File cacheFile = new File(cacheDir, "MediaStations.json");
            // Opening the file truncates the previous cache, and the new content replaces it in
            // full.
            FileOutputStream fOut = new FileOutputStream(cacheFile);
            OutputStreamWriter writer = new OutputStreamWriter(fOut);
            BufferedWriter buffer = new BufferedWriter(writer);
            buffer.write(stateStr);
            buffer.close();
        }
        catch (IOException e) {
            // error writing the cache file is ignored
        }
        catch (Exception e) {
            // ignored
        }
    }

    private HashMap<String, Object> loadFromDisk() {
        File root = MWRApplication.getInstance().getCacheDir();
        File cacheDir = new File(root, "MediaStations");
        File input = new File(cacheDir, "MediaStations.json");

        try {
            FileInputStream fIn = new FileInputStream(input);
            InputStreamReader reader = new InputStreamReader(fIn);
            BufferedReader buffer = new BufferedReader(reader);

            StringBuilder sb = new StringBuilder();
            String line;
            while((line = buffer.readLine()) != null) {
                // Lines are joined again with newlines; the JSON parser treats those as
                // whitespace, so the parsed content is unchanged.
                sb.append(line).append('\n');
            }
            buffer.close();

            String jsonText = sb.toString();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = (JsonObject)parser.parse(jsonText);
            // A file that is not a JSON object, such as an empty or cut-off one, is read as no
            // cache.
            return JsonUtils.toMap(jsonObject);
        }
        catch (FileNotFoundException e) {
            // nothing to do
        }
        catch (IOException e) {
            // nothing to do
        }
        catch (JsonParseException | ClassCastException e) {
            // nothing to do
        }

        // Null tells initialize that there is no usable cache.
        return null;
    }
}
