/*
 * Looks up a fragment by tag through the activity's fragment manager; the context passed must be
 * an Activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class FragmentFinder
{
	public static Fragment findFragmentByTag(Context context, String fragmentTag) {
		Activity activity = (Activity) context;
		return activity.getFragmentManager().findFragmentByTag(fragmentTag);
	}
}
