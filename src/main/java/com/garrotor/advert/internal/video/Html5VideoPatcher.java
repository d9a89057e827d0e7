/*
 * Takes over the prepared and seek-complete callbacks of the MediaPlayer behind the current webkit
 * HTML5 video view, using reflection on private framework fields. hookMediaPlayer finds the active
 * video view, stores it weakly and installs this object as listener. onPrepared forwards to the
 * view's own onPrepared, and each completed seek captures the view's Timer so that cancelTimer can
 * stop it later. Every reflection failure is swallowed, so where these classes are absent the
 * calls do nothing.
 */
package com.garrotor.advert.internal.video;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * Hooks into the MediaPlayer of android.webkit.HTML5VideoView via reflection and captures its Timer.
 *
 */
public class Html5VideoPatcher implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
  private static Html5VideoPatcher instance;

  /**
   * Weak references keep the patcher from holding the video view or its timer alive after the
   * framework lets go of them.
   */
  private WeakReference<Object> videoViewRef = new WeakReference<Object>(null);
  private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);

  private Class<?> videoViewClass;
  private Field timerField;

  private Html5VideoPatcher() {
    initReflection();
  }

  /**
   * If the class or field is missing, the fields stay null; later uses then throw inside their own
   * try blocks and the exception is ignored.
   */
  private void initReflection() {
    try {
      videoViewClass = Class.forName("android.webkit.HTML5VideoView");
      timerField = videoViewClass.getDeclaredField("mTimer");
      timerField.setAccessible(true);
    } catch (Exception e) {
      // do nothing
    }
  }

  /**
   * @return created or existing instance
   */
  public static Html5VideoPatcher getInstance() {
    // Created on first use and kept as the single shared instance from then on.
    if (instance == null) {
      instance = new Html5VideoPatcher();
    }
    return instance;
  }

  public void hookMediaPlayer() {
    // grab the current HTML5VideoView first, then its MediaPlayer.
    try {
      if (hookVideoView()) {
        MediaPlayer player = getMediaPlayer();
        if (player != null) {
          // Installing this listener replaces the one the video view had set, which is why
          // onPrepared must forward the call to the view.
          player.setOnPreparedListener(this);
          player.setOnSeekCompleteListener(this);
        }
      }
    } catch (Exception e) {
      // continue
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Object active = videoViewRef.get();
    if (active != null) {
      try {
        Method onPrepared = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
        onPrepared.invoke(active, mp);
      } catch (Exception exp) {
        // continue
      }
    }
  }

  public void cancelTimer() {
    Timer timer = timerRef.get();
    if (timer != null) {
      timer.cancel();
      timer.purge();
      // Resetting the reference makes a second call do nothing.
      timerRef = new WeakReference<Timer>(null);
    }
  }

  private void captureTimer() {
    try {
      Timer timer = (Timer) timerField.get(null);
      if (timer != null) {
        timerRef = new WeakReference<Timer>(timer);
      }
    } catch (Exception ex) {
      // continue
    }
  }

  private boolean hookVideoView() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
    Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
    Field videoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
    videoViewField.setAccessible(true);
    Object videoViewInstance = videoViewField.get(null);
    if (videoViewInstance != null) {
      videoViewRef = new WeakReference<Object>(videoViewInstance);
      return true;
    } else {
      return false;
    }
  }

  private MediaPlayer getMediaPlayer() throws IllegalAccessException, NoSuchFieldException {
    Field playerField = videoViewClass.getDeclaredField("mPlayer");
    playerField.setAccessible(true);
    Object playerInstance = playerField.get(null);
    if (playerInstance != null && playerInstance instanceof MediaPlayer) {
      return (MediaPlayer) playerInstance;
    }
    return null;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    // keep a reference to the video view's timer.
    captureTimer();
  }
}
