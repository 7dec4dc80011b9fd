// Stand-in for the APICloud engine's APICloudHttpClient: sends an HttpPost for real over HttpURLConnection;
// a file: URL is read from disk instead.
package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class APICloudHttpClient {
	private static APICloudHttpClient instance;

	public static synchronized void createInstance(Context context) {
		if (instance == null) {
			instance = new APICloudHttpClient();
		}
	}

	public static APICloudHttpClient instance() {
		return instance;
	}

	public HttpResult doRequest(HttpPost post) throws IOException {
		URLConnection connection = new URL(post.url).openConnection();
		connection.setConnectTimeout(post.timeoutSeconds * 1000);
		connection.setReadTimeout(post.timeoutSeconds * 1000);
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(post.params.encoded().getBytes("UTF-8"));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		}
		HttpResult result = new HttpResult();
		result.data = body.toString("UTF-8");
		return result;
	}
}
