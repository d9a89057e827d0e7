package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Shows layer data on a {@link GoogleMap}, either as a {@link TileOverlay}
 * or as animated frames assembled by a {@link TileMosaic TileMosaic}.
 * Observers are notified with the date of the frame being shown.
 *
 */
public final class AnimatedTileOverlay extends Observable implements ValidFramesListener, OverlayListener {

	private String primaryLayer;

	private String layers;
	private String styles;

    private TileOverlay tileOverlay;

    private GoogleMap map;

    // frames built by tileJob, cached per frame index
    private LruCache<String, GroundOverlay> overlayCache;
    private LruCache<String, BitmapDescriptor> bitmapCache;

    private AnimationCallback listener;
    private TileMosaic tileJob;

    private GroundOverlay groundOverlay;

    private ValidFramesRequest pendingLoader;

    private float transparency;

    private int frameIndex;
    private int loadedCount;
    private int frameCount;

    private boolean useTimestamps;

	private HashMap<String, ArrayList<String>> timesByLayer;

    private Handler handler;

    /**
     * Chooses the display path: false keeps one hidden GroundOverlay per frame and toggles
     * visibility, true keeps a single GroundOverlay and swaps its image each tick.
     */
    private static boolean useBitmapFrames = false;

    public AnimatedTileOverlay(GoogleMap map, AnimationCallback callback) {
        this.map = map;
        this.listener = callback;
        transparency = 0;
        frameIndex = 0;
        loadedCount = 0;
        frameCount = 6;
        useTimestamps = false;

        handler = new Handler();
    }

    /**
     * Returns the camera zoom of the currently active GoogleMap
     *
     * @return The GoogleMap camera's zoom value
     */
    public float getZoom() {
        return map.getCameraPosition().zoom;
    }

    /**
     * Returns the currently active GoogleMap
     *
     * @return The active GoogleMap
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Checks if we're in time mode
     *
     * @return true if in time mode, false otherwise
     */
    public boolean isUseTimestamps() {
        return useTimestamps;
    }

    /**
     * Sets the frame count of the animation sequence
     *
     * @param frameCount
     */
    public void setFrameCount(int frameCount) {

        // Values outside 2..8 are ignored and the previous count is kept, so the default of 6
        // stays in place for 0, 1 or 9.
        if(frameCount > 1 && frameCount <= 8)
            this.frameCount = frameCount;
    }

    /**
     * Sets the time mode: true for frame animations, false for latest time
     *
     * @param useTimestamps true for frame animations, false for latest time
     */
    public void setTimeMode(boolean useTimestamps) {

        this.useTimestamps = useTimestamps;

        // Before the first valid-times reply there is nothing to redraw, so only the flag is
        // stored.
        if(timesByLayer != null) {
            refresh();
        }

    }

    /**
     * Sets the overlay transparency, where 0 is opaque
     * and 1 is completely transparent
     *
     * @param newTransparency The new transparency, values are
     *                        clamped to the range of 0 to 1
     */
    public void setTransparency(float newTransparency) {

        // Clamps into 0..1, for example -0.5 becomes 0 and 1.7 becomes 1, before the value is
        // stored and applied.
        newTransparency = (newTransparency < 0) ? 0 : newTransparency;
        newTransparency = (newTransparency > 1) ? 1 : newTransparency;
        transparency = newTransparency;

        if(!useBitmapFrames) {
            applyTransparency(newTransparency);
        } else {
            if(groundOverlay != null) {
                groundOverlay.setTransparency(newTransparency);
            }
        }
    }

    /**
     * Loops through all overlays in the cache, setting them to
     * the provided transparency
     *
     * @param newTransparency The transparency value to be set
     */
    public void applyTransparency(float newTransparency) {
        if(overlayCache != null)
            for(String key : overlayCache.snapshot().keySet()) {
                overlayCache.get(key).setTransparency(newTransparency);
            }
    }

    private void reportInitialProgress() {

        if(listener != null) {
            listener.onProgress(0, frameCount);
        }

    }

    private void countLoadedFrame() {
        loadedCount++;

        if(listener != null) {
            listener.onProgress(loadedCount, frameCount);
        }

        // Once every frame has reported, the mosaic job is detached so later bitmaps are ignored
        // and a camera move may start a new job.
        if(loadedCount == frameCount)
            stopTileJob();
    }

    /**
     * Requests the valid times of the provided layer(s); the
     * layers are shown once those times arrive
     *
     * @param primaryLayer Layer to be used as a filter
     * @param layers Layer(s) to be loaded
     * @param styles Layer(s) styles to be set
     */
    public void load(String primaryLayer, String layers, String styles) {

        this.primaryLayer = primaryLayer;
        this.layers = layers;
        this.styles = styles;

        // The earlier load's request is cancelled and its drawing and times dropped, so only this
        // request's reply is accepted in onFramesValid and it is drawn even if the times are the same.
        reset();
        timesByLayer = null;
        pendingLoader = new ValidFramesRequest(this, layers);
        new Handler().post(pendingLoader);

    }

    private void notifyFrameChanged() {

        if(!useTimestamps) {

            ArrayList<String> times = timesByLayer.get(primaryLayer);

            if(times != null) {
                // Latest-time mode shows the newest time of the primary layer, which is the last
                // list entry, parsed as UTC.
                Calendar date = MapUtils.parseDate(times.get(times.size() - 1), 0, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));
                if(listener != null)
                    listener.onFrameChanged(date);
                publishFrame(date);
            }

        } else {

            // Needs onDatesReady to have run first; frameIndex must also be below
            // frameTimes.size().
            Calendar date = frameTimes.get(frameIndex);
            if(listener != null)
                listener.onFrameChanged(date);
            publishFrame(date);

        }
    }
    
    private void publishFrame(Calendar currentFrame) {
    	setChanged();
        notifyObservers(currentFrame);
    }

    public void onCameraChanged(CameraPosition position) {
        // A camera move only rebuilds animated frames when no mosaic job is still running, so
        // panning mid-load does not restart loading.
        if(useTimestamps && timesByLayer != null && tileJob == null) {
            refresh();
        }
    }

    private void refresh() {

        // Clears the previous overlay, frames and ticker before drawing, so only one display mode
        // is ever on the map.
        reset();

        if(useTimestamps)
            startTileJob();
        else
            addTileOverlay();
    }

    private void addTileOverlay() {

        // A zIndex of 100 keeps the layer above lower-indexed map overlays; the frame overlays use
        // the same value.
        TileOverlayOptions options = new TileOverlayOptions().zIndex(100);

        WmsTileProvider provider = new WmsTileProvider(
            256,
            256,
            primaryLayer,
            layers,
            styles,
            timesByLayer
        );

        options.tileProvider(provider);

        tileOverlay = map.addTileOverlay(options);

        notifyFrameChanged();
    }

    private void startTileJob() {

        reportInitialProgress();

        tileJob = new TileMosaic(map, primaryLayer, layers, styles, timesByLayer, frameCount);
        tileJob.setListener(this);
    }

    private void stopTileJob() {
        if(tileJob != null) {
            tileJob.setListener(null);
            tileJob = null;
        }
    }

    /**
     * Clears out any currently loaded tiles, resetting anything
     * as called for
     */
    public void reset() {

        stopTileJob();

        frameIndex = 0;
        loadedCount = 0;

        // Stops the animation loop; otherwise the ticker would keep re-posting itself against
        // cleared caches.
        handler.removeCallbacks(frameTicker);

        if(pendingLoader != null)
            pendingLoader.cancel();
        pendingLoader = null;

        if(tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }

        if(!useBitmapFrames) {
            clearOverlays();
        } else {
            if(groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }

            if(bitmapCache != null) {
                bitmapCache.evictAll();
                bitmapCache = null;
            }
        }
    }

    private void clearOverlays() {
        if(overlayCache != null) {
            for(String key : overlayCache.snapshot().keySet()) {
                overlayCache.get(key).remove();
            }
            overlayCache.evictAll();
            overlayCache = null;
        }
    }

    private ArrayList<Calendar> frameTimes;

    @Override
    public void onDatesReady(ArrayList<Calendar> dates) {
        // Keeps a copy, so later changes to the caller's list do not shift the frame dates.
        frameTimes = (ArrayList<Calendar>) dates.clone();
    }

    private void addFrameOverlay(Bitmap tile, int fIndex, LatLngBounds rect) {

        GroundOverlay groundOverlay = null;

        if(tile != null) {
            try {

                GroundOverlayOptions options = new GroundOverlayOptions().zIndex(100);
                options.image(BitmapDescriptorFactory.fromBitmap(tile)).anchor(0, 0).positionFromBounds(rect);
                groundOverlay = map.addGroundOverlay(options);

                // Frames are added hidden; the ticker shows one at a time.
                if(groundOverlay != null)
                    groundOverlay.setVisible(false);

            } catch(OutOfMemoryError e) {
                groundOverlay = null;
            }
        }

        if(groundOverlay != null) {

            // The first frame that arrives creates the cache and starts the ticker, so animation
            // begins before every frame has loaded.
            if(overlayCache == null) {
                // Sized to frameCount so every frame index fits without eviction.
                overlayCache = new LruCache<>(frameCount);
                handler.postDelayed(frameTicker, 500);
            }

            overlayCache.put("frame" + fIndex, groundOverlay);
            groundOverlay.setTransparency(transparency);
        }

    }

    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {

            frameIndex++;

            if(!useBitmapFrames) {
                showCurrentFrame();
            } else {

                // Wraps to 0 once the index reaches the number of cached frames, for example after
                // frame 5 of 6.
                if(frameIndex == bitmapCache.size())
                    frameIndex = 0;

                BitmapDescriptor descriptor = bitmapCache.get("frame" + frameIndex);

                if(descriptor != null && groundOverlay != null) {
                    groundOverlay.setImage(descriptor);
                    notifyFrameChanged();
                }

                handler.postDelayed(frameTicker, 500);
            }
        }
    };

    private void showCurrentFrame() {
        // wrap around after the last frame
        if(frameIndex == overlayCache.size()) {
            frameIndex = 0;
        }

        for(int i = 0; i < overlayCache.size(); i++) {

            GroundOverlay overlay = overlayCache.get("frame" + i);

            if(overlay != null) {
                overlay.setVisible(i == frameIndex);
                // Called for every overlay present, so observers may be notified several times per
                // tick with the same date.
                notifyFrameChanged();
            }

        }

        handler.postDelayed(frameTicker, 500);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap, int fIndex, LatLngBounds rect) {

        // Bitmaps arriving after the job was stopped or replaced are dropped.
        if(tileJob != null) {

            countLoadedFrame();

            if(!useBitmapFrames) {

                addFrameOverlay(bitmap, fIndex, rect);

            } else {

                if(bitmap != null) {

                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

                    if(groundOverlay == null) {

                        try {

                            GroundOverlayOptions options = new GroundOverlayOptions().zIndex(100);
                            options.image(descriptor).anchor(0, 0).positionFromBounds(rect);
                            groundOverlay = map.addGroundOverlay(options);
                            groundOverlay.setTransparency(transparency);

                        } catch(OutOfMemoryError e) {
                            groundOverlay = null;
                        }

                    }

                    if(bitmapCache == null) {
                        bitmapCache = new LruCache<>(frameCount);
                        handler.postDelayed(frameTicker, 500);
                    }

                    if(descriptor != null)
                        bitmapCache.put("frame" + fIndex, descriptor);

                }

            }

        }

    }

    @Override
    public void onFramesValid(HashMap<String, ArrayList<String>> validTimes) {
        if(pendingLoader != null) {
            pendingLoader = null;

            // Map equality compares every layer's time list; only a real change in times triggers
            // a redraw.
            boolean changed = !validTimes.equals(timesByLayer);
            timesByLayer = (HashMap<String, ArrayList<String>>) validTimes.clone();

            if(changed) {
                refresh();
            }
        }
    }

    @Override
    public void onRequestFailed() {
    	
        if(listener != null) {
        	listener.onRequestFailed();
        }
    }



}
