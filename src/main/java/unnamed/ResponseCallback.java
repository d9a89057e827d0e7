/*
 * Adapts OkHttp's Callback into two abstract hooks. onSuccess receives the fully read body of a
 * 2xx response. onError receives a non-2xx status, a failure reading the body, or a transport
 * failure. When the callback is built with onMainThread, both hooks are posted to the main-thread
 * handler; otherwise they run on the thread that calls this callback.
 */
package unnamed;

import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class ResponseCallback implements Callback
{
    public abstract void onSuccess(Response response, byte[] data);
    public abstract void onError(Request request, Response response, IOException e);

    private Request request;
    /**
     * Null means hooks run directly on the calling thread.
     */
    private Handler handler;

    public ResponseCallback(Request request, boolean onMainThread)
    {
        this.request = request;
        this.handler = onMainThread ? ThreadUtils.getMainHandler() : null;
    }

    @Override
    public void onResponse(Response response)
    {
        // isSuccessful is true for status codes 200 through 299.
        if (response.isSuccessful())
        {
            try
            {
                // Reading the bytes consumes the body, so onSuccess must use the byte array rather
                // than response.body().
                byte[] body = response.body().bytes();
                deliverBody(response, body);
            }
            catch (IOException e)
            {
                deliverError(response, e);
            }
        }
        else
        {
            // The response's string form, which includes its status and URL, becomes the error
            // message.
            deliverError(response, new IOException("Unexpected code " + response));
        }
    }

    @Override
    public void onFailure(Request request, IOException e)
    {
        // No response exists on failure, so onError gets null for it; the request stored at
        // construction is passed rather than OkHttp's argument.
        deliverError(null, e);
    }

    private void deliverBody(final Response response, final byte[] body)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onSuccess(response, body);
                }
            });
        }
        else
        {
            onSuccess(response, body);
        }
    }

    private void deliverError(final Response response, final IOException error)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onError(request, response, error);
                }
            });
        }
        else
        {
            onError(request, response, error);
        }
    }
}
