package com.valteno.android.common.maps.lightning;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import unnamed.HttpRequests;
import unnamed.JsonUtils;
import unnamed.Logger;
import unnamed.ResponseCallback;
import unnamed.TileKey;

/**
 * The lightning strikes within one map tile, at most the limit, from the strike feed. Each load
 * notifies observers on the main thread with the Set of {@link WDTLightningStrike}.
 * <p>
 * Request: GET {@value #url}?x=&lt;tile x&gt;&amp;y=&lt;tile y&gt;&amp;z=&lt;zoom&gt;&amp;limit=&lt;n&gt;
 * (XYZ tiles, y from the top). Reply: {"generated": ms, "strikes": [{"lat", "lon", "time": ms}]}.
 */
public class LightningFeed extends Observable {

    private static final String url = "http://weather.feeds.example/feeds/lightning/tile";
    /**
     * Created on the first refresh and shared by every feed instance.
     */
    private static OkHttpClient httpClient;

    /** What the last load returned besides the strikes. */
    public static class Result {
        private final long generatedTime;

        Result(long generatedTime) {
            this.generatedTime = generatedTime;
        }

        /** When the feed generated the reply, in ms. */
        public long getGeneratedTime() {
            return generatedTime;
        }
    }

    private TileKey tile;
    /**
     * Sent as given, and it is 0 until setLimit is called.
     */
    private int limit;
    private Result lastResult;
    /**
     * The request in flight, or null; the callbacks compare against it to drop stale replies.
     */
    private Call call;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setTile(TileKey tile) {
        this.tile = tile;
    }

    public TileKey getTile() {
        return tile;
    }

    /** Null until a load has succeeded. */
    public Result getLastResult() {
        return lastResult;
    }

    /** Loads the tile's strikes; while a load runs, only force starts another. */
    public void refresh(boolean force) {
        if (call != null && !force) {
            return;
        }
        // Clears the old call first, so its reply no longer matches call if it still arrives.
        cancelRequests();

        Map<String, String> params = new HashMap<String, String>();
        // setTile must have been called first, because a null tile fails here.
        params.put("x", String.valueOf(tile.tile.tileX));
        params.put("y", String.valueOf(tile.tile.tileY));
        params.put("z", String.valueOf(tile.zoom.getZoomLevel()));
        params.put("limit", String.valueOf(limit));
        Request request = HttpRequests.buildRequest(url, params, null);

        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        final Call thisCall = httpClient.newCall(request);
        call = thisCall;
        thisCall.enqueue(new ResponseCallback(request, true) {
            @Override
            public void onSuccess(Response response, byte[] data) {
                // A reply to a cancelled or replaced request is dropped.
                if (call == thisCall) {
                    call = null;
                    parseStrikes(data);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException e) {
                if (call == thisCall) {
                    call = null;
                }
                // A failure only logs: observers are not told, and lastResult keeps the previous
                // load.
                Logger.debug("Lightning tile load failed: " + HttpRequests.describeError(response, e));
            }
        });
    }

    public void cancelRequests() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void parseStrikes(byte[] data) {
        JsonObject json = JsonUtils.parseObjectBytes(data);
        // An unparseable body notifies no one and leaves lastResult as it was.
        if (json != null) {
            Set<WDTLightningStrike> strikes = new HashSet<WDTLightningStrike>();
            JsonArray array = JsonUtils.getJsonArray(json, "strikes");
            // A missing strikes array still notifies, with an empty set.
            if (array != null) {
                for (JsonElement element : array) {
                    JsonObject strike = JsonUtils.asJsonObjectOrNull(element);
                    // Entries that are not objects are skipped.
                    if (strike != null) {
                        // Time is read as a double and truncated to whole ms; duplicate strikes
                        // collapse into one through equals.
                        strikes.add(new WDTLightningStrike(JsonUtils.getDouble(strike, "lat"),
                                JsonUtils.getDouble(strike, "lon"), (long) JsonUtils.getDouble(strike, "time")));
                    }
                }
            }
            lastResult = new Result((long) JsonUtils.getDouble(json, "generated"));
            // Observable delivers nothing unless setChanged is called first.
            setChanged();
            notifyObservers(strikes);
        }
    }
}
