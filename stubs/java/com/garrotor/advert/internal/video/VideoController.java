// Stand-in for the ad SDK's fullscreen video controller (com.garrotor.advert, not rebuilt): passes
// the fullscreen activity's lifecycle to the chrome client. A pause that is no rotation pauses the
// video; the resume after it shows the media controls, and so does destroy.
package com.garrotor.advert.internal.video;

public class VideoController {
    private final VideoChromeClient client;
    private boolean paused;

    VideoController(VideoChromeClient client) {
        this.client = client;
    }

    public void resumeHandler() {
        if (paused) {
            paused = false;
            client.resumeHandler();
        }
    }

    /** The first flag is not used by this stand-in. */
    public void pauseHandler(boolean flag, boolean isFinishing, int changingConfigurations) {
        if (!isFinishing && changingConfigurations == 0) {
            paused = true;
            client.pauseHandler();
        }
    }

    public void destroyHandler() {
        client.destroyHandler();
    }
}
