/*
 * Static helpers that turn a location's alert and lightning feeds into list-row colours and
 * summary text. getSortedAlerts copies the feed's alerts and sorts them by priority. getTopAlert,
 * getAlertSummary and, through getTopAlert, getRowColor all rely on that order, and a lightning
 * flag overrides the alert-based colour and title.
 */
package unnamed;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AlertUtils
{
	private static boolean loaded = false;
	
	public static boolean isLightning(WDTLocation loc) {
		boolean isLightning = false;
		if (loc != null) {
			LightningFeed ls = loc.getLightningSource();
			if (ls != null) {
				isLightning = ls.getLightning();
			}
		}
		return isLightning;
	}
	
	/**
	 * Even positions get the second warning shade; odd or negative positions get the first. So
	 * position 0 gives alertRowBgWarning2 and position 1 gives alertRowBgWarning.
	 */
	public static int getStripedRowColor(int position) {
		int rowColor = R.color.alertRowBgWarning;
		if (position >= 0) {
			if (position % 2 == 0) {
				rowColor = R.color.alertRowBgWarning2;
			}
		}
		return rowColor;
	}

	/**
	 * Each of the three levels uses the same even/odd striping with its own pair of colours. Any
	 * other level keeps defaultCellColor whatever the position.
	 */
	public static int getAlertTypeRowColor(WDTAlert.AlertLevel al, int position) {
		int rowColor = R.color.defaultCellColor;
		switch (al) {
			case ADVISORY:
				rowColor = R.color.alertRowBgAdvisory;
				if (position >= 0) {
					if (position % 2 == 0) {
						rowColor = R.color.alertRowBgAdvisory2;
					}
				}
				break;
				
			case WARNING:
				rowColor = R.color.alertRowBgWarning;
				if (position >= 0) {
					if (position % 2 == 0) {
						rowColor = R.color.alertRowBgWarning2;
					}
				}
				break;
				
			case WATCH:
				rowColor = R.color.alertRowBgWatch;
				if (position >= 0) {
					if (position % 2 == 0) {
						rowColor = R.color.alertRowBgWatch2;
					}
				}
				break;
				
			default:
				break;
		}

		return rowColor;
	}
	
	/**
	 * Returns the first alert whose id equals alertId, or null when none matches.
	 */
	public static WDTAlert findAlertById(WDTLocation location, String alertId)
	{
		WDTAlert alert = null;
		
		ArrayList<WDTAlert> alertList = location.getAlertSource().getAlerts();
		Iterator<WDTAlert> iterator = alertList.iterator();
		while (iterator.hasNext()) {
			WDTAlert candidate = iterator.next();
			if (candidate.getAlertId().equals(alertId)) {
				alert = candidate;
				break;
			}
		}
		return alert;
	}
	
	/**
	 * Returns null rather than an empty array when there is no alert source or no alerts. The
	 * feed's list is copied into a new array before sorting, so the feed's own order is untouched.
	 * Arrays.sort on objects is stable, so alerts of equal priority keep their feed order.
	 */
	public static WDTAlert[] getSortedAlerts(WDTLocation location)
	{
		WDTAlert[] wdtAlerts = null;
		if (location.getAlertSource() != null) {
			ArrayList<WDTAlert> alerts = location.getAlertSource().getAlerts();
			if (alerts.size() > 0) {
				wdtAlerts = alerts.toArray(new WDTAlert[alerts.size()]);
				if (wdtAlerts.length > 1) {
					Arrays.sort(wdtAlerts, new AlertPriorityComparator());
				}
			}
		}
		return wdtAlerts;
	}
	
	public static int getAlertCount(WDTLocation location)
	{
		int alertCount = 0;
		// The feed's own count is used only when its alert list exists; otherwise the result stays
		// 0.
		LocationAlertFeed lafeed = location.getAlertSource();
		if ((lafeed != null) && (lafeed.getAlerts() != null)) {
			alertCount = lafeed.getAlertCount();
		}
		return alertCount;
	}
	
	public static WDTAlert getTopAlert(WDTLocation location)
	{
		WDTAlert topAlert = null;
		// The top alert is element 0 of the sorted copy, and null when there are no alerts.
		if ((location.getAlertSource() != null) && (location.getAlertSource().getAlerts() != null)) {
			WDTAlert[] wdtAlerts = getSortedAlerts(location);
			if (wdtAlerts != null) {
				topAlert = wdtAlerts[0];
			}
		}
		return topAlert;
	}

	public static int getAlertRowColor(WDTAlert alert, WDTDate lastReadDate, int position)
	{
		int rowColor = R.color.defaultCellColor;
		
		if (alert != null) {
			// Only alerts dated after lastReadDate are coloured, or all alerts when nothing has
			// been read yet.
			if ((lastReadDate == null) || (alert.getDate().isAfter(lastReadDate))) {
				WDTAlert.AlertLevel al = alert.getLevel();
				rowColor = getAlertTypeRowColor(al, position);
			}
		}

		return rowColor;
	}
	
	public static int getRowColor(WDTLocation location, WDTDate lastReadDate, int position)
	{
		int rowColor = R.color.defaultCellColor;
		
		WDTAlert alert = getTopAlert(location);
		// A lightning flag takes precedence: the row gets the striped warning colours whatever the
		// top alert's level or read state.
		LightningFeed lightningFeed = location.getLightningSource();
		boolean lightning = (lightningFeed != null) ? lightningFeed.getLightning() : false;
		if (lightning) {
			rowColor = getStripedRowColor(position);
		} else {
			rowColor = getAlertRowColor(alert, lastReadDate, position);
		}
		
		return rowColor;
	}
	
	@SuppressWarnings("unused")
	public static String getAlertSummary(WDTLocation location, WDTDate lastReadDate) {
		String alertSummary = "";
		
		WDTAlert[] alerts = getSortedAlerts(location);
		if (alerts != null) {
			// new alert list
			List<WDTAlert> alertList = new ArrayList<WDTAlert>();
			for (WDTAlert alert : alerts) {
				if (alert != null) {
					// This is the same unread rule as getAlertRowColor, applied in sorted order,
					// so alertList keeps priority order.
					if ((lastReadDate == null) || (alert.getDate().isAfter(lastReadDate))) {
						alertList.add(alert);
					}
				}
			}
			
			int alertCount = alertList.size();
			boolean isLightning = isLightning(location);
			
			// For example, three unread alerts whose top title is "Flood Watch" give "Flood Watch
			// + 2 others", and two give "Flood Watch + 1 other". With lightning the title becomes
			// "Lightning" but the count still comes from the alerts. No unread alerts leave the
			// summary empty.
			if (alertCount > 0) {
				WDTAlert topAlert = alertList.get(0);
				String title = isLightning ? "Lightning" : topAlert.getTitle();
				if (alertCount == 2) {
					alertSummary = String.format("%s + 1 other", title);
				} else if (alertCount > 2) {
					alertSummary = String.format("%s + %d others", title, alertCount-1);
				} else {
					alertSummary = title;
				}
			}
		}
		
		return alertSummary;
	}
}
