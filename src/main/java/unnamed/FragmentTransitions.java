/*
 * Static helpers for screen changes: a small sideways wobble on a view, fragment transactions that
 * add or show one set of fragments while hiding another, and a map camera move that animates only
 * when the preference allows it.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.valteno.android.strike.R;

import java.util.ArrayList;

public class FragmentTransitions
{
	public static int animationDuration = 500;

	/**
	 * Shifts the view right by 20, then left by 20, then back to 0, 100 ms each. Each step starts
	 * when the previous one ends; the view's animator is shared, so the last step drops the
	 * listener, which would otherwise start it again each time it ends.
	 */
	public static void wobble(final View view) {
	     view.animate().translationX(20).setDuration(100).setListener(new AnimatorListenerAdapter() {
	        @Override
	        public void onAnimationEnd(Animator animation) {
	            view.animate().translationX(-20).setDuration(100).setListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	                    view.animate().setDuration(100).translationX(0).setListener(null);
	                }
	            });
	        }
	    });
	}
	
	/**
	 * Old fragments are hidden, not removed, and the transaction goes on the back stack. Back
	 * therefore reverses it, removing the added fragments and showing the hidden ones with the pop
	 * animations. setUserVisibleHint marks which set is now on screen.
	 */
	public static void swapFragments(int contentContainer, FragmentManager fragmentManager, ArrayList<Fragment> newFragments, ArrayList<Fragment> oldFragments) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The four animators are for enter, exit, pop enter and pop exit, in that order.
		ft.setCustomAnimations(R.animator.scalein_enter, R.animator.scaleout_exit, R.animator.scaleout_enter, R.animator.scalein_exit);
		for (Fragment fragment: newFragments) {
			ft.add(contentContainer, fragment);
			fragment.setUserVisibleHint(true);
		}
		for (Fragment fragment: oldFragments) {
			ft.hide(fragment);
			fragment.setUserVisibleHint(false);
		}
		ft.addToBackStack(null).commit();
	}
	
	/**
	 * Both wrappers only choose the container: fragmentContainer2 for main screens, and
	 * fragmentUpdateContainer for drill-downs such as MediaFragment's station view.
	 */
	public static void swapMainFragments(FragmentManager fragmentManager, ArrayList<Fragment> newFragments, ArrayList<Fragment> oldFragments) {
		swapFragments(R.id.fragmentContainer2, fragmentManager, newFragments, oldFragments);
	}
	
	public static void swapUpdateFragments(FragmentManager fragmentManager, ArrayList<Fragment> newFragments, ArrayList<Fragment> oldFragments) {
		swapFragments(R.id.fragmentUpdateContainer, fragmentManager, newFragments, oldFragments);
	}
	
	/**
	 * Unlike swapFragments this adds nothing, so every fragment passed must already belong to the
	 * fragment manager.
	 */
	public static void showFragments(FragmentManager fragmentManager, ArrayList<Fragment> showFragments, ArrayList<Fragment> hideFragments) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.animator.scalein_enter, R.animator.scaleout_exit, R.animator.scaleout_enter, R.animator.scalein_exit);
		for (Fragment fragment: showFragments) {
			ft.show(fragment);
			fragment.setUserVisibleHint(true);
		}
		for (Fragment fragment: hideFragments) {
			ft.hide(fragment);
			fragment.setUserVisibleHint(false);
		}
		ft.addToBackStack(null).commit();
	}
	
	/**
	 * animateCamera eases the camera to the new position, while moveCamera jumps there at once.
	 */
	public static void moveMap(GoogleMap map, CameraUpdate cameraUpdate) {
		if (PrefsHelper.isAnimateMaps()) {
			map.animateCamera(cameraUpdate);
		} else {
			map.moveCamera(cameraUpdate);
		}
	}
}
