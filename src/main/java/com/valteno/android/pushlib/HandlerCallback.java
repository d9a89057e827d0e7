/*
 * Adapts an OkHttp callback so its outcome is delivered on the thread of a given Android Handler.
 * Responses with a successful status have their body read fully into bytes on the calling thread
 * and are then posted to onSuccess. Unsuccessful statuses, body read errors and transport failures
 * are all posted to onError.
 */
package com.valteno.android.pushlib;

import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class HandlerCallback implements Callback {
    private Request request;
    private Handler handler;

    public HandlerCallback(Request request, Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void onResponse(Response response) {
        if (response.isSuccessful()) {
            try {
                // Reads the whole body here, before the post, so subclasses receive the finished
                // bytes rather than an open stream.
                dispatchBody(response, response.body().bytes());
            }
            catch (IOException e) {
                dispatchFailure(response, e);
            }
        }
        else {
            dispatchFailure(response, new IOException("Unexpected code " + response));
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // Transport failures have no response, so onError gets null for it. The request passed on
        // is the one given to the constructor, not this parameter.
        dispatchFailure(null, e);
    }

    private void dispatchBody(final Response response, final byte[] body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(response, body);
            }
        });
    }
    private void dispatchFailure(final Response response, final IOException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onError(request, response, error);
            }
        });
    }

    abstract void onSuccess(Response response, byte[] body);
    abstract void onError(Request request, Response response, IOException error);
}
