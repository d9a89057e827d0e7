package com.valteno.android.weatherradio.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.valteno.android.common.audio.SpeechHelper;
import com.valteno.android.pushlib.PushManager2;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubhost.AppRunner;
import stubhost.Phone;
import stubserver.PushService;
import unnamed.AppConfig;
import unnamed.BillingHelper;
import unnamed.PrefsHelper;
import unnamed.SubscriptionManager;

/**
 * Job 1: the process starts, MWRApplication.onCreate does its work, the app goes to the foreground
 * and back. Native graphics, as the start runs it, also give this test a sandbox of its own, so its
 * application is the first and creates the app's singletons, as a process start does.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startReadsConfigRegistersPushSetsUpBillingAndFollowsForeground() {
        Phone phone = new Phone();
        // The runner's application is the app's own MWRApplication.
        MWRApplication app = (MWRApplication) phone.app;
        phone.launch(null);
        PushManager2 push = PushManager2.getInstance();
        BillingHelper billing = SubscriptionManager.getInstance().getBilling();
        // This waits at most 100 × 100 ms = 10 s. It waits for the push device to hold a token and
        // for billing to have the lightning price.
        for (int i = 0; i < 100 && (device(push) == null || !device(push).fields.has("token")
                || billing.getSkuDetails2("subscriptionLightning") == null); i++) {
            phone.settle(Duration.ofMillis(100));
        }

        // The config host's station config lists station 1004, which the bundled default.json lacks.
        Set<Object> stations = new HashSet<>();
        for (Object station : AppConfig.getInstance().getConfigList("mediaStations")) {
            // Each station entry is a map, and its id is compared as the string "1004".
            stations.add(((Map<?, ?>) station).get("id"));
        }
        assertTrue(stations.contains("1004"));

        PushService.Device device = device(push);
        assertEquals(new JsonPrimitive(push.getDeviceToken()), device.fields.get("token"));
        Set<String> types = new HashSet<>();
        for (JsonElement type : device.types) {
            types.add(type.getAsString());
        }
        // The device registered exactly these five alert types, no more and no fewer.
        assertEquals(Set.of("TOR", "SVR", "FFW", "WSW", "BZW"), types);
        // The server holds one location for each of the app's locations.
        assertEquals(app.getLocations().size(), device.locations.size());

        // The store answered with prices and nothing bought: the free features alone are merged,
        // and they leave the app locked.
        assertNotNull(billing.getSkuDetails2("subscriptionLightning"));
        assertFalse(billing.isPurchased("subscriptionLightning"));
        assertFalse(SubscriptionManager.getInstance().isLightningEnabled());
        assertFalse(SubscriptionManager.getInstance().isAppUnlocked());

        // A first install gets the default preferences.
        assertTrue(PrefsHelper.isAnimateMaps());

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech helper singleton is the one told when the engine is ready.
        assertEquals(SpeechHelper.getInstance(), shadowOf(engine).getOnInitListener());

        assertTrue(app.isInForeground());
        phone.home();
        assertFalse(app.isInForeground());
        phone.open(null);
        assertTrue(app.isInForeground());
    }

    private static PushService.Device device(PushManager2 push) {
        // This is null until the push manager has a device id. After that it is the production
        // stub's record for that id, which may also be null.
        return (push.getDeviceId() == null) ? null : PushService.PRODUCTION.devices().get(push.getDeviceId());
    }
}
