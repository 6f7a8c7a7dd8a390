/*
 * Volley request for a zlib-deflated JSON body. parseNetworkResponse inflates the raw bytes,
 * decodes them as UTF-8 and parses a JSONObject. Volley then passes that result to deliverResponse
 * and on to the listener given at construction. Errors go to the error listener through
 * deliverError. Each request uses a 55-second timeout with up to five retries.
 */
package com.dordafen.metro;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CompressedJsonRequest extends Request {
	private static final String contentType = String.format("application/json; charset=%s", "utf-8");
	private final Response.ErrorListener errorListener;
	private final Response.Listener listener;
	private final String body = null;
	private final Map headers = null;

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		return super.parseNetworkError(volleyError);
	}

	public CompressedJsonRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.errorListener = errorListener;
		// 55000 ms timeout, 5 retries and a backoff multiplier of 1.0, so every attempt waits the
		// same 55 seconds.
		setRetryPolicy(new DefaultRetryPolicy(55000,
								5, 1.0F));
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response.data);
			InflaterInputStream inputStream = new InflaterInputStream(bais);
			// Both the output buffer and the read chunk start at 8 KB; the output stream grows as
			// needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);

			byte[] bytes = new byte[8 * 1024];
			int nbytes;
			try {
				while ((nbytes = inputStream.read(bytes)) != -1) {

					baos.write(bytes, 0, nbytes);
				}
			} catch (IOException ioe) {
				System.out.println(ioe);
				ioe.printStackTrace();
				// A body that is not valid deflate data fails here and is delivered as a
				// ParseError.
				return (Response.error(new ParseError(ioe)));
			} finally {
				inputStream.close();
			}

			// Decoded once as a whole, so a character split across two reads stays intact.
			String jsonStr = baos.toString("UTF-8");
			JSONObject jsonObject = null;

			// On a JSONException the stack trace is printed and jsonObject stays null; that null
			// is what Response.success receives.
			try {
				jsonObject = new JSONObject(jsonStr);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The cache entry is built from the response headers, so Volley's cache follows them.
			return (Response.success(
							  jsonObject,
							  HttpHeaderParser.parseCacheHeaders(response)
					));

		} catch (Exception e) {
			return (Response.error(new ParseError(e)));
		}
	}

	protected void deliverJson(JSONObject response) {
		listener.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		errorListener.onErrorResponse(error);
	}

	@Override
	protected void deliverResponse(Object response) {
		// The cast holds because parseNetworkResponse only produces JSONObject results.
		deliverJson((JSONObject) response);
	}

	@Override
	public String getBodyContentType() {
		return contentType;
	}


	@Override
	public Map getHeaders() throws AuthFailureError {
		// headers is a final null, so Volley's default headers are always returned.
		return (headers == null) ? super.getHeaders() : headers;
	}
}
