package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * PixelCoordinate holds the pixel position, measured from the upper left corner,
 * for the given latitude and longitude point using the Mercator coordinate system.
 * The zoom level is also used in the calculation, since the same latitude/longitude
 * might not result in the same pixel location for each one.
 */
public class PixelCoordinate
{
    public Integer pixelX;
    public Integer pixelY;

    private PixelCoordinate(Integer pixelX, Integer pixelY)
    {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public static PixelCoordinate of(Integer pixelX, Integer pixelY)
    {
        return new PixelCoordinate(pixelX, pixelY);
    }

    public static PixelCoordinate fromLatLng(LatLng latLng, ZoomLevel zoomLevel)
    {
        double x = 0.0;
        double y = 0.0;

        // Latitude limit of square Web Mercator; the log term blows up at the poles.
        double lat = MapMath.clamp(latLng.latitude, -85.05112878, 85.05112878);
        double lng = MapMath.clamp(latLng.longitude, -180, 180);

        x = (lng + 180.0) / 360.0;
        double sinLatitude = Math.sin((lat * Math.PI) / 180.0);
        // y is 0 at the top edge, 0.5 at the equator and 1 at the bottom.
        y = 0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * Math.PI);

        int mapSize = MapMath.mapSize(zoomLevel);
        // Rounds to nearest and keeps the pixel inside the map. Example: x 0.5 at size 512 gives
        // 256.
        Integer pixelX = (int)MapMath.clamp((x * mapSize + 0.5), 0, mapSize - 1);
        Integer pixelY = (int)MapMath.clamp((y * mapSize + 0.5), 0, mapSize - 1);

        return PixelCoordinate.of(pixelX, pixelY);
    }
}
