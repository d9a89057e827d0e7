// Stand-in for AppCompat's AppCompatCallback (android.support.v7.app): AppCompat is served, but
// needs its own resources and theme (see AppCompatActivity).
package android.support.v7.app;

import android.support.v7.view.ActionMode;

public interface AppCompatCallback {
    void onSupportActionModeStarted(ActionMode mode);

    void onSupportActionModeFinished(ActionMode mode);
}
