/*
 * Adapts an OkHttp callback so that results reach the thread behind the given Handler. The
 * response body is read on the calling thread; then onSuccess, or onError with an IOException, is
 * posted to the handler. Subclasses implement the two abstract methods, and both run on the
 * handler's thread.
 */
package com.valteno.android.googlemapslib;

import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class ThreadedCallback implements Callback {
    private Handler handler;
    private Request request;

    public ThreadedCallback(Request request, Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void onResponse(final Response response) {
        if (response.isSuccessful()) {
            try {
                // The body is read here, before posting, so the handler thread never blocks on
                // network input.
                final byte[] data = response.body().bytes();
                postSuccess(response, data);
            } catch (IOException e) {
                postError(response, e);
            }

        } else {
            // isSuccessful is false outside status 200 to 299, so such replies become an error
            // that carries the response text.
            postError(response, new IOException("Unexpected code " + response));
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // No response exists for a transport failure, so onError gets a null response.
        postError(null, e);
    }

    /**
     * Send a successful result to the handler thread
     */
    private void postSuccess(final Response response, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(response, data);
            }
        });
    }

    /**
     * Send an error result to the handler thread
     */
    private void postError(final Response response, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The request passed on is always the one given to the constructor, not the one
                // OkHttp reports.
                onError(request, response, e);
            }
        });
    }

    abstract void onError(Request req, Response response, IOException e);
    abstract void onSuccess(Response response, byte[] data);
}
