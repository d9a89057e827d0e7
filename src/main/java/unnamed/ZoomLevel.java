/*
 * Wraps an integer map zoom level.
 */
package unnamed;

public class ZoomLevel
{
    private Integer zoomLevel;

    public static ZoomLevel fromDouble(Double zoomLevel)
    {
        // intValue truncates toward zero, so 5.9 becomes 5; a null argument throws.
        return new ZoomLevel(zoomLevel.intValue());
    }

    private ZoomLevel(Integer zoomLevel)
    {
        this.zoomLevel = zoomLevel;
    }

    public Integer getZoomLevel()
    {
        return this.zoomLevel;
    }
}
