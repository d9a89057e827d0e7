package com.garrotor.advert.internal.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Context wrapper that redirects some calls to a VideoHost when one is set.
 * If no host was set, this context behaves like the supplied context.
 * If there is a host, only the following context calls are redirected to the host:
 *  - getSystemService
 *  - startActivity
 *  - startActivities
 *
 */
public class DelegatingContext extends ContextWrapper {
  /**
   * Null means no redirection: every call goes to the base context.
   */
  private VideoHost host;

  public DelegatingContext(Context base) {
    super(base);
  }

  /**
   * @param host host to redirect system service and startActivity calls to
   */
  public void setHost(VideoHost host) {
    this.host = host;
  }

  /**
   * Redirect system service call to the host.
   *
   * @param name name of the desired service
   * @return the service instance from the resolved host or the default context service instance
   */
  @Override
  public Object getSystemService(String name) {
    if (host == null) {
      return super.getSystemService(name);
    } else {
      // The host's own service is tried first; a null result falls through to the checks below.
      Object result = host.getSystemService(name);
      if (result != null) {
        return result;
      }
      // The window service comes from the host's activity context, so windows attach to a real
      // activity.
      if (name.equals(Context.WINDOW_SERVICE)) {
        Context hostContext = getHostContext();
        if (hostContext != null) {
          return hostContext.getSystemService(name);
        }
      }
      return super.getSystemService(name); // best bet is to return original service.
    }
  }

  /**
   * @return the host's activity context, or null
   */
  private Context getHostContext() {
    // Null when no host is set or the host has no activity context.
    if (host != null) {
      Context context = host.getActivityContext();
      if (context != null) {
        return context;
      }
    }
    return null;
  }

  @Override
  public void startActivity(Intent intent) {
    // Activities are started from the host's activity when there is one, so no new-task flag is
    // needed.
    Context context = getHostContext();
    if (context != null) {
      context.startActivity(intent);
    } else {
      super.startActivity(intent);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivity(Intent intent, Bundle optionalData) {
    Context context = getHostContext();
    if (context != null) {
      context.startActivity(intent, optionalData);
    } else {
      super.startActivity(intent, optionalData);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivities(Intent[] intents) {
    Context context = getHostContext();
    if (context != null) {
      context.startActivities(intents);
    } else {
      super.startActivities(intents);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void startActivities(Intent[] intents, Bundle optionalData) {
    Context context = getHostContext();
    if (context != null) {
      context.startActivities(intents, optionalData);
    } else {
      super.startActivities(intents, optionalData);
    }
  }
}
