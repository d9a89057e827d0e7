/*
 * Lets the IMA SDK drive one child video view for both ads and content. Inflation finds the child
 * views by tag and builds an ad player adapter and a content progress provider over the same
 * VideoPlayer. An adPlaying flag decides which side a progress query or playback event belongs to.
 * While an ad is playing, player events go to the callbacks the SDK registered; otherwise they go
 * to the optional status listener. Callers fetch the ad UI container, ad player and progress
 * provider from the getters after inflation.
 */
package com.valteno.android.common.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class WDTAdVideoPlayerLayout extends RelativeLayout {

    public interface PlayerStatusListener {
        void onAdPlay();
        void onAdPause();
        void onAdResume();
        void onAdEnded();
    }

    private PlayerStatusListener playerStatusListener;

    private VideoPlayer videoView;

    private VideoAdPlayer videoAdPlayer;

    private ContentProgressProvider contentProgressProvider;

    private ViewGroup adUiContainer;

    private boolean adPlaying;

    private int contentPosition;

    private String contentVideoPath;

    /**
     * Callbacks registered by the IMA SDK through addCallback; they are notified of player events
     * only while adPlaying is set.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

    public WDTAdVideoPlayerLayout(android.content.Context context) {
        super(context);
    }

    public WDTAdVideoPlayerLayout(android.content.Context context,
                                  android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public WDTAdVideoPlayerLayout(android.content.Context context,
                                  android.util.AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, so the tag lookups can find them; the getters
        // return null before this.
        initPlayers();
    }

    /**
     * Initialize the VideoAdPlayer and ContentProgressProvider classes.  These allow the IMA SDK
     * to communicate with the video player in order to play ad media.
     */
    private void initPlayers() {
        adPlaying = false;
        contentPosition = 0;

        // The layout's XML must include a child tagged "videoPlayer" that implements VideoPlayer
        // and a ViewGroup tagged "adUiContainer"; otherwise a cast fails or the field is null.
        videoView = (VideoPlayer) findViewWithTag("videoPlayer");
        adUiContainer = (ViewGroup) findViewWithTag("adUiContainer");

        videoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                // Marks ad mode before starting so the play event routes to the SDK callbacks.
                adPlaying = true;
                videoView.prepare();
                videoView.start();
            }

            @Override
            public void loadAd(String url) {
                // Ad mode begins at load, so progress and events from this point are treated as ad
                // playback.
                adPlaying = true;
                videoView.setVideoPath(url);
            }

            @Override
            public void stopAd() {
                videoView.stopPlayback();
            }

            @Override
            public void pauseAd() {
                videoView.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming re-runs prepare and start on the current path.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Reports ad progress only in ad mode and once the duration is known; for example,
                // position 5000 of duration 30000 gives that pair, while duration 0 reports not
                // ready.
                if (adPlaying && videoView.getDuration() > 0) {
                    return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
                }

                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        };

        contentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // Mirror of getAdProgress: content progress is reported only outside ad mode, so
                // the SDK sees not ready during ads.
                if (!adPlaying && videoView.getDuration() > 0) {
                    return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
                }

                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        };

        videoView.setPlaybackListener(new VideoPlayer.PlaybackListener() {
            @Override
            public void onPlay() {
                // Outside ad mode the event goes to the status listener, if one is set.
                if (adPlaying) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onPlay();
                    }
                } else if (playerStatusListener != null){
                    playerStatusListener.onAdPlay();
                }
            }

            @Override
            public void onPause() {
                if (adPlaying) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onPause();
                    }
                } else if (playerStatusListener != null){
                    playerStatusListener.onAdPause();
                }
            }

            @Override
            public void onResume() {
                if (adPlaying) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onResume();
                    }
                } else if (playerStatusListener != null){
                    playerStatusListener.onAdResume();
                }
            }

            @Override
            public void onError() {
                // Errors reach only the SDK callbacks; outside ad mode they are dropped.
                if (adPlaying) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onError();
                    }
                }
            }

            @Override
            public void onEnded() {
                if (adPlaying) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onEnded();
                    }
                } else if (playerStatusListener != null) {
                    playerStatusListener.onAdEnded();
                }
            }
        });
    }

    public void setOnPlayerStatusListener(PlayerStatusListener listener) {
        playerStatusListener = listener;
    }

    public void setContentVideoPath(String path) {
        contentVideoPath = path;
    }

    public ViewGroup getAdUiContainer() {
        return adUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return videoAdPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }
}
