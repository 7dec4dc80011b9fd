// Stand-in for the APICloud engine's HttpResult: the response body of a request.
package com.uzmap.pkg.uzkit.request;

public class HttpResult {
	public String data;
}
