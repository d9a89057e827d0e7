/*
 * Treats a response as successful only when its status code is in the 2xx range, leaving the rest
 * of the request handling to BaseHttpRequest.
 */
package com.garrotor.advert.geofence;

import com.garrotor.advert.internal.BaseHttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

class HttpSuccessRequest extends BaseHttpRequest {

	public HttpSuccessRequest(BaseHttpRequest.RequestListener listener, HttpUriRequest request,
			HttpClient httpClient) {
		super(listener, request, httpClient);
	}

	@Override
	protected boolean isResponseSuccessful(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		// SC_OK is 200 and SC_MULTIPLE_CHOICES is 300, so 204 passes while 301 and 404 fail.
		return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
	}

}
