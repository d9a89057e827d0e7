/*
 * Converts a map position into the column and row of the 256-pixel tile that holds it, by way of
 * its PixelCoordinate.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public class TileCoordinate
{
    public Integer tileX;
    public Integer tileY;

    private TileCoordinate(int tileX, int tileY)
    {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public static TileCoordinate of(int tileX, int tileY)
    {
        return new TileCoordinate(tileX, tileY);
    }

    public static TileCoordinate fromPixel(PixelCoordinate pixelCoordinate)
    {
        // tiles are 256 pixels wide and high
        return TileCoordinate.of(pixelCoordinate.pixelX / 256, pixelCoordinate.pixelY / 256);
    }

    public static TileCoordinate fromLatLng(LatLng latLng, ZoomLevel zoomLevel)
    {
        return TileCoordinate.fromPixel(PixelCoordinate.fromLatLng(latLng, zoomLevel));
    }
}
