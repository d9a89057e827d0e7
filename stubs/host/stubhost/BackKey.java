// The back key's default for an activity, as Android does it: a fragment back stack is popped
// first, and only an activity with none is finished. Robolectric's own shadow finishes at once.
package stubhost;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BackKey extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            // Unlike Android, an expanded action view is not collapsed first, and finish is called
            // rather than finishAfterTransition.
            activity.finish();
        }
    }
}
