/*
 * Sorts alerts with AlertPriorityComparator and checks that codes given in upper case come back
 * ordered by the app's priority list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;

/** Alerts are ordered by the app's alert_priority list, whatever case the feed gives their codes in. */
@RunWith(AppRunner.class)
public class AlertPriorityComparatorTest {
    private static WDTAlert alert(String code) {
        // Only the code varies; it is also passed as the second argument, and every other field is
        // the same for every alert.
        return new WDTAlert(code, code, "", "", "1700000000", "-98,31,-97,30");
    }

    @Test
    public void warningsComeBeforeWatchesBeforeAdvisories() {
        WDTAlert[] alerts = {alert("WIY"), alert("FFA"), alert("SVW"), alert("TOW")};
        Arrays.sort(alerts, new AlertPriorityComparator());
        List<String> codes = new ArrayList<>();
        for (WDTAlert alert : alerts) {
            codes.add(alert.getCode());
        }
        // getCode returns the codes in lower case, so the expected list is lower case although the
        // alerts were built with upper-case codes.
        assertEquals(List.of("tow", "svw", "ffa", "wiy"), codes);
    }
}
