package unnamed;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Fetcher for application configuration data. Loads the configuration either
 * from the content server or from the bundled plist/default.json.
 * 
 * When the configuration has loaded successfully, observers are notified with
 * the parsed JsonObject. If it fails to load, observers are NOT notified.
 */
public class ConfigFetcher extends ConfigLoader {

	private String configId;
	private boolean remote = true;
	private boolean autoRetry;

	public ConfigFetcher() {
		super();
	}

	public void setRemote(boolean val) {
		this.remote = val;
	}

	/**
	 * When set, a failed remote fetch is tried again a minute later.
	 */
	public void setAutoRetry(boolean val) {
		this.autoRetry = val;
	}
	
	/**
	 * Set the config and prepares fetcher to load the config.
	 */
	public void setConfigId(String configId) {

		// A null id always resets. A new id resets lastUpdated to the epoch and state to DONE. The
		// same id changes nothing.
		if ((configId == null) || !configId.equals(this.configId)) {
			this.configId = configId;
			this.lastUpdated = WDTDate.epoch();
			this.state = LoadState.DONE;
		}
	}

	public void fetch() {

		// Does nothing without an id or while a load is in flight.
		if ((configId != null) && (state != LoadState.LOADING)) {

			state = LoadState.LOADING;
			
			if (remote) {
				fetchRemote();
			} else {
				// The bundle path marks the load done first, then notifies observers on this
				// thread.
				state = LoadState.DONE;
				errorMessage = null;
				lastUpdated = new WDTDate();

				loadFromBundle();
			}
		} 
	}

	@Override
	protected void onDataLoaded(Object data, String errorMessage) {

		// Observers hear only of successfully parsed data. Failures change only state and
		// errorMessage.
		if ((data != null) && (errorMessage == null)) {

			JsonObject jsonObject = JsonUtils
					.parseObjectBytes((byte[]) data);
			if (jsonObject != null) {

				// Observable.notifyObservers does nothing unless setChanged() was called first.
				setChanged();
				notifyObservers(jsonObject);
			}
		}
	}

	/**
	 * The Call is not kept, so cancel() cannot abort this request.
	 */
	private void fetchRemote() {

		String url = buildUrl();
		Map<String, String> queryParams = queryParams();
		// A reply for an id that has been replaced meanwhile is dropped.
		final String requestedId = configId;

		Request request = HttpRequests.buildRequest(url, queryParams, null);

		ResponseCallback responseCallback = new ResponseCallback(request, true) {
			@Override
			public void onSuccess(Response response, byte[] data) {

				if (!requestedId.equals(configId)) {
					return;
				}
				state = LoadState.DONE;
				errorMessage = null;
				lastUpdated = new WDTDate();

				onDataLoaded(data, null);
			}

			@Override
			public void onError(Request request, Response response,
					IOException e) {

				if (!requestedId.equals(configId)) {
					return;
				}
				// Observers are not notified on error.
				state = LoadState.FAILED;
				errorMessage = HttpRequests.describeError(response, e);
				if (autoRetry) {
					ThreadUtils.runOnMainThreadDelayed(new Runnable() {
						@Override
						public void run() {
							fetch();
						}
					}, DateUtils.millisPerMinute);
				}
			}
		};

		WDTBaseApplication app = WDTBaseApplication.getInstance();
		OkHttpClient httpClient = app.getHttpClient();
		Call call = httpClient.newCall(request);
		call.enqueue(responseCallback);
	}

	/**
	 * Load configuration from json file bundled with application.
	 */
	public void loadFromBundle() {

		String path = "plist/default.json";
		byte[] data = AssetFiles.readAssetBytes(path);
		// A missing asset notifies no one.
		if (null != data) {
			onDataLoaded(data, null);
		}
	}

	@Override
	protected String buildUrl() {

		WDTBaseApplication app = WDTBaseApplication.getInstance();
		String clientId = app.getPackageName();
		final String url = "https://content.acme.example/clients/ACME/%s/%s/%s_3.json";

		// Every %s is a string, so the locale does not affect the result. For example, package
		// com.example.app with id "abc" gives .../com.example.app/abc/abc_3.json.
		return String.format(Locale.getDefault(), url, clientId, configId,
				configId);
	}

	@Override
	protected Map<String, String> queryParams() {

		return null;
	}
}
