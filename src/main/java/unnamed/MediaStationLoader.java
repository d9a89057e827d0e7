/*
 * Reads app configuration into typed lists. Each map under "mediaStations" becomes a StationInfo,
 * and the "defaultAlertTypes" strings are copied into a new list.
 */
package unnamed;

import java.util.Map;
import java.util.ArrayList;
import java.util.List;

public class MediaStationLoader
{
	public static ArrayList<StationInfo> loadMediaStations() 
	{
		// List of mediaStations
		ArrayList<StationInfo> mediaStations = new ArrayList<StationInfo>();
		// Unchecked double cast; every config entry is expected to be a Map.
		List<Map> list = (List<Map>) (List) AppConfig.getInstance().getConfigList("mediaStations");

		for (Map element : list) {
			StationInfo stationInfo = new StationInfo(element);
			mediaStations.add(stationInfo);
		}
		
		return mediaStations;
	}
	
	/**
	 * Returns null, not an empty list, when the key is absent. Each element is cast to String as
	 * it is read.
	 */
	public static ArrayList<String> loadDefaultAlertTypes() 
	{
		
		// Alert Types
		ArrayList<String> defaultAlertTypes = null;
		List<Object> list = AppConfig.getInstance().getList("defaultAlertTypes");
		if (list != null)
		{
			defaultAlertTypes = new ArrayList <String>(list.size());
			for (String element : (List<String>) (List) list) {
				defaultAlertTypes.add(element);
			}
		}
		
		return defaultAlertTypes;
	}
}
