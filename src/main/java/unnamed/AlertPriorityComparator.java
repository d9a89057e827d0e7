/*
 * Orders alerts by where their code sits in the alert_priority string array, which is read from
 * app resources once in the constructor. Earlier entries sort first, so AlertUtils' sort puts the
 * highest-priority alert at index 0.
 */
package unnamed;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AlertPriorityComparator implements  Comparator
{
	ArrayList<String> priorityOrder = null;
	
	public AlertPriorityComparator() {
		String[] priority = MWRApplication.getInstance().getResources().getStringArray(R.array.alert_priority);
		priorityOrder = new ArrayList<String>(Arrays.asList(priority));
	}
	
    @Override
    public int compare(Object lhs, Object rhs) {
    	WDTAlert a1 = (WDTAlert)lhs;
    	WDTAlert a2 = (WDTAlert)rhs;
    	String code1 = a1.getCode();
    	String code2 = a2.getCode();
    	// A code missing from the priority array gets -1 and so sorts ahead of every listed code.
    	int i1 = priorityOrder.indexOf(code1);
    	int i2 = priorityOrder.indexOf(code2);
        return i1<i2 ? -1 : i1 > i2 ? 1 : 0; // ascending
    }
}
