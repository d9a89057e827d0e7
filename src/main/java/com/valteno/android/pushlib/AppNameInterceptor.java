package com.valteno.android.pushlib;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

// Names the app in the User-Agent header of every push request.
class AppNameInterceptor implements Interceptor {
    private final String appName;

    AppNameInterceptor(String appName) {
        this.appName = appName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", appName).build());
    }
}
