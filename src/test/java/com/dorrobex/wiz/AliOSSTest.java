package com.dorrobex.wiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.EngineHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Drives the module as the host joins it: module.json, a UZWebView, jsmethod calls with params. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33, manifest = "src/main/AndroidManifest.xml")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AliOSSTest {
	private static final String ENDPOINT = "http://127.0.0.1:9000";
	private UZModule module;

	@Before
	public void setUp() throws Exception {
		module = EngineHost.load(new File("module.json"));
	}

	/** Calls module.method(params) and returns its last callback, which must be of the given kind. */
	private JSONObject call(String method, String params, String kind) throws Exception {
		List<String> events = EngineHost.call(module, method, new JSONObject(params));
		String last = events.get(events.size() - 1);
		assertTrue(method + " " + last, last.startsWith(kind + ": "));
		return new JSONObject(last.substring(kind.length() + 2));
	}

	@Test
	public void initWithPlainKeysSucceeds() throws Exception {
		assertEquals("初始化成功！", call("init", "{endpoint:'" + ENDPOINT
				+ "', accessKeyId:'ak', accessKeySecret:'sk', bucketName:'b1'}", "ret").getString("msg"));
	}

	@Test
	public void initWithoutEndpointBucketOrKeyFails() throws Exception {
		String[] params = { "{accessKeyId:'ak', accessKeySecret:'sk', bucketName:'b1'}",
				"{endpoint:'" + ENDPOINT + "', accessKeyId:'ak', accessKeySecret:'sk'}",
				"{endpoint:'" + ENDPOINT + "', accessKeySecret:'sk', bucketName:'b1'}",
				"{endpoint:'" + ENDPOINT + "', signUrl:'http://127.0.0.1:9000/sign'}" };
		for (String param : params) {
			assertEquals("缺少必要参数！", call("init", param, "err").getString("msg"));
		}
	}

	@Test
	public void initRejectsSignUrlThatIsNotHttp() throws Exception {
		assertEquals("签名URL不合法！", call("init", "{endpoint:'" + ENDPOINT
				+ "', bucketName:'b1', signUrl:'ftp://host/sign'}", "err").getString("msg"));
	}

	@Test
	public void defaultBucketNameWinsOverBucketName() throws Exception {
		call("init", "{endpoint:'" + ENDPOINT + "', accessKeyId:'ak', accessKeySecret:'sk', bucketName:'b1',"
				+ " defaultBucketName:'b2'}", "ret");
		assertTrue(call("url", "{objectKey:'a.txt'}", "ret").getString("url")
				.startsWith(ENDPOINT + "/b2/a.txt?"));
	}
}
