/*
 * Extends Volley's JSON request so every request carries the stored session cookie and every
 * answer may replace it. The two static helpers are shared with the multipart request.
 */
package com.galmefen.freespot.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.galmefen.freespot.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request (GET without a body, POST with one) that keeps the server's session: the cookie
 * an answer sets is stored, and sent back with every request.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

	public JsonObjectRequest(String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Replaces Volley's default headers entirely, so the Cookie header is the only one added
		// here.
		return sessionHeaders();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// The cookie is stored before parsing, so it is kept even when the body fails to parse.
		keepSession(response);
		return super.parseNetworkResponse(response);
	}

	/**
	 * The stored session cookie as a Cookie header; no header before a login.
	 */
	static Map<String, String> sessionHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		String cookie = Util.getString(Util.SHARED_PREFS_SESSION_COOKIE, "");
		if (!cookie.isEmpty()) {
			headers.put("Cookie", cookie);
		}
		return headers;
	}

	/**
	 * Stores the name=value part of a Set-Cookie header, when the answer has one.
	 */
	static void keepSession(NetworkResponse response) {
		if (response.headers == null) {
			return;
		}
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				// Keeps only the text before the first ';' and drops the attributes; for example,
				// "sid=abc; Path=/; HttpOnly" stores "sid=abc". When several entries match, the
				// last one iterated wins.
				Util.saveString(Util.SHARED_PREFS_SESSION_COOKIE, header.getValue().split(";")[0].trim());
			}
		}
	}
}
