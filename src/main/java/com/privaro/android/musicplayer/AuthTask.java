/*
 * Sends one form POST or GET per constructor call through a Volley request queue and hands the
 * reply to a TextCallback. All three constructors funnel into send. send first resets the static
 * response and connected fields, so peekResponse and isConnected describe only the most recent
 * request of any kind. The account-login constructor wraps its StateListener in a TextCallback
 * that also fills a MainActivity list before reporting.
 */
package com.privaro.android.musicplayer;

import app.media.StateListener;
import app.media.TextCallback;
import app.network.StringRequest;
import app.network.Volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in request to the product's login server (login, login_admin, login_on, mcmServer and the public-key URL).
 * Wire format: an HTTP POST of form fields (a GET when there are none); a 2xx reply is accepted and its plain-text
 * body is the payload, any other reply is refused and its body is the server's message.
 * Callbacks run on the main thread and keep the callers' meanings:
 * StateListener.onFailed() = accepted, onReady() = refused or no reply;
 * TextCallback.onSuccess(payload) = accepted, onError(status + "\n" + message) = refused or no reply.
 */
public class AuthTask {
	private static final String logTag = "AuthTask";
	/**
	 * Shared by every AuthTask: it is set when a reply arrives and cleared when the next request
	 * starts.
	 */
	private static String response;
	/**
	 * Set true only by an accepted account login; any later send clears it.
	 */
	private static boolean connected;

	/** Account login: on acceptance the reply lists, one a line, the ids (or "all") the account may play. */
	public AuthTask(String url, String account, String password, Context context, final boolean admin, final StateListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("password", password);
		send(url, params, context, new TextCallback() {
			@Override
			public void onError(String message) {
				listener.onReady();
			}

			@Override
			public void onSuccess(String body) {
				// The admin flag decides which MainActivity list the reply replaces.
				List<String> list = admin ? MainActivity.flagAllowDIR : MainActivity.allowedCustomerId;
				// Cleared first so that a login replaces the previous grants; a refused login
				// never reaches this point and leaves the list as it was.
				list.clear();
				// Each line is trimmed, which also drops the \r of CRLF replies, and blank lines
				// are skipped: "a\r\n\nall" gives [a, all].
				for (String line : body.split("\n")) {
					if (!line.trim().equals("")) list.add(line.trim());
				}
				connected = true;
				listener.onFailed();
			}
		});
	}

	/** Customer-web login ("Account" or "Google"): on acceptance the reply is the portal URL. */
	public AuthTask(String url, String language, String deviceUUID, String deviceName, String notifyType, String account,
			String password, byte[] publicKey, String sessionId, Context context, TextCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("language", language);
		params.put("deviceUUID", deviceUUID);
		params.put("deviceName", deviceName);
		params.put("notifyType", notifyType);
		params.put("account", account);
		params.put("password", password);
		// The key bytes are sent as a UTF-8 string. A null key becomes an empty field, so it is
		// kept rather than removed by the null filter below.
		params.put("publicKey", publicKey == null ? "" : new String(publicKey, StandardCharsets.UTF_8));
		params.put("sessionId", sessionId);
		params.values().removeAll(Collections.singleton(null)); // a device without an id sends none
		send(url, params, context, callback);
	}

	/** Plain fetch (the public key and session id: "key;session"). */
	public AuthTask(String url, Context context, TextCallback callback) {
		// A null params map makes send use GET with no form body.
		send(url, null, context, callback);
	}

	/** The last reply's text: the payload, the server's message, or null when no reply came. */
	public static String peekResponse() {
		return response;
	}

	/** True when the last account login was accepted. */
	public static boolean isConnected() {
		return connected;
	}

	private static void send(String url, final Map<String, String> params, Context context, final TextCallback callback) {
		// Reset before queueing, so values left by the previous request are not reported while
		// this one is pending.
		response = null;
		connected = false;
		// POST when there are form fields and GET when params is null; the method is fixed when
		// the request is built.
		StringRequest request = new StringRequest(params == null ? Request.Method.GET : Request.Method.POST, url, new Listener<String>() {
			@Override
			public void onResponse(String body) {
				response = body;
				callback.onSuccess(body);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// status stays 0 and response stays null when no HTTP reply arrived, as on a
				// timeout or with no network. The callback text is the status, a newline, then the
				// body or the error's message. A 401 with body "denied" gives "401\ndenied", and
				// an error with neither reply nor message gives "0\nnull".
				int status = 0;
				if (error.networkResponse != null) {
					status = error.networkResponse.statusCode;
					response = new String(error.networkResponse.data, StandardCharsets.UTF_8);
				}
				Log.e(logTag, "status " + status + ": " + response, error);
				callback.onError(status + "\n" + (response != null ? response : String.valueOf(error.getMessage())));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// Caching is off so that every sign-in reaches the server.
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // one request a tap
		Volley.newRequestQueue(context).add(request);
	}
}
