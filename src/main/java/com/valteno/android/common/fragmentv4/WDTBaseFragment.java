/*
 * Base for support-library fragments that forwards each lifecycle callback to a
 * FragmentLifecycleHelper after the superclass has handled it. The helper is created in onAttach,
 * which runs before onCreate, so every later forward finds it set. On detach it nulls the support
 * Fragment's private child fragment manager field, so a later attach does not reuse the old
 * manager.
 */
package com.valteno.android.common.fragmentv4;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

public abstract class WDTBaseFragment extends Fragment {

  private FragmentLifecycleHelper lifecycleHelper;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Each attach builds a new helper, so a reattached fragment does not keep the previous one.
    lifecycleHelper = new FragmentLifecycleHelper(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Resets the private child fragment manager through reflection.
    try {
      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
      childFragmentManager.setAccessible(true);
      childFragmentManager.set(this, null);

    } catch (NoSuchFieldException e) {
      // A missing or unwritable field makes detaching fail with an unchecked exception.
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycleHelper.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    lifecycleHelper.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    lifecycleHelper.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    lifecycleHelper.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
    lifecycleHelper.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    lifecycleHelper.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    lifecycleHelper.onDestroy();
  }
}
