/*
 * Checks that LocationCodec turns a latitude and longitude into a tile name built from whole
 * arc-minutes. It also checks that a tile name decodes back to the centre of its cell, and that
 * malformed names decode to INVALID_VALUE.
 */
package com.valteno.android.common.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationCodecTest {
    @Test
    public void encodesArcMinuteTilesAndDecodesTheirCentre() {
        // West longitudes count from 0 to 360; every point of one arc-minute cell shares its tile.
        assertEquals("LLG1710002400", LocationCodec.encode(40.0, -75.0));
        // Here 40.0160 × 60 = 2400.96 and (360 − 74.9840) × 60 = 17100.96, and both drop their
        // fractions, so this point gets the same 2400 and 17100 as the point above.
        assertEquals("LLG1710002400", LocationCodec.encode(40.0160, -74.9840));
        // 0.5° east is 30 arc-minutes and 30° north is 1800, each padded to five digits.
        assertEquals("LLG0003001800", LocationCodec.encode(30.0, 0.5));

        // Each decoded value is the centre of the cell, half an arc-minute in: (2400 + 0.5) / 60 =
        // 40.00833, and (17100 + 0.5) / 60 − 360 = −74.99167.
        assertEquals(40.00833, LocationCodec.decodeLatitude("LLG1710002400"), 1e-5);
        assertEquals(-74.99167, LocationCodec.decodeLongitude("LLG1710002400"), 1e-5);
        // Because the centre lies inside its own cell, encoding it again gives the same name.
        assertEquals("LLG1710002400", LocationCodec.encode(LocationCodec.decodeLatitude("LLG1710002400"),
                LocationCodec.decodeLongitude("LLG1710002400")));

        // A name with the wrong prefix or too few digits decodes to INVALID_VALUE, and the zero
        // tolerance makes the match exact.
        assertEquals(LocationCodec.INVALID_VALUE, LocationCodec.decodeLatitude("XYZ1710002400"), 0);
        assertEquals(LocationCodec.INVALID_VALUE, LocationCodec.decodeLongitude("LLG17100"), 0);
    }
}
