/*
 * Builds a form body from the Parmas, posts it with fixed length and timeouts, and reads the whole
 * reply as UTF-8; every failure ends as null and the connection is disconnected on every path.
 */
package com.elritia.fm.net;

import com.elritia.fm.entity.Parmas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the API. Uses HttpURLConnection, so the system's proxy settings reach it.
 */
public class HttpCon {

	static final String TAG = "HttpCon";

	/** Connect and read timeout, in milliseconds. */
	static final int TIMEOUT = 15000;

	/**
	 * Posts params as a UTF-8 form to url and returns the reply body, or null when the request
	 * fails or the reply status is not 200.
	 */
	public String getHttpPostReponse(String url, Parmas... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (Parmas p : params) {
					// Null entries and null keys are skipped and a null value is sent empty:
					// ("key","a b") and ("v",null) give key=a+b&v=.
					if (p == null || p.getKey() == null) {
						continue;
					}
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				}
			}
			byte[] body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so it is sent with a fixed Content-Length
			// instead of being buffered or chunked.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// The body of any status but 200 is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The bytes are collected first and decoded once, so a multi-byte character split
			// across reads stays whole.
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			// a malformed url
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
