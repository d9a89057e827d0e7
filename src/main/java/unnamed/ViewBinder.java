/*
 * Callback that fills a given view according to its integer view type.
 */
package unnamed;

import android.view.View;

public interface ViewBinder {
    void bindView(View view, int viewType);
}
