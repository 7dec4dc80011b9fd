// Stand-in for the APICloud engine's HttpParams: the form fields of a request, in the order added.
package com.uzmap.pkg.uzkit.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpParams {
	private final StringBuilder form = new StringBuilder();

	public void addValue(String name, String value) throws UnsupportedEncodingException {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	String encoded() {
		return form.toString();
	}
}
