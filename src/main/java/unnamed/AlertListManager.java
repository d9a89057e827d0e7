package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Singleton that keeps the subscribed alert types in sync with PushManager2 and notifies observers
 * after each change.
 */
public class AlertListManager extends Observable
{
	private static AlertListManager instance = null;

	/* A copy of the alerts that we are currently subscribed to - this is kept in sync with pushmanager2 */
	private JsonArray currentAlertList;

	/* A list of alerts that we are trying to apply/remove right now */
	private ArrayList<String> pendingAlerts;
	
	/* The recent result of adding alerts to our new list */
	private ArrayList<String> saveFailedAlerts;
	private ArrayList<String> deleteFailedAlerts;
	private ArrayList<String> addedAlerts;
	private ArrayList<String> removedAlerts;
	
	private HashMap<String, String> alertStatusMessages;
	
	private IOException lastError;

	public static synchronized AlertListManager getInstance()
	{
		if (instance == null)
		{
			instance = new AlertListManager();
			instance.initLists();
		}
		return instance;
	}

	private AlertListManager()
	{}

    private void initLists() {
		pendingAlerts = new ArrayList<String>();
		addedAlerts = new ArrayList<String>();
		removedAlerts = new ArrayList<String>();
		saveFailedAlerts = new ArrayList<String>();
		deleteFailedAlerts = new ArrayList<String>();
		alertStatusMessages = new HashMap<String, String>();

    	// Load updated lists from prefs
		loadFromPrefs();
    }
    
	/*****
	 * Public Methods
	 *****/
	public void fetchAlertList(final CompletionCallback callback) {
		// A failed sync leaves the current list untouched but still calls the callback.
		PushManager2.getInstance().fetchTypes(new PushManager2.ResultCallback() {
			@Override
			public void onResult(JsonObject result, IOException error) {
				if (error == null) {
					
					JsonElement typeJson = result.get("types");
			        currentAlertList = JsonUtils.asJsonArrayOrNull(typeJson);
					applyPendingChanges(); 
				}
				
				if (callback != null) {
					callback.onComplete(result, error);
				}
			}
		});
	}
	
	public ArrayList<String> getAlertList() {
		return JsonUtils.toStringList(currentAlertList);
	}

	public int countMatchingAlerts(String[] alertCodes)
	{
		int matches = 0;
		ArrayList<String> realList = getAlertList();
		for (String alertCode : alertCodes)
		{
			if (realList.contains(alertCode))
			{
				matches++;
			}
		}
		return matches;
	}

	public void addAlerts(final ArrayList<String> alerts) {
		// An empty request returns immediately and no callback will ever run.
		if (alerts.size() == 0) return;

		// The list as it is now, to go back to if the server does not save the change
		final JsonArray listBefore = copyCurrentList();
		PushManager2.ResultCallback callback = new PushManager2.ResultCallback() {
			@Override
			public void onResult(JsonObject result, IOException error) {
				boolean success = (error == null);
				
				synchronized (pendingAlerts) {
					// These alerts are no longer pending
					pendingAlerts.removeAll(alerts);
				}
				
				// Update the alert list if the alert was added (it's already in our list so no need to update)
				if (success) {
					synchronized (addedAlerts) {
						addedAlerts.addAll(alerts);
					}
				} else {
					synchronized (saveFailedAlerts) {
						saveFailedAlerts.addAll(alerts);
					}
					
					// Go back to the list as it was before this change
					currentAlertList = listBefore;
				}
				
				applyPendingChanges();

				lastError = error;
			}
		};
		
		// Track these changes as pending
		synchronized (pendingAlerts) {
			pendingAlerts.addAll(alerts);
		}

		// Create a fresh copy so we don't edit the official list
		JsonArray newList = copyCurrentList();

		// Add new alerts while ensuring that each is only added once
		for (String alertType : alerts) {
			if (!JsonUtils.containsString(newList, alertType)) {
				JsonUtils.addStringElement(newList, alertType);
			}
		}

		currentAlertList = newList;
		PushManager2.getInstance().saveList(currentAlertList, callback);
	}

	public void removeAlerts(final ArrayList<String> alerts) {
		if (alerts.size() == 0) return;

		// The list as it is now, to go back to if the server does not save the change
		final JsonArray listBefore = copyCurrentList();
		PushManager2.ResultCallback callback = new PushManager2.ResultCallback() {
			@Override
			public void onResult(JsonObject result, IOException error) {
				// A remove is only treated as successful when the result is also non-null.
				boolean success = (error == null) && (result != null);
				
				synchronized (pendingAlerts) {
					// These alerts are no longer pending
					pendingAlerts.removeAll(alerts);
				}
				
				// Update the alert list if the alert was removed (its removed from our list so no need to update)
				if (success) {
					synchronized (removedAlerts) {
						removedAlerts.addAll(alerts);
					}
				} else {
					synchronized (deleteFailedAlerts) {
						deleteFailedAlerts.addAll(alerts);
					}

					// Go back to the list as it was before this change
					currentAlertList = listBefore;
				}
				
				applyPendingChanges();

				lastError = error;
			}
		};

		// Track these changes as pending
		synchronized (pendingAlerts) {
			pendingAlerts.addAll(alerts);
		}

		// Create a fresh copy so we don't edit the official list
		JsonArray newList = copyCurrentList();

		// Remove the alerts that are present in the list
		for (String alertType : alerts)
		{
			if (JsonUtils.containsString(newList, alertType)) {
				JsonElement alertElement = JsonUtils.parseElement(alertType);
				if (alertElement != null) {
					// The list element is parsed from the code string and removed by equality.
					newList.remove(alertElement);
				}
			}
		}

		currentAlertList = newList;
		PushManager2.getInstance().saveList(currentAlertList, callback);
	}

	/*****
	 * Private Methods
	 *****/
    // Get a copy of one of our lists so we can edit without altering the lists we show to users
	private JsonArray copyCurrentList() {
		return JsonUtils.copyArray(currentAlertList);
	}

	/**
	 * Merges the results of completed requests into the current list, records a status message per
	 * code, saves, then notifies observers.
	 */
	private void applyPendingChanges() {
		ArrayList<String> currentList = JsonUtils.toStringList(currentAlertList);

		// Record a status message for each failed delete
		synchronized (deleteFailedAlerts)
		{
			String message = "";
			for (String failed : deleteFailedAlerts) {
				message = ResourceUtils.getStringByName("deleteAlertFailed");
				alertStatusMessages.put(failed, message);
			}
			deleteFailedAlerts.clear();
		}

		// Record a status message for each failed save
		synchronized (saveFailedAlerts)
		{
			String message = "";
			for (String failed : saveFailedAlerts) {
				message = ResourceUtils.getStringByName("saveAlertFailed");
				alertStatusMessages.put(failed, message);
			}
			saveFailedAlerts.clear();
		}

		// Add all added alerts to our full set
		synchronized (addedAlerts) {
			for (String added : addedAlerts) {
				// The optimistic update already added these codes; a repeat would survive a later
				// remove, which takes out one copy, and be sent back to the server.
				if (!currentList.contains(added)) {
					currentList.add(added);
				}
				alertStatusMessages.put(added, "Added");
			}
			addedAlerts.clear();
		}

		// Remove all removed alerts from our full set
		synchronized (removedAlerts)
		{
			for (String removed : removedAlerts) {
				currentList.remove(removed);
				alertStatusMessages.put(removed, "Removed");
			}
			removedAlerts.clear();
		}

		currentAlertList = JsonUtils.toJsonArray(currentList);

		saveToPrefs();

		setChanged();
		notifyObservers(null);
	}
	
	/*****
	 * Persistence
	 *****/
	private void loadFromPrefs() {
		currentAlertList = WDTPrefs.jsonArrayForKey("userAlertListArray");
    	if (currentAlertList == null) {
    		currentAlertList = new JsonArray();
    	}
	}

	private void saveToPrefs() {
		// The list is only saved when JsonUtils.isPresent holds; otherwise the previously saved
		// value stays.
		if (JsonUtils.isPresent(currentAlertList)) {
			WDTPrefs.setJsonArray(currentAlertList, "userAlertListArray");
			WDTPrefs.apply();
		}
	}

	/*****
	 * Observers
	 *****/
	public interface CompletionCallback {
		public void onComplete(JsonObject result, IOException exception);
	}
}
