/*
 * Volley request that turns the response body into a String and hands it to the listener given at
 * construction. Because the raw Request type is used, delivery receives an Object, which
 * deliverResponse casts to String. A subclass that overrides parseNetworkResponse must still
 * return a String result, or that cast fails.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends Request {
    private final Listener listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method request method
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(int method, String url, Listener listener, ErrorListener
    		errorListener) {
        // errorListener goes to the Request superclass, which reports failures to it; listener is
        // kept here for successful results only.
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Creates a new GET request.
     *
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(String url, Listener listener, ErrorListener
    		errorListener) {
        // This overload always uses GET.
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header, or Volley's default when the header
            // names none. An unsupported charset falls back to the platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // Builds a cache entry from the response headers so the queue's disk cache can serve
        // repeats.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void deliverString(String response) {
        listener.onResponse(response);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object response) {
		// Unchecked cast of the parsed result.
		deliverString((String) response);
	}

}
