package unnamed;

/**
 * Web Mercator helpers for pixel and tile coordinates.
 */
public final class MapMath
{
    /**
     * Values below min give min and values above max give max. Expects min <= max.
     */
    public static double clamp(double value, double min, double max)
    {
        return Math.min(Math.max(value, min), max);
    }

    /** Width and height of the whole map in pixels at the zoom level, 256 at zoom 0. */
    public static int mapSize(ZoomLevel zoomLevel)
    {
        // The size doubles with each level: zoom 3 gives 256 << 3 = 2048. It fits an int up to
        // zoom 22.
        return 256 << zoomLevel.getZoomLevel();
    }
}
