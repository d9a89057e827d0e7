// Stand-in for AppCompat's ActionMode (android.support.v7.view), which is not served; nothing
// starts one here.
package android.support.v7.view;

public abstract class ActionMode {
}
