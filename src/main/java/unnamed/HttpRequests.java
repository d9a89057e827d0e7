/*
 * Static helpers for OkHttp requests: building a request from a URL plus query and header maps,
 * adding a Basic Authorization header, and turning a response or I/O failure into a short error
 * text.
 */
package unnamed;

import android.util.Base64;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class HttpRequests
{
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    public static Request buildRequest(String url, Map<String,String> requestParams, Map<String,String> headerParams)
    {
        return buildRequestBuilder(url, requestParams, headerParams).build();
    }

    public static Request.Builder buildRequestBuilder(String url, Map<String,String> requestParams, Map<String,String> headerParams)
    {
        // url must be an http or https URL that HttpUrl.parse accepts, since its result is used
        // directly.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (requestParams != null)
        {
            // Each parameter is appended in the map's iteration order and encoded by the URL
            // builder; a null map adds nothing.
            for (String key : requestParams.keySet())
                urlBuilder.addQueryParameter(key, requestParams.get(key));
        }

        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        if (headerParams != null)
        {
            // addHeader appends, so a header of the same name already on the builder is kept
            // alongside the new one.
            for (String key : headerParams.keySet())
                requestBuilder.addHeader(key, headerParams.get(key));
        }

        return requestBuilder;
    }

    public static Request.Builder addBasicAuth(Request.Builder requestBuilder, String username, String password)
    {
        // The credentials are joined as "user:password", encoded with the platform default
        // charset, and Base64 encoded; NO_WRAP keeps the value on one line with no trailing
        // newline.
        String authHeader = String.format("Basic %s",
                Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP));
        requestBuilder.addHeader("Authorization", authHeader);
        return requestBuilder;
    }

    public static String describeError(Response response, IOException ioex)
    {
        // get human-friendly error message
        int status = response != null ? response.code() : 0;
        String message = response != null ? response.message() : null;

        // A status line takes precedence over the exception text: status 404 with message "Not
        // Found" gives "404: Not Found" even when ioex is set, and with neither a status nor an
        // exception the result is "unknown error".
        String description = "unknown error";
        if (ioex != null)
            description = ioex.getLocalizedMessage();
        if (status != 0  &&  message != null)
            description = String.format("%d: %s", status, message);

        return description;
    }
}
