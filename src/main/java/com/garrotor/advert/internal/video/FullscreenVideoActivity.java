/*
 * Shows a web view's fullscreen HTML5 video in its own activity, and closes that activity when the
 * video ends, when fullscreen is left, or when the view is hidden while paused. onCreate takes the
 * VideoChromeClient out of the intent data and asks it to attach this activity; in the legacy and
 * modern handlers that ends in showVideoView with the stored custom view. It then registers this
 * class as completion and fullscreen listener. The paused flag, the controller and the client are
 * shared with the inner container, and release() nulls the last two, so a second release from
 * onPause or from the container does nothing.
 */
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdActivityBase;

/**
 * Plays fullscreen video in a fullscreen activity. The video view is supplied by the VideoViewHandler
 * of the VideoChromeClient.
 *
 */
public class FullscreenVideoActivity extends AdActivityBase implements MediaPlayer.OnCompletionListener, FullscreenListener {
  /**
   * Set in onPause and cleared in onResume; FullscreenContainer reads it to tell a hide caused by
   * pausing from other visibility changes.
   */
  private boolean paused = false;
  private VideoChromeClient chromeClient;
  private VideoController controller;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();

    // on Honeycomb and up, enable hardware acceleration for the window.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    // set active theme
    activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    // Theme and no-title feature are set before the client attaches, since attaching ends in
    // setContentView through showVideoView, and window features must be requested before content
    // is set.
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // get VideoClient
    chromeClient = ((VideoClientHolder) getIntentData()).getClient();
    // If there is no client, or its handler has no stored custom view, or that view already has a
    // parent, the activity finishes at once and no controller or listener is set up.
    if (chromeClient == null) {
      activity.finish();
    } else {
      if (!chromeClient.attachActivity(this)) {
        chromeClient = null;
        activity.finish();
      } else {
        controller = VideoControllerFactory.create(activity, chromeClient);
        chromeClient.setCompletionListener(this);
        chromeClient.addFullscreenListener(this);
      }
    }

    // keep screen on and fill screen
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  public Object getSystemService(String name) {
    // The window manager must come from this activity itself so that windows attach to its token;
    // other services come from the host's context when a host exists.
    if (name.equals(Context.WINDOW_SERVICE)) {
      return super.getSystemService(name);
    }
    if (chromeClient != null) {
      VideoHost host = chromeClient.getVideoHost();
      if (host != null) {
        return host.getHostContext().getSystemService(name);
      }
    }
    return super.getSystemService(name);
  }

  @Override
  public void onResume() {
    paused = false;
    super.onResume();
    if (controller != null) {
      controller.resumeHandler();
    }
  }

  /**
   * Release unused objects when the activity finishes.
   */
  @Override
  public void onPause() {
    paused = true;
    super.onPause();
    Activity activity = getActivity();
    boolean isFinishing = activity.isFinishing();
    if (controller != null) {
      controller.pauseHandler(false, isFinishing, activity.getChangingConfigurations());
    }
    // Release happens only when finishing; an ordinary pause keeps the client and controller for
    // onResume.
    if (isFinishing) {
      release();
    }
  }

  private void release() {
    if (controller != null) {
      controller.destroyHandler();
      controller = null;
    }
    if (chromeClient != null) {
      // Hiding the view while this activity is still a listener makes the client report fullscreen
      // as false; onExitFullscreen then returns early if the activity is already finishing.
      if (chromeClient.isFullscreen()) {
        // close any remaining fullscreen view
        chromeClient.onHideCustomView();
      }
      chromeClient.removeFullscreenListener(this);
      chromeClient = null;
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    getActivity().finish();
  }

  public void showVideoView(View videoView) {
    Activity activity = getActivity();
    FullscreenContainer container = new FullscreenContainer(activity);
    container.setBackgroundResource(android.R.color.black);
    container.addView(videoView,
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
    activity.setContentView(container);
  }

  @Override
  public void onEnterFullscreen() {
    // do nothing
  }

  @Override
  public void onExitFullscreen() {
    Activity activity = getActivity();
    // This check avoids a second finish when release() runs from onPause of an activity that is
    // already finishing.
    if (activity.isFinishing()) {
      return;
    }

    activity.finish();
  }

  private class FullscreenContainer extends FrameLayout {
    public FullscreenContainer(Context context) {
      super(context);
    }

    /**
     * Finishes the fullscreen activity when the container becomes invisible while the activity is paused.
     *
     * @param changedView {@inheritDoc}
     * @param visibility {@inheritDoc}
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      if (visibility != View.VISIBLE) {
        // Trace: the user leaves during playback, onPause sets paused, and the container turns
        // invisible; if the client was still fullscreen, release() hides the view, which calls
        // onExitFullscreen and finish(), so the isFinishing check below skips a second finish.
        if (paused) {
          release();
          Activity activity = getActivity();
          if (!activity.isFinishing()) {
            activity.finish();
          }
        }
      }
    }
  }

  /**
   * Carries the client inside the intent data built by the video handlers; onCreate casts the
   * intent data back to this type.
   */
  public static class VideoClientHolder {
    private VideoChromeClient client;
    public VideoClientHolder(VideoChromeClient client) {
      this.client = client;
    }

    public VideoChromeClient getClient() {
      return client;
    }
  }
}
