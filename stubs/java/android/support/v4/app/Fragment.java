// Stand-in for the support library's Fragment (android.support.v4.app). It replaces support-v4
// r7's class, which has no child fragments (getChildFragmentManager, mChildFragmentManager), with
// only the members the app calls. No screen of the app hosts a support fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Fragment {
    private FragmentActivity mActivity;
    private Bundle mArguments;
    FragmentManagerImpl mChildFragmentManager;

    public static Fragment instantiate(Context context, String className, Bundle arguments) {
        try {
            Fragment fragment = (Fragment) Class.forName(className, true, context.getClassLoader()).newInstance();
            fragment.mArguments = arguments;
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManagerImpl();
        }
        return mChildFragmentManager;
    }

    public void onAttach(Activity activity) {
        mActivity = (FragmentActivity) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
        mActivity = null;
    }
}
