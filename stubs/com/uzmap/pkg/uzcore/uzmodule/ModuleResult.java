// Stand-in for the APICloud engine's ModuleResult: what a synchronous module method returns to JavaScript.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
	public final JSONObject json;

	public ModuleResult(JSONObject json) {
		this.json = json;
	}
}
