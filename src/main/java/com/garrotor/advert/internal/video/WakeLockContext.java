package com.garrotor.advert.internal.video;

import android.content.Context;

/**
 * Hooks the HTML5 video MediaPlayer when the WAKE_LOCK permission is checked.
 *
 */
public class WakeLockContext extends DelegatingContext {
  public WakeLockContext(Context base) {
    super(base);
  }

  /**
   * @param permission permission to check
   * @return {@inheritDoc}
   */
  @Override
  public int checkCallingOrSelfPermission(String permission) {
    // Checking the WAKE_LOCK permission is taken as the moment to hook the HTML5 video player; the
    // check result itself is unchanged.
    if (permission.equals("android.permission.WAKE_LOCK")) {
      Html5VideoPatcher.getInstance().hookMediaPlayer();
    }
    return super.checkCallingOrSelfPermission(permission);
  }
}
