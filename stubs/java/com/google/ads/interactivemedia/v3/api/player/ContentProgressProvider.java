// Stand-in for the IMA SDK's ContentProgressProvider: the ad SDK reads the content's progress
// through it.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
