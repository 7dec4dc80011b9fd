// Stand-in for the APICloud engine's UZModuleContext: one JavaScript call's params and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
	/** The JavaScript callback: ret on success, err on error; delete false keeps it for more events. */
	public interface Callback {
		void call(JSONObject ret, JSONObject err, boolean delete);
	}

	private final JSONObject params;
	private final Callback callback;

	public UZModuleContext(JSONObject params, Callback callback) {
		this.params = params;
		this.callback = callback;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public int optInt(String name, int defaultValue) {
		return params.optInt(name, defaultValue);
	}

	public long optLong(String name, long defaultValue) {
		return params.optLong(name, defaultValue);
	}

	public void success(JSONObject ret, boolean delete) {
		callback.call(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.call(ret, err, delete);
	}
}
