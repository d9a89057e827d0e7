package unnamed;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;

import java.io.IOException;
import java.util.Map;
import java.util.Observable;

/**
 * Loads a feed from its URL and hands the bytes to the subclass, on the main thread.
 */
public abstract class BaseFeed extends Observable {

	public enum State {
		DONE,
		LOADING, FAILED
	}

	protected String errorMessage;

	protected WDTDate lastUpdated;
	/**
	 * Null until the first refresh, and treated like any state other than LOADING.
	 */
	protected State state;
	/**
	 * 0 makes needsRefresh() true once any time has passed, so refresh(false) fetches.
	 */
	private long refreshInterval = 0;
	private Call call;

	public WDTDate getLastUpdated() {

		// Lazily set to the epoch, so callers never get null.
		if (null == lastUpdated) {
			lastUpdated = WDTDate.epoch();
		}

		return lastUpdated;
	}

	public void setRefreshInterval(long millis) {

		this.refreshInterval = millis;
	}

	protected boolean needsRefresh() {

		return getLastUpdated().isOlderThan(refreshInterval);
	}

	public void refresh(boolean force) {

		// If we are currently loading, do nothing; else load when forced or stale.
		if ((null == state || state != State.LOADING) && (force || needsRefresh())) {

			final String url = getUrl();

			// Do not create a request if calling too early
			if (url != null) {
				// Set before the request is built, so a second refresh in the meantime does
				// nothing.
				state = State.LOADING;
				Request request = HttpRequests.buildRequest(url, buildQueryParams(), null);

				ResponseCallback responseCallback = new ResponseCallback(request, true) {
					@Override
					public void onSuccess(Response response, byte[] data) {

						call = null;
						state = State.DONE;
						errorMessage = null;
						// Only a success updates lastUpdated, so a failure leaves needsRefresh as
						// it was.
						lastUpdated = WDTDate.now();

						// State, error and time are set before onResponse, so the subclass sees
						// them current.
						BaseFeed.this.onResponse(data, null);
					}

					@Override
					public void onError(Request request, Response response, IOException e) {
						Logger.debug("Feed load failed: " + url);
						call = null;
						state = State.FAILED;
						errorMessage = HttpRequests.describeError(response, e);

						// onResponse gets either bytes with a null message, or null bytes with the
						// message.
						BaseFeed.this.onResponse(null, errorMessage);
					}
				};

				// Uses the app's shared client, so the application instance must exist before any
				// refresh.
				call = WDTBaseApplication.getInstance().getHttpClient().newCall(request);
				call.enqueue(responseCallback);
			}
		}
	}

	/**
	 * Leaves state FAILED even when nothing was loading.
	 */
	public void cancelRequests() {

		if (null != call) {
			call.cancel();
			call = null;
		}

		// So the next refresh() is not blocked by a LOADING state.
		state = State.FAILED;
	}

	protected abstract String getUrl();

	protected abstract Map<String, String> buildQueryParams();

	protected abstract void onResponse(Object responseBytes, String errorMessage);
}
