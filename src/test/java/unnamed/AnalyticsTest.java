/*
 * Launches as a returning user, taps the main screen's audio play button and checks that the
 * newest analytics hit is an Action event named Play Audio sent with the app's tracking id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;

/** Job 25: playing a panel aloud reaches the analytics stand-in (sharing: MediaTest). */
@RunWith(AppRunner.class)
public class AnalyticsTest {

    @Test
    public void playingAPanelAloudSendsAnEvent() {
        // Marks the tutorial done so the launch shows only the welcome that get started dismisses.
        PrefsHelper.setLastTutorialVersion(1);
        Phone phone = new Phone();
        phone.launch(null);
        phone.tap("buttonGetStarted");
        phone.tap("audio_play_button");

        List<Map<String, String>> hits = GoogleAnalytics.getInstance(phone.app).getHits();
        // Only the newest hit is checked, so hits sent before the tap do not affect the result.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("Action", hit.get("&ec"));
        assertEquals("Play Audio", hit.get("&ea"));
        assertEquals("UA-XXXXXXXX-X", hit.get("&tid"));
    }
}
