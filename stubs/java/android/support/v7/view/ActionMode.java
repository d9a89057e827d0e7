// Stand-in for AppCompat's ActionMode (android.support.v7.view): AppCompat is served, but needs its
// own resources and theme (see AppCompatActivity); nothing starts one here.
package android.support.v7.view;

public abstract class ActionMode {
}
