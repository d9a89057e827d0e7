package com.valteno.android.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.valteno.android.common.application.StateServiceConnection;

import java.lang.ref.WeakReference;

import unnamed.AdManager2;
import unnamed.AnalyticsManager;

/**
 * The fragment counterpart of ActivityLifecycleDelegate: forwards the lifecycle of a fragment to
 * analytics, the state service and ads.
 */
public class FragmentLifecycleHelper {

  /**
   * Weak so the helper never keeps a destroyed fragment reachable.
   */
  private final WeakReference<Fragment> fragmentRef;
  /**
   * One connection per helper, so each bind in onStart pairs with the unbind in onStop of this
   * same helper.
   */
  private final StateServiceConnection stateServiceConnection = new StateServiceConnection();

  public FragmentLifecycleHelper(Fragment fragment) {
    fragmentRef = new WeakReference<Fragment>(fragment);
  }

  /**
   * Null once the fragment has been collected or while it is not attached, so every forward that
   * needs an activity is skipped then.
   */
  private Activity getActivity() {
    Fragment fragment = fragmentRef.get();
    return (fragment != null) ? fragment.getActivity() : null;
  }

  public void onCreate(Bundle savedInstanceState) {
    Activity activity = getActivity();
    if (activity != null) {
      AnalyticsManager.getInstance().onCreate(activity);
    }
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    // The activity was already passed to analytics in onCreate.
  }

  public void onStart() {
    Activity activity = getActivity();
    if (activity != null) {
      AnalyticsManager.getInstance().onStart(activity);
      // Binds after analytics starts; onStop undoes the two in reverse order.
      stateServiceConnection.bindStateService(activity);
    }
  }

  public void onStop() {
    Activity activity = getActivity();
    if (activity != null) {
      stateServiceConnection.unbindStateService(activity);
      AnalyticsManager.getInstance().onStop(activity);
    }
  }

  /**
   * Ad calls need no activity, so they run even after the fragment is gone.
   */
  public void onPause() {
    AdManager2.getInstance().onPause();
  }

  public void onResume() {
    AdManager2.getInstance().onResume();
  }

  public void onDestroy() {
    AdManager2.getInstance().onDestroy();
  }
}
