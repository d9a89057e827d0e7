/*
 * Inflates the alert badge layout on its own under a plain Application and checks what
 * AlertBadgeView shows: lightning adds one to the alert count, and the container hides only when
 * there are no alerts and no lightning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.strike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlertBadgeViewTest {
    @Test
    public void lightningCountsAsOneMoreAlertAndNothingHidesTheBadge() {
        View container = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.include_alert_badge, null);
        TextView count = (TextView) container.findViewById(R.id.alertBadgeCountTextView);
        // The badge is given the inflated container directly; the second argument is null.
        AlertBadgeView badge = new AlertBadgeView(container, null);

        badge.setCount(2, true);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Two alerts plus lightning make a count of 3.
        assertEquals("3", count.getText().toString());

        badge.setCount(0, true);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Lightning alone keeps the badge visible with a count of 1.
        assertEquals("1", count.getText().toString());

        badge.setCount(0, false);
        // Zero alerts without lightning is the only case checked that hides the badge.
        assertEquals(View.GONE, container.getVisibility());
    }
}
