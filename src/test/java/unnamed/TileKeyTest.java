/*
 * Checks that tile keys match by coordinate and zoom value, not by zoom object: 6.0 and 6.7 count
 * as one level, while 7.0 or another coordinate do not.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileKeyTest {
    @Test
    public void tilesMatchByValueWhateverZoomLevelObjectTheyHold() {
        TileKey key = TileKey.of(TileCoordinate.of(14, 25), ZoomLevel.fromDouble(6.0));

        assertTrue(TileKey.isSameTile(key, TileKey.of(TileCoordinate.of(14, 25), ZoomLevel.fromDouble(6.7))));
        assertFalse(TileKey.isSameTile(key, TileKey.of(TileCoordinate.of(14, 25), ZoomLevel.fromDouble(7.0))));
        assertFalse(TileKey.isSameTile(key, TileKey.of(TileCoordinate.of(14, 24), ZoomLevel.fromDouble(6.0))));
    }
}
