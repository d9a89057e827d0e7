/*
 * Tests two push paths. The first finds the saved location a lightning alert names by its
 * locationId. The second goes from a push broadcast through WDTGooglePushService to a posted
 * notification. PushManager2 is initialized with the test application before each test. The
 * broadcast test takes the service intent the receiver started and runs the service's
 * onHandleIntent by reflection, then checks the notification's text, its number and the wake lock.
 */
package com.valteno.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.valteno.android.common.application.TestApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.pushlib.WDTPushAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PushAlertsTest {
    @Before
    public void initPush() {
        PushManager2.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void lightningPushBeforeAnyFixFindsItsSavedLocation() {
        // A fresh LocationManager2 has had no location fix, so the lookup can only match a saved
        // location.
        ReflectionHelpers.setStaticField(LocationManager2.class, "instance", null);
        WDTLocation austin = new WDTLocation("Austin, TX", 30.26715, -97.74306);
        austin.setIdentifier("loc-7");
        LocationManager2.getInstance().addLocation(austin, null);

        WDTPushAlert alert = WDTPushAlert.parse("{\"type\":\"ltg\",\"locationId\":\"loc-7\",\"body\":\"Lightning nearby\"}");
        assertEquals("Austin, TX", PushAlertHelper.findLocation(alert).getName());
        // An unknown locationId gives null rather than some other location.
        assertNull(PushAlertHelper.findLocation(WDTPushAlert.parse("{\"type\":\"ltg\",\"locationId\":\"other\"}")));
    }

    @Test
    public void backgroundPushPostsANotificationAndReleasesTheWakeLock() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries the action of a GCM message and is aimed at this package, so the
        // app's own receiver gets it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        gcm.putExtra("payload", "{\"aps\":{\"sound\":\"tow.aiff\",\"alert\":{\"alertid\":\"1\",\"tile\":\"LLG1725301816\",\"body\":\"Tornado Warning\"}}}");
        app.sendOrderedBroadcast(gcm, null);
        // Running the main looper delivers the ordered broadcast, and the receiver then starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WDTGooglePushService.class.getName(), started.getComponent().getClassName());
        // This is the lock taken while the push was received. It must no longer be held once the
        // service has handled the intent.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // Clears the static alert count, which the check on notification.number below depends on.
        WDTGooglePushService.resetAlertCount();
        WDTGooglePushService service = Robolectric.buildService(WDTGooglePushService.class).create().get();
        // onHandleIntent runs directly on this thread, with the intent the receiver started.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Tornado Warning", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alert body fills both the short text and the expanded big text.
        assertEquals("Tornado Warning", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, notification.number);
        assertFalse(wakeLock.isHeld());
    }
}
