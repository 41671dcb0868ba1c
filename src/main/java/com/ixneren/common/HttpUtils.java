package com.ixneren.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

	/**
	 * GETs url with the given request headers (null for none) and returns the body as UTF-8 text.
	 * An error status throws an IOException.
	 */
	public static String downloadAsString(String url, Map<String, String> headers, int connectTimeoutMs,
			int readTimeoutMs, byte[] buf) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			InputStream in = connection.getInputStream();
			try {
				return Files.readAsString(in, buf);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
