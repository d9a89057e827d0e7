// Stand-in for Google Play services' GoogleMap, in place of its renderer: it keeps the camera,
// markers, circles, overlays and listeners, tells the listeners of camera moves and of loading on
// the main thread, and derives the visible region from the camera and the view's size in the
// web-mercator projection (256 dp tiles). Like the renderer it fetches the visible tiles of each
// URL tile layer, off the main thread. It draws nothing but a plain background, whose colour
// follows the map type; the host reads what the map shows through getMarkers and
// getGroundOverlays. A long press on a draggable marker picks it up, and it follows the finger
// until released, as the drag listener is told.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private static final ExecutorService tileLoader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private View view;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;
    private OnMapLoadedCallback loadedCallback;
    OnMarkerDragListener markerDragListener;
    private Marker dragged;
    private boolean dragging;

    GoogleMap(View view) {
        setView(view);
    }

    void setView(View view) {
        this.view = view;
        view.setBackgroundColor(background());
        view.setOnTouchListener((v, event) -> dragMarker(event));
    }

    private boolean dragMarker(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = markerAt(event.getX(), event.getY());
            dragging = false;
            return dragged != null;
        }
        if (dragged == null) {
            return false;
        }
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
        // A long press is noticed only when a later touch event arrives after the timeout, with no
        // timer as in Play services, so a finger held still starts no drag until it moves or
        // lifts.
        if (!dragging && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            dragging = true;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(dragged);
            }
        }
        if (dragging) {
            dragged.setPosition(latLngAt(event.getX(), event.getY()));
            if (markerDragListener != null && up) {
                markerDragListener.onMarkerDragEnd(dragged);
            } else if (markerDragListener != null) {
                markerDragListener.onMarkerDrag(dragged);
            }
        }
        if (up || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragged = null;
        }
        return true;
    }

    /** The draggable marker within 24 dp of the point (pixels in the view), or null. */
    private Marker markerAt(float x, float y) {
        double world = 256 * Math.pow(2, camera.zoom);
        float density = view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            double dx = (marker.getPosition().longitude - camera.target.longitude) / 360 * world - (x / density - widthDp() / 2);
            double dy = (mercatorY(marker.getPosition().latitude) - mercatorY(camera.target.latitude)) * world - (y / density - heightDp() / 2);
            // Only the marker's position within 24 dp is tested, and the first match in list order
            // wins, not the marker's icon as in Play services.
            if (marker.isDraggable() && Math.hypot(dx, dy) <= 24) {
                return marker;
            }
        }
        return null;
    }

    /** The place under the point (pixels in the view). */
    private LatLng latLngAt(float x, float y) {
        double world = 256 * Math.pow(2, camera.zoom);
        float density = view.getResources().getDisplayMetrics().density;
        return new LatLng(latitude(mercatorY(camera.target.latitude) + (y / density - heightDp() / 2) / world),
                camera.target.longitude + (x / density - widthDp() / 2) / world * 360);
    }

    private int background() {
        return mapType == MAP_TYPE_SATELLITE ? 0xFF34432E : 0xFFE8E4DA;
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(background());
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only stored: no location dot is drawn and no permission is checked, whereas
        // Play services throws a SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    /**
     * In Play services padding also moves the camera's centre into the padded area; here the
     * camera always centres on the whole view.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding only moves the map's own controls, which the stand-in does not have.
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** The callback is told once, after the map has been laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback != null) {
            // The callback runs on the main thread's next turn whether or not the view is laid
            // out, not once tiles are drawn as in Play services; setting another callback, or
            // null, before then cancels this one.
            handler.post(() -> {
                if (loadedCallback == callback) {
                    loadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels,
                view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // The snapshot holds only the background colour, at the view's size or the screen's if the
        // view has none, unlike Play services, which gives an image of the rendered map.
        bitmap.eraseColor(background());
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        loadTiles(overlay);
        return overlay;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, groundOverlays);
    }

    /** Moves at once, as moveCamera does: the stand-in has no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // Before layout the screen's size stands in for the view's, whereas Play services
            // throws an IllegalStateException for bounds with padding on a map not yet laid out.
            camera = fit(update.bounds, update.padding / view.getResources().getDisplayMetrics().density);
        } else {
            camera = new CameraPosition.Builder().target(update.target)
                    .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom))).build();
        }
        handler.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(camera);
            }
        });
        for (TileOverlay overlay : tileOverlays) {
            loadTiles(overlay);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        double world = 256 * Math.pow(2, camera.zoom);
        double halfLongitude = Math.min(179.999999, widthDp() / 2 / world * 360);
        double centreY = mercatorY(camera.target.latitude);
        double halfY = heightDp() / 2 / world;
        LatLng southwest = new LatLng(latitude(Math.min(1, centreY + halfY)), camera.target.longitude - halfLongitude);
        LatLng northeast = new LatLng(latitude(Math.max(0, centreY - halfY)), camera.target.longitude + halfLongitude);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    /** Fetches the layer's tiles that the camera shows, at the camera's whole zoom level. */
    private void loadTiles(TileOverlay overlay) {
        if (!(overlay.getTileProvider() instanceof UrlTileProvider)) {
            return;
        }
        UrlTileProvider provider = (UrlTileProvider) overlay.getTileProvider();
        int zoom = (int) camera.zoom;
        int tiles = 1 << zoom;
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int west = (int) Math.floor((bounds.southwest.longitude + 180) / 360 * tiles);
        int east = (int) Math.floor((bounds.northeast.longitude + 180) / 360 * tiles);
        int north = (int) (mercatorY(bounds.northeast.latitude) * tiles);
        int south = Math.min(tiles - 1, (int) (mercatorY(bounds.southwest.latitude) * tiles));
        for (int x = west; x <= (east < west ? east + tiles : east); x++) {
            for (int y = north; y <= south; y++) {
                final int tileX = x % tiles;
                final int tileY = y;
                tileLoader.execute(() -> {
                    URL url = provider.getTileUrl(tileX, tileY, zoom);
                    try (InputStream in = url.openStream()) {
                        // The bytes are read and dropped, so unlike in Play services no tile is
                        // drawn.
                        in.readAllBytes();
                    } catch (Exception e) {
                        // A tile that fails to load stays blank.
                    }
                });
            }
        }
    }

    public void clear() {
        markers.clear();
        circles.clear();
        tileOverlays.clear();
        groundOverlays.clear();
    }

    /** The camera that shows the bounds within the view less the padding (dp). */
    private CameraPosition fit(LatLngBounds bounds, float padding) {
        double west = bounds.southwest.longitude;
        double longitudeSpan = bounds.northeast.longitude - west;
        if (longitudeSpan < 0) {
            longitudeSpan += 360;
        }
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double zoomX = log2(Math.max(1, widthDp() - 2 * padding) / 256 / Math.max(1e-9, longitudeSpan / 360));
        double zoomY = log2(Math.max(1, heightDp() - 2 * padding) / 256 / Math.max(1e-9, south - north));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng target = new LatLng(latitude((north + south) / 2), west + longitudeSpan / 2);
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    private double widthDp() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) / metrics.density;
    }

    private double heightDp() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) / metrics.density;
    }

    /** 0 at the top edge of the world (85.05 N), 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return 90 - 360 * Math.atan(Math.exp((mercatorY - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
