// Stand-in for the APICloud engine's part in running a module (the host): reads module.json, creates the
// module it names on a UZWebView over the Android application (Robolectric), and runs calls from a file,
// one a line as `method {json params}`, printing every callback and waiting for each call's final one.
package com.uzmap.pkg;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33, manifest = "src/main/AndroidManifest.xml")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EngineHost {
	public static void main(String[] args) {
		// Robolectric boots only through its runner, so the calls file reaches it as a property.
		System.setProperty("engine.calls", args[0]);
		Result result = JUnitCore.runClasses(EngineHost.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The SDK's worker threads are not daemons.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		UZModule module = load(new File("module.json"));
		for (String line : Files.readAllLines(new File(System.getProperty("engine.calls")).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			call(module, space < 0 ? line : line.substring(0, space),
					new JSONObject(space < 0 ? "{}" : line.substring(space + 1)));
		}
	}

	/** Creates the module (the cast keeps the verifier of main from loading Android classes) that module.json registers, as the engine does for a page. */
	public static UZModule load(File moduleJson) throws Exception {
		JSONObject registration = new JSONObject(new String(Files.readAllBytes(moduleJson.toPath()), "UTF-8"));
		return (UZModule) Class.forName(registration.getString("class")).getConstructor(UZWebView.class)
				.newInstance(new UZWebView((Context) (Object) RuntimeEnvironment.getApplication()));
	}

	/** Runs module.method(params) and returns its callbacks as printed: "ret: {...}" or "err: {...}". */
	public static List<String> call(UZModule module, final String method, JSONObject params) throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		UZModuleContext context = new UZModuleContext(params, new UZModuleContext.Callback() {
			@Override
			public void call(JSONObject ret, JSONObject err, boolean delete) {
				String event = err == null ? "ret: " + ret : "err: " + err;
				System.out.println(method + " " + event);
				events.add(event);
				if (delete) {
					done.countDown();
				}
			}
		});
		Object returned = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
		if (returned instanceof ModuleResult) {
			context.success(((ModuleResult) returned).json, true);
		}
		done.await(3, TimeUnit.MINUTES);
		return events;
	}
}
