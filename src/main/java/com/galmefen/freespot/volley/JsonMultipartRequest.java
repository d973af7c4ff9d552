/*
 * Builds a multipart form request for Volley. Callers add files and text parts before queueing,
 * and the parts become one entity on the first call that needs the body or its content type. The
 * answer's bytes are decoded into a String and handed to the listener as T. Session cookies are
 * sent and stored through JsonObjectRequest's helpers, so uploads share the session of the JSON
 * requests.
 */
package com.galmefen.freespot.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A multipart/form-data request of files and text parts; the answer is handed on as text. Keeps
 * the session like JsonObjectRequest.
 */
public class JsonMultipartRequest<T> extends Request<T> {

	private final Response.Listener<T> listener;
	private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	/**
	 * Built once and then cached, so the boundary named in the content type matches the one
	 * written in the body. Parts added after the first getBody or getBodyContentType call are left
	 * out.
	 */
	private HttpEntity entity;

	public JsonMultipartRequest(int method, String url, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	/**
	 * A path that names no file adds nothing.
	 */
	public void addFile(String name, String path) {
		File file = new File(path);
		if (file.isFile()) {
			builder.addPart(name, new FileBody(file));
		}
	}

	public void addMultipartParam(String name, String contentType, String value) {
		// A null value is sent as an empty part rather than left out, and every text part is
		// declared as UTF-8.
		builder.addTextBody(name, value == null ? "" : value, ContentType.create(contentType, "UTF-8"));
	}

	private HttpEntity getEntity() {
		if (entity == null) {
			entity = builder.build();
		}
		return entity;
	}

	@Override
	public String getBodyContentType() {
		return getEntity().getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			getEntity().writeTo(out);
		} catch (IOException e) {
			// A write failure is reported as AuthFailureError because that is the only checked
			// exception getBody may throw.
			throw new AuthFailureError(e.getMessage());
		}
		return out.toByteArray();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return JsonObjectRequest.sessionHeaders();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		JsonObjectRequest.keepSession(response);
		try {
			// The charset comes from the Content-Type header, and UTF-8 is used when the header
			// names none.
			String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// Unchecked cast: the value is always a String, so T must be String or a supertype of
			// it, or the listener's own cast fails.
			return Response.success((T) text, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new com.android.volley.ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
