package com.valteno.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.licensing.WDTLicenseDialogActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubhost.AppRunner;
import stubhost.Phone;
import unnamed.AdManager2;
import unnamed.DoubleClickVendor;

/** Jobs 26 and 27: an activity of a program built on the library's base activities. */
@RunWith(AppRunner.class)
public class BaseActivityTest {
    /** A page of a program that loads this library. */
    public static class NewsPage extends WDTBaseWebActivity {
    }

    @Test
    public void anActivityOnTheBaseIsTrackedGetsItsAdVendorAndIsRefusedItsLicence() throws Exception {
        Phone phone = new Phone();
        phone.settle(Duration.ofSeconds(1));
        ActivityController<NewsPage> page = Robolectric.buildActivity(NewsPage.class).setup();
        assertTrue("the state service is bound", WDTBaseApplication.getInstance().isInForeground());

        Map<String, String> configured = new HashMap<String, String>();
        configured.put("&t", "screenview");
        configured.put("&cd1", "Weather Radio");
        configured.put("&tid", "UA-00000000-0");
        assertTrue("the config's Google Analytics tracker", GoogleAnalytics.getInstance(phone.app).getHits().contains(configured));
        Field vendor = AdManager2.class.getDeclaredField("adVendor");
        vendor.setAccessible(true);
        assertTrue("the config's ad vendor", vendor.get(AdManager2.getInstance()) instanceof DoubleClickVendor);

        shadowOf(Looper.getMainLooper()).idle();
        Intent refused = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(WDTLicenseDialogActivity.class.getName(), refused.getComponent().getClassName());
        assertTrue(page.get().isFinishing());
        Robolectric.buildActivity(WDTLicenseDialogActivity.class, refused).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());

        page.pause().stop().destroy();
        assertFalse(WDTBaseApplication.getInstance().isInForeground());
    }
}
