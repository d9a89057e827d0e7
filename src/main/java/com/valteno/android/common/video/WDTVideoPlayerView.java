/*
 * Keeps flags beside VideoView so that callbacks can tell a first play from a resume and so that a
 * stopped view can reopen its video. setVideoPath records the path and clears both flags. pause
 * sets paused, and start reads and then clears it; completion and error also clear it, so the next
 * start reports a play. stopPlayback sets stopped without telling the listener, and prepare uses
 * that flag to reopen the recorded path.
 */
package com.valteno.android.common.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoPlayer of WDTAdVideoPlayerLayout: a VideoView that reports play, pause, resume, end and
 * error to its PlaybackListener. A start after a pause counts as a resume; after a stop, prepare
 * opens the last path again.
 */
public class WDTVideoPlayerView extends VideoView implements VideoPlayer {

    private PlaybackListener playbackListener;

    private String videoPath;

    private boolean paused;

    private boolean stopped;

    public WDTVideoPlayerView(Context context) {
        super(context);
        init();
    }

    public WDTVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                paused = false;
                if (playbackListener != null) {
                    playbackListener.onEnded();
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                paused = false;
                if (playbackListener != null) {
                    playbackListener.onError();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and onEnded is not reported after onError.
                return true;
            }
        });
    }

    @Override
    public void prepare() {
        // Does nothing unless stopPlayback has run since the last path was set.
        if (stopped && videoPath != null) {
            setVideoPath(videoPath);
        }
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        stopped = false;
        paused = false;
        super.setVideoPath(path);
    }

    @Override
    public void start() {
        super.start();
        if (playbackListener != null) {
            if (paused) {
                playbackListener.onResume();
            } else {
                playbackListener.onPlay();
            }
        }
        // Cleared only after notifying, because the branch above needs the value that pause set.
        paused = false;
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
        if (playbackListener != null) {
            playbackListener.onPause();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        stopped = true;
        paused = false;
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }
}
