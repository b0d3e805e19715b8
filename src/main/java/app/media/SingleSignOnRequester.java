/*
 * Sends a JSON body as a POST to the configured base URL plus a fixed single-sign-on path and
 * reports back through a TextListener. The anonymous request subclass supplies the UTF-8 body and
 * content type. Its parseNetworkResponse hands the raw body to onSuccess when a network response
 * arrives and returns the status code as the parsed result, which the success listener only logs.
 * Network errors and exceptions while building the request go to onError.
 */
package app.media;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyLog;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;
import app.network.StringRequest;
import app.network.Volley;

import com.privaro.android.musicplayer.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SingleSignOnRequester implements Serializable {

	private String logTag = "Test";
	/**
	 * After construction this holds only the target URL; nothing here reads it.
	 */
	private String result = "";
	
	public SingleSignOnRequester(final Context context, final String requestBody, final TextListener textListener) {

		// Each instance builds and starts its own request queue.
		RequestQueue queue = Volley.newRequestQueue(context);
		
		try {

			final String baseUrl = context.getString(R.string.source_url);
			String url = baseUrl + "api/blueray/singleSignOn";
			
			result = url;

			// Используем свой переопределенный Request
			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, url,
					// Listener
					new Listener<String>() { 
						@Override
						public void onResponse(String response) {
							// Receives the status-code string produced by parseNetworkResponse,
							// not the body.
							logResponse(response);
						}
					},
					// Error Listener
					new ErrorListener() {
					    @Override
					    public void onErrorResponse(VolleyError error) {
					    	handleResponse(textListener, error);
					    }
				
					}) 
			// Override necessary methods
			{
				// получить тело запроса
				@Override
				public byte[] getBody() { 
					try {
						// A null body sends no content; otherwise the JSON text is encoded as
						// UTF-8.
						return requestBody == null? null : requestBody.getBytes("utf-8"); 
					} catch (UnsupportedEncodingException uee) {
						VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					    return null;
					}
				}

				// используем тип тела
				@Override
				public String getBodyContentType() {
					return "application/json; charset=utf-8";
				}

				// разбираем код результата
				@Override
				protected Response parseNetworkResponse(NetworkResponse response) {
					String response_code = "";
					if (response != null) {
						response_code = String.valueOf(response.statusCode);
						// тело ответа читается независимо от кода
						String answer = new String(response.data);

						Log.d(logTag, "Test response(" + answer + ")");
						
						// onSuccess is called from response parsing, before the success listener
						// runs, for every response Volley passes to parsing.
						textListener.onSuccess(answer);
					}
					
					// The status code string becomes the result delivered to onResponse.
					return Response.success(response_code, HttpHeaderParser.parseCacheHeaders(response));
					
				}
			};
		
			queue.add(stringRequest);

		} catch (Exception e) {
			e.printStackTrace();
			// Failures before queuing, such as a missing string resource, reach onError with the
			// exception message.
			textListener.onError(e.getMessage());
		}

	}

	/**
	 * Forwards error.toString(), which includes the error class name, so the listener gets more
	 * than the bare message.
	 */
	private void handleResponse(TextListener textListener, VolleyError error) {
			
		// логгируем в консоль
        Log.d(logTag, error.toString());
        
        // и передаем текст ошибки
		textListener.onError(error.toString());
		
	}

	private void logResponse(String response) {
		Log.d(logTag, "Test response(" + response + ")");
	}

}
