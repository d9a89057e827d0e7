// Stand-in for AppCompat's AppCompatActivity (android.support.v7.app), which is not served: the
// support-v4 FragmentActivity that it extends, with no action bar of its own.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
