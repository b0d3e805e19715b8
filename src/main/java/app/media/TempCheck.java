/*
 * Sends a GET to the base URL plus "tempCheck.php" as soon as it is constructed and reports the
 * outcome to a StateListener. Before sending it clears MainActivity.flagAllowDIR. A response
 * ending in "OK!" adds "all" and calls onFailed; any other response, or a network error, calls
 * onReady. The latest response or error message is kept in a static field shared by all instances.
 */
package app.media;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import android.content.Context;
import android.util.Log;

import app.network.StringRequest;
import app.network.Volley;

import com.privaro.android.musicplayer.MainActivity;

import java.io.Serializable;

public class TempCheck implements Serializable {

	private Context context;
	/**
	 * Static, so checks running at the same time overwrite each other's value.
	 */
	private static String result;
	private String baseUrl;
	private StateListener callback;
	
	public TempCheck(final String baseUrl, final Context context, final StateListener callback) {
		
		this.baseUrl = baseUrl;
		this.context = context;
		this.callback = callback;

		check();

	}
	
	static StateListener getCallback(TempCheck cls) {
		return cls.callback;
	}

	static String getResult() {
		return result;
	}

	static void setResult(String result) {
		TempCheck.result = result;
	}

	private void check() {

		RequestQueue queue = Volley.newRequestQueue(context);
		String url = baseUrl + "tempCheck.php";

		// Cleared before the request is queued, so flagAllowDIR stays empty until an "OK!"
		// response arrives.
		MainActivity.flagAllowDIR.clear();
		
		StringRequest request = new StringRequest(url,
				// Listener
				new Listener<String>() {
					
			@Override
			public void onResponse(String response) {
				
				handleResult(response);

			}

			public void handleResult(String response) {
				
				setResult(response);
				
				if (getResult().endsWith("OK!")) {
					MainActivity.flagAllowDIR.add("all");
					getCallback(TempCheck.this).onFailed();
				} else {
					getCallback(TempCheck.this).onReady();
				}

			}

		},
		// ErrorListener
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setResult(error.getMessage());
						Log.e("IOException", getResult(), error);
						// A failed request reaches the same callback as an answer without "OK!".
						getCallback(TempCheck.this).onReady();
					}
				});
		
		queue.add(request);

	}

}
