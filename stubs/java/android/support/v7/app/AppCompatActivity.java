// Stand-in for AppCompat's AppCompatActivity (android.support.v7.app). AppCompat (appcompat-v7) is
// served as an AAR, but needs its own resources and theme, which no base page has: this is the
// served support library's FragmentActivity that it extends, with no action bar of its own.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
