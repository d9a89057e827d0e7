package unnamed;

/**
 * TileKey holds the minimal information necessary to identify a
 * tile on the map, based on a row (y), column (x), and zoom level.
 */
public class TileKey
{
    public TileCoordinate tile;
    public ZoomLevel      zoom;

    public static TileKey of(TileCoordinate tile, ZoomLevel zoom)
    {
        return new TileKey(tile, zoom);
    }

    private TileKey(TileCoordinate tile, ZoomLevel zoom)
    {
        this.tile = tile;
        this.zoom = zoom;
    }

    public static boolean isSameTile(TileKey tileKey1, TileKey tileKey2)
    {
        // Zoom levels are compared by value, so equal levels built separately match.
        return (    sameValue(tileKey1.zoom.getZoomLevel(), tileKey2.zoom.getZoomLevel())
                &&  sameValue(tileKey1.tile.tileX, tileKey2.tile.tileX)
                &&  sameValue(tileKey1.tile.tileY, tileKey2.tile.tileY) );
    }

    // compares boxed coordinates by value
    private static boolean sameValue(Integer first, Integer second)
    {
        // Integers are compared with equals, since == on boxed values past the small cache
        // compares identity.
        return first == null ? second == null : first.equals(second);
    }
}
