package app.network;

import http.NetworkResponse;
import http.Request;
import http.ResponseHandlers;
import http.ResponseHandlers.ErrorListener;
import http.ResponseHandlers.Listener;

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
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Creates a new request with method 0.
     *
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(String url, Listener listener, ErrorListener
    		errorListener) {
        this(0, url, listener, errorListener);
    }

    @Override
    protected ResponseHandlers parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return ResponseHandlers.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void deliverString(String response) {
        listener.onSuccess(response);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object response) {
		deliverString((String) response);
	}

}
