/*
 * Feeds RssFeed.onResponse raw RSS bytes and checks the VideoClip list handed to its observers.
 * The first test reads a full item: escaped HTML in the description, two thumbnails, an HLS group
 * and an mp4 source, and an animation block. A second item without that block must have no
 * animation. The second test splices items with unreadable sizes and an animation without cycles
 * into the same header. Those sizes stay 0, that animation is dropped, and the following item
 * still parses. AsyncTask work runs inline, and the main looper is idled so the update is
 * delivered before the assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubhost.AppRunner;

/**
 * A plain Application is used here instead of the app's own.
 */
@RunWith(AppRunner.class)
@Config(application = Application.class)
public class RssFeedTest {
    /**
     * Two items. The first has 320 and 640 thumbnails, a 1280-wide HLS source in a media group, a
     * 640-wide mp4 source and a 3-cycle, two-frame animation. The second has only a title.
     */
    private static final String FEED = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\""
            + " xmlns:anim=\"urn:x-valteno.com:rss-animation-extension-1.0\"><channel>"
            + "<item><title>Radar loop</title><link>http://m.example/1.mp4</link>"
            + "<description>&lt;p&gt;Storms &lt;b&gt;late&lt;/b&gt;&lt;/p&gt;</description>"
            + "<pubDate>Sat, 5 Dec 2026 18:44:23 GMT</pubDate>"
            + "<media:thumbnail url=\"http://m.example/1_320.png\" width=\"320\" height=\"180\"/>"
            + "<media:thumbnail url=\"http://m.example/1_640.png\" width=\"640\" height=\"360\"/>"
            + "<media:group><media:content url=\"http://m.example/1.m3u8\" type=\"application/x-mpegURL\" medium=\"video\" width=\"1280\"/></media:group>"
            + "<media:content url=\"http://m.example/1.mp4\" type=\"video/mp4\" medium=\"video\" duration=\"30\" width=\"640\"/>"
            + "<anim:animation width=\"640\" height=\"360\" cycles=\"3\" frameDuration=\"0.5\" pauseDuration=\"1.5\">"
            + "<anim:frame url=\"http://m.example/f0.png\"/><anim:frame url=\"http://m.example/f1.png\"/></anim:animation></item>"
            + "<item><title>Outlook</title></item></channel></rss>";

    @Test
    @SuppressWarnings("unchecked")
    public void itemsWithAnAnimationBlockAreParsed() {
        // Runs AsyncTask work on the calling thread, so parsing has finished when onResponse
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<Object> updates = new ArrayList<Object>();
        RssFeed feed = new RssFeed("http://media.feeds.example/rss/1001.xml");
        feed.addObserver((observable, data) -> updates.add(data));

        feed.onResponse(FEED.getBytes(StandardCharsets.UTF_8), null);
        // Runs the work queued on the main looper, so the observer has been called before updates
        // is read.
        ShadowLooper.idleMainLooper();

        // The first update carries the parsed clips.
        List<VideoClip> clips = (List<VideoClip>) updates.get(0);
        assertEquals(2, clips.size());
        VideoClip loop = clips.get(0);
        assertEquals("Radar loop", loop.title);
        // The escaped HTML is decoded and its tags stripped: "<p>Storms <b>late</b></p>" becomes
        // "Storms late".
        assertEquals("Storms late", loop.description);
        // For a 500×500 player, the mp4 source is chosen over the HLS one, and the 640 thumbnail
        // over the 320 one.
        Size player = new Size(500, 500);
        assertEquals("http://m.example/1.mp4", loop.getUrl(player));
        assertEquals("http://m.example/1_640.png", loop.getThumbnailUrl(player));
        assertEquals(Arrays.asList("http://m.example/f0.png", "http://m.example/f1.png"), loop.animation.frameUrls);
        assertEquals(3, loop.animation.cycles);
        assertNull("each item starts afresh", clips.get(1).animation);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void numbersThatDoNotReadLeaveTheirDefaultsAndTheRestOfTheFeed() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<Object> updates = new ArrayList<Object>();
        RssFeed feed = new RssFeed("http://media.feeds.example/rss/1001.xml");
        feed.addObserver((observable, data) -> updates.add(data));

        // Unreadable numbers: an empty width, "180px", "640px", and an animation with no cycles
        // attribute.
        String items = "<item><title>Radar loop</title>"
                + "<media:thumbnail url=\"http://m.example/1_320.png\" width=\"\" height=\"180px\"/>"
                + "<media:content url=\"http://m.example/1.mp4\" type=\"video/mp4\" duration=\"30.5\" width=\"640px\"/>"
                + "<anim:animation width=\"640\" height=\"360\" frameDuration=\"0.5\" pauseDuration=\"1.5\">"
                + "<anim:frame url=\"http://m.example/f0.png\"/></anim:animation></item>"
                + "<item><title>Outlook</title></item></channel></rss>";
        // Keeps FEED up to its first <item> (the rss and channel openings with their namespaces)
        // and appends these items.
        feed.onResponse(FEED.substring(0, FEED.indexOf("<item>")).concat(items).getBytes(StandardCharsets.UTF_8), null);
        ShadowLooper.idleMainLooper();

        List<VideoClip> clips = (List<VideoClip>) updates.get(0);
        assertEquals(2, clips.size());
        VideoClip loop = clips.get(0);
        assertEquals(0f, loop.thumbnails.get(0).size.width, 0f);
        assertEquals(0f, loop.thumbnails.get(0).size.height, 0f);
        // "640px" does not read as a number, so the width stays 0.
        assertEquals(0f, loop.sources.get(0).size.width, 0f);
        assertNull("an animation without its cycles is left out", loop.animation);
        assertEquals("Outlook", clips.get(1).title);
    }
}
