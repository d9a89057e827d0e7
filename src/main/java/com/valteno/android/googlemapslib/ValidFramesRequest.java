/*
 * Fetches the valid frame times of a comma-separated list of layers as JSON and reports them to a
 * weakly held ValidFramesListener. run enqueues an OkHttp call whose ThreadedCallback parses the
 * body; parseResponse sets succeeded only when every requested layer parses, and notifyListener
 * turns succeeded into onFramesValid or onRequestFailed unless the request was cancelled.
 */
package com.valteno.android.googlemapslib;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ValidFramesRequest implements Runnable
{
	private Call call;
	private String url;
	private boolean succeeded;
	private boolean cancelled;
	private String[] layers;
	private WeakReference<ValidFramesListener> listener;
	
	public ValidFramesRequest(ValidFramesListener listener, String layers)
	{
		this.listener = new WeakReference<ValidFramesListener>(listener);
		// The split names must match the keys of the JSON reply: "a,b" expects arrays under both
		// "a" and "b".
		this.layers = layers.split(",");
		url = String.format("http://%s/swarmweb/valid_frames?products=%s&format=json", MapLayerManager.getInstance().getHost(), layers);
	}
	
	@Override
	public void run()
	{
		// Reset so a rerun reports failure unless this run's reply parses.
		succeeded = false;
		execute();	
	}
	
	private void execute()
	{
		OkHttpClient client = MapLayerManager.getInstance().getHttpClient();
		Request request = new Request.Builder().url(url).build();
		
		ThreadedCallback callback = new ThreadedCallback(request, MapUtils.getMainHandler())
		{
			@Override
			public void onSuccess(Response response, byte[] responseBody)
			{
				parseResponse(responseBody);
			}
			
			@Override
			public void onError(Request request, Response response, IOException e)
			{
				notifyListener((HashMap<String, ArrayList<String>>)null);
			}
		};
		
		// Kept so isCancelled can also reflect cancellation of the HTTP call itself.
		call = client.newCall(request);
		call.enqueue(callback);
	}
	
	private void parseResponse(byte[] responseBody)
	{
		String responseText = new String(responseBody);
		HashMap<String, ArrayList<String>> validFrames = null;

		try
		{
			JSONObject json = new JSONObject(responseText);

			validFrames = new HashMap<String, ArrayList<String>>();
			
			for (int i = 0; i < layers.length; i++)
			{
				ArrayList<String> framesList = new ArrayList<String>();
				// getJSONArray throws for a missing or non-array key, so one absent layer fails
				// the whole reply and the listener gets onRequestFailed.
				JSONArray frames = json.getJSONArray(layers[i]);
				
				for (int j = 0; j < frames.length(); j++)
					framesList.add(frames.getString(j));
				validFrames.put(layers[i], framesList);
			}
			succeeded = true;
		}
		catch (JSONException e)
		{
			validFrames = null;
		}
		notifyListener(validFrames);
	}
	
	protected void notifyListener(HashMap<String, ArrayList<String>> validFrames)
	{
		// A request that was not cancelled reports its frames, or onRequestFailed for an error or a
		// reply that cannot be read.
		if (isCancelled() == false)
		{
			call = null;
			
			// The listener is held weakly, so one that has been collected is not called.
			ValidFramesListener l = listener.get();
			if (l != null)
			{
				if (succeeded)
					l.onFramesValid(validFrames);
				else 
					l.onRequestFailed();
			}
		}
	}
	
	/**
	 * Drops the reply of this request, also when it has not run yet.
	 */
	public void cancel()
	{
		// Only sets a flag: the HTTP call is not cancelled here, and notifyListener ignores
		// whatever result arrives.
		cancelled = true;
	}
	
	public boolean isCancelled()
	{
		// Once call is cleared after a result, only cancel() makes this report true.
		return cancelled || ((call != null) ? call.isCanceled() : false);
	}
}
