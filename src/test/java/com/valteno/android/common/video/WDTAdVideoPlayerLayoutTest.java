/*
 * Tests that WDTAdVideoPlayerLayout, inflated from R.layout.ad_video_player, gives out an IMA
 * VideoAdPlayer whose calls drive the VideoView tagged videoPlayer. The player's callbacks must
 * report play, pause, resume and end in order, and its progress must come from the view's position
 * and duration. ShadowVideoView lets the test set the duration and fire completion itself.
 */
package com.valteno.android.common.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WDTAdVideoPlayerLayoutTest {

    @Test
    public void adCallsReachThePlayerAndProgressIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WDTAdVideoPlayerLayout layout = (WDTAdVideoPlayerLayout) LayoutInflater.from(activity).inflate(R.layout.ad_video_player, null);
        // The player is found by its tag, so the layout has to keep that tag on the view.
        WDTVideoPlayerView player = (WDTVideoPlayerView) layout.findViewWithTag("videoPlayer");
        ShadowVideoView video = shadowOf(player);
        final List<String> events = new ArrayList<String>();
        VideoAdPlayer ads = layout.getVideoAdPlayer();
        ads.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            public void onPlay() { events.add("play"); }
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onEnded() { events.add("ended"); }
            public void onError() { events.add("error"); }
        });

        ads.loadAd("http://media.feeds.example/video/ad.mp4");
        ads.playAd();
        assertEquals("http://media.feeds.example/video/ad.mp4", video.getVideoPath());
        // loadAd must set the path on the video view, and playAd must start it.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Until a duration is known, progress is the VIDEO_TIME_NOT_READY instance itself.
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, ads.getAdProgress());

        // With a duration of 30000 ms and a position of 12000 ms, the ad reports 12000 of 30000.
        video.setDuration(30000);
        player.seekTo(12000);
        VideoProgressUpdate progress = ads.getAdProgress();
        assertEquals(12000, progress.getCurrentTimeMs());
        assertEquals(30000, progress.getDurationMs());
        // While an ad plays, the content provider reports not ready instead of the ad's position.
        assertSame("no content progress during an ad", VideoProgressUpdate.VIDEO_TIME_NOT_READY,
                layout.getContentProgressProvider().getContentProgress());

        ads.pauseAd();
        ads.resumeAd();
        // stopAd adds no event, and a resumeAd after the stop shows up as play, not resume.
        ads.stopAd();
        ads.resumeAd();
        // Firing completion on the video's own listener must reach onEnded.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("play", "pause", "resume", "play", "ended"), events);
    }
}
