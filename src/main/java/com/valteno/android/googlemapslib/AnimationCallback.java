package com.valteno.android.googlemapslib;

import java.util.Calendar;

/**
 * A callback interface to keep Activity callers updated as to
 * the provider's progress as it loads the overlay layers
 *
 */
public interface AnimationCallback {

    /**
     * A progress update callback, keeping listening 
     * Activities informed as to tile load progress.
     * 
     * @param currentIndex The number of frames loaded so far
     * @param count The total number of frames in the animation
     */
    public void onProgress(int currentIndex, int count);

    /** 
     * A callback accepting the newly set Calendar frame date, 
     * so Activities can update any frame-related UI elements
     * 	
     * @param currentFrame The new animation frame's date
     */
    public void onFrameChanged(Calendar currentFrame);
    
    /** 
     * Notifies listeners that a valid frame request has
     * failed
     */
    public void onRequestFailed();
	
}
