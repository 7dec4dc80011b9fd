// Stand-in for the APICloud engine's HttpPost: a form POST of HttpParams to a URL.
package com.uzmap.pkg.uzkit.request;

public class HttpPost {
	final String url;
	final HttpParams params;
	int timeoutSeconds;

	public HttpPost(String url, HttpParams params) {
		this.url = url;
		this.params = params;
	}

	public void setTimeout(int seconds) {
		timeoutSeconds = seconds;
	}
}
