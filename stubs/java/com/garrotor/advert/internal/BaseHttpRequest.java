// Stand-in for the ad SDK's HTTP request base (com.garrotor.advert, not rebuilt): holds the
// request, the client and the listener; a subclass says which responses are a success.
package com.garrotor.advert.internal;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class BaseHttpRequest {

    public interface RequestListener {
    }

    protected final RequestListener listener;
    protected final HttpUriRequest request;
    protected final HttpClient httpClient;

    public BaseHttpRequest(RequestListener listener, HttpUriRequest request, HttpClient httpClient) {
        this.listener = listener;
        this.request = request;
        this.httpClient = httpClient;
    }

    protected boolean isResponseSuccessful(HttpResponse response) {
        return response.getStatusLine().getStatusCode() == 200;
    }
}
