/*
 * Abstract Observable that loads data at most once per TTL window, either over HTTP through the
 * app's OkHttpClient or from a bundled asset, and hands the bytes to onDataLoaded. load checks the
 * state, any in-flight call and expiry before starting. fetchRemote and loadFromBundle then update
 * state, errorMessage and lastUpdated around the delivery. Subclasses supply the URL and query
 * parameters, and override isRemote and getBundledPath for bundle loads.
 */
package unnamed;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Observable;

/**
 * Loads json data from URL or bundle and hands it to the subclass.
 * 
 */
public abstract class ConfigLoader extends Observable {

	public enum LoadState {
		DONE,
		LOADING, FAILED
	}

	protected String errorMessage;

	/**
	 * A null value reads as the epoch, so data that has never loaded counts as expired.
	 */
	protected WDTDate lastUpdated;
	protected LoadState state;
	/**
	 * Number of days a successful load stays fresh; 0 makes every load call fetch again.
	 */
	private long ttlDays = 0;
	/**
	 * Non-null only while a remote request is in flight; while set, load does nothing.
	 */
	private Call call;

	public final WDTDate getLastUpdated() {

		if (null == lastUpdated) {
			lastUpdated = WDTDate.epoch();
		}

		return lastUpdated;
	}

	public final void setTtlDays(long ttlDays) {

		this.ttlDays = ttlDays;
	}

	/**
	 * With ttlDays 2 and a load at noon Monday, data expires at noon Wednesday, when lastUpdated
	 * plus two days is no longer in the future.
	 */
	protected final boolean isExpired() {

		// If ttlDays is 0, return true to force load
		return (ttlDays == 0) ? true : !getLastUpdated()
				.plus(Calendar.DATE, (int) ttlDays).isInFuture();
	}

	protected boolean isRemote() {
		return true;
	}

	protected String getBundledPath() {
		return null;
	}

	public void load(boolean forceUpdate) {

		// If we are currently loading, do nothing.
		if ((null == state) || (state != LoadState.LOADING)) {

			// Also do nothing if we have any current requests.
			if (null == call) {

				// If the caller wants to force the update or the catalog is
				// expired, load
				if (forceUpdate || isExpired()) {

					// Set before dispatch, so a load call made during dispatch returns early.
					state = LoadState.LOADING;

					if (isRemote()) {
						fetchRemote();
					} else {
						loadFromBundle();
					}
				}
			}
		}
	}

	private void fetchRemote() {

		final String url = buildUrl();

		if (url != null) {
			Map<String, String> queryParams = queryParams();
			Request request = HttpRequests.buildRequest(url, queryParams, null);

			ResponseCallback responseCallback = new ResponseCallback(request,
					true) {
				@Override
				public void onSuccess(Response response, byte[] data) {

					state = LoadState.DONE;
					errorMessage = null;
					lastUpdated = WDTDate.now();

					// onDataLoaded runs before call is cleared, so a load call made from inside it
					// is ignored.
					onDataLoaded(data, null);
					call = null;
				}

				@Override
				public void onError(Request request, Response response,
						IOException e) {
					Logger.debug("Url load failed: " + url);
					// lastUpdated is left unchanged on failure, so the data stays expired and the
					// next load retries.
					state = LoadState.FAILED;
					errorMessage = HttpRequests.describeError(response, e);

					call = null;
				}
			};

			WDTBaseApplication app = WDTBaseApplication.getInstance();
			OkHttpClient httpClient = app.getHttpClient();
			call = httpClient.newCall(request);
			call.enqueue(responseCallback);
		}
	}

	private void loadFromBundle() {

		String path = getBundledPath();
		byte[] data = AssetFiles.readAssetBytes(path);
		
		state = LoadState.DONE;
		errorMessage = null;
		call = null;
		lastUpdated = WDTDate.now();
		
		onDataLoaded(data, null);	
	}

	public void cancel() {

		// Marks the state FAILED even when nothing was pending, which lets the next load start.
		if (null != call) {
			call.cancel();
			call = null;
		}

		state = LoadState.FAILED;
	}

	protected abstract void onDataLoaded(Object data, String errorMessage);

	protected abstract String buildUrl();

	protected abstract Map<String, String> queryParams();
}
