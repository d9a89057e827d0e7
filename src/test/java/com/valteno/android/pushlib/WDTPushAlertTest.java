/*
 * Tests WDTPushAlert.parse on two payload shapes. In one the type and locationId sit at the top
 * level; in the other the fields sit under aps.alert. It also tries payloads that are not JSON or
 * carry no type, and checks that an alert written to a Parcel reads back as the same alert.
 * PushManager2 is initialized before each test.
 */
package com.valteno.android.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WDTPushAlertTest {
    @Before
    public void setUp() {
        PushManager2.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void flatPayloadIsReadFromTheTopLevel() {
        WDTPushAlert alert = WDTPushAlert.parse(
                "{\"type\":\"ltg\",\"locationId\":\"loc1\",\"body\":\"Lightning nearby\",\"lonlat\":[-97.5,35.4]}");
        // The type "ltg" is read as LIGHTNING.
        assertEquals(WDTPushAlert.AlertType.LIGHTNING, alert.getType());
        assertEquals("loc1", alert.getLocationId());
        // The localized text comes from the type, not from the body "Lightning nearby".
        assertEquals("Lightning Alert", alert.getLocalizedText());
    }

    @Test
    public void apsPayloadIsReadFromItsAlert() {
        WDTPushAlert alert = WDTPushAlert.parse(
                "{\"aps\":{\"sound\":\"TOR.aiff\",\"alert\":{\"alertid\":\"a1\",\"tile\":\"LLG1\",\"body\":\"Tornado Warning\"}}}");
        assertEquals(WDTPushAlert.AlertType.WWA, alert.getType());
        assertEquals("a1", alert.getAlertId());
        assertEquals("LLG1", alert.getTile());
        // The sound "TOR.aiff" is reported without its extension, as "TOR".
        assertEquals("TOR", alert.getSound());
    }

    @Test
    public void badPayloadsGiveNoAlertOrNoType() {
        // Text that is not JSON gives null rather than an exception.
        assertNull(WDTPushAlert.parse("not json"));
        // An aps alert with only an id still parses, but it has no type.
        WDTPushAlert silent = WDTPushAlert.parse("{\"aps\":{\"alert\":{\"alertid\":\"a2\"}}}");
        assertNull(silent.getType());
        assertEquals("a2", silent.getAlertId());
    }

    @Test
    public void anAlertPassedInAParcelIsTheSameAlertAsText() {
        WDTPushAlert alert = WDTPushAlert.parse(
                "{\"aps\":{\"sound\":\"TOR.aiff\",\"alert\":{\"alertid\":\"a1\",\"tile\":\"LLG1\",\"body\":\"Tornado Warning\"}}}");
        Parcel parcel = Parcel.obtain();
        alert.writeToParcel(parcel, 0);
        // A string written after the alert must read back intact, so the alert reads exactly the
        // bytes it wrote.
        parcel.writeString("next");
        // Rewinding makes reading start at the alert.
        parcel.setDataPosition(0);
        WDTPushAlert passed = WDTPushAlert.CREATOR.createFromParcel(parcel);
        assertEquals("next", parcel.readString());
        parcel.recycle();

        // toString gives text that parse accepts, so the alert read from the parcel parses into
        // the same id and sound.
        WDTPushAlert again = WDTPushAlert.parse(passed.toString());
        assertEquals("a1", again.getAlertId());
        assertEquals("TOR", again.getSound());
    }
}
