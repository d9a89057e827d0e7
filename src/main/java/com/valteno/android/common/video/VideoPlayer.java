/*
 * Minimal video view contract used by the ad player layout: loading a path, transport controls,
 * position and duration queries, and playback event callbacks.
 */
package com.valteno.android.common.video;

public interface VideoPlayer {

    public interface PlaybackListener {
        void onPlay();
        void onPause();
        void onResume();
        void onEnded();
        void onError();
    }

    void prepare();

    void start();

    void stopPlayback();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void setPlaybackListener(PlaybackListener listener);

    void setVideoPath(String path);
}
