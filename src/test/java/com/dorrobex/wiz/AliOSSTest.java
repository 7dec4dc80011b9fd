package com.dorrobex.wiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.OssServer;

import com.uzmap.pkg.EngineHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;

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
	/**
	 * Static, so one server and its in-memory buckets serve every test in the class; objects from
	 * earlier tests stay, which is why each test uses its own keys.
	 */
	private static MockWebServer server;
	private static String endpoint;
	/**
	 * These credentials match the pair given to OssServer.start, so requests signed with them pass
	 * the server's signature check.
	 */
	private static final String KEYS = "accessKeyId:'ak', accessKeySecret:'sk', bucketName:'bk1'";
	private UZModule module;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			// Port 0 lets the server pick a free port, and endpoint records the port it picked.
			server = OssServer.start(0, "ak", "sk");
			endpoint = "http://127.0.0.1:" + server.getPort();
		}
		module = EngineHost.load(new File("module.json"));
		// Re-running init before each test resets the module to the plain keys, after tests that
		// re-init it with a bad secret, STS or a sign URL.
		call("init", "{endpoint:'" + endpoint + "', " + KEYS + "}", "ret");
		call("createBucket", "{bucketName:'bk1'}", "ret");
	}

	private List<String> events(String method, String params) throws Exception {
		// Gives every callback the host recorded for one call, in order, each as a string "kind:
		// json".
		return EngineHost.call(module, method, new JSONObject(params));
	}

	/** Calls module.method(params) and returns its last callback, which must be of the given kind. */
	private JSONObject call(String method, String params, String kind) throws Exception {
		List<String> events = events(method, params);
		// Only the last callback counts; for upload, earlier ones are progress reports.
		String last = events.get(events.size() - 1);
		assertTrue(method + " " + last, last.startsWith(kind + ": "));
		// Strips "kind: ", e.g. "ret: {\"code\":true}" with kind "ret" becomes "{\"code\":true}";
		// the assertion message above names the method and the whole callback.
		return new JSONObject(last.substring(kind.length() + 2));
	}

	private static File file(byte[] content) throws Exception {
		// The File's toString is its path, which callers splice into the params as file or saveAs.
		File file = File.createTempFile("oss", ".bin");
		Files.write(file.toPath(), content);
		return file;
	}

	/** Uploads content under name into bk1. */
	private void put(String name, byte[] content) throws Exception {
		// uploadSync reports even a failure through ret, so success is read from its boolean code
		// (see wrongSecretGivesServerErrorCode).
		assertTrue(call("uploadSync", "{file:'" + file(content) + "', name:'" + name + "'}", "ret").getBoolean("code"));
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			return out.toByteArray();
		}
	}

	private boolean exists(String params) throws Exception {
		// exist answers through ret in both cases, with a boolean exist.
		return call("exist", params, "ret").getBoolean("exist");
	}

	@Test
	public void initWithPlainKeysSucceeds() throws Exception {
		assertEquals("初始化成功！", call("init", "{endpoint:'" + endpoint
				+ "', " + KEYS + "}", "ret").getString("msg"));
	}

	@Test
	public void initWithoutEndpointBucketOrKeyFails() throws Exception {
		// In order these lack the endpoint, the bucketName, the accessKeyId, and (with only a
		// signUrl) the bucketName; each must fail.
		String[] params = { "{accessKeyId:'ak', accessKeySecret:'sk', bucketName:'bk1'}",
				"{endpoint:'" + endpoint + "', accessKeyId:'ak', accessKeySecret:'sk'}",
				"{endpoint:'" + endpoint + "', accessKeySecret:'sk', bucketName:'bk1'}",
				"{endpoint:'" + endpoint + "', signUrl:'http://127.0.0.1:9000/sign'}" };
		for (String param : params) {
			assertEquals("缺少必要参数！", call("init", param, "err").getString("msg"));
		}
	}

	@Test
	public void uploadSyncReturnsETag() throws Exception {
		File file = file("hello".getBytes("UTF-8"));
		JSONObject ret = call("uploadSync", "{file:'" + file + "', name:'sync.txt'}", "ret");
		assertEquals("5D41402ABC4B2A76B9719D911017C592", ret.getString("ETag"));
		assertTrue(ret.getString("requestId").length() > 0);
	}

	@Test
	public void uploadReportsProgressThenComplete() throws Exception {
		File file = file(new byte[10000]);
		List<String> events = events("upload", "{file:'" + file + "', name:'up.bin', verify:'crc'}");
		assertTrue(events.get(0), events.get(0).startsWith("ret: {\"oper\":\"progress\""));
		// substring(5) drops the "ret: " prefix that call() would otherwise strip.
		JSONObject complete = new JSONObject(events.get(events.size() - 1).substring(5));
		assertEquals("complete", complete.getString("oper"));
		assertEquals(32, complete.getString("ETag").length());
	}

	@Test
	public void resumableUploadOfManyPartsWithCrc() throws Exception {
		// 600 * 1024 = 614400 bytes from a seeded Random, so the content is the same on every run.
		byte[] content = new byte[600 * 1024];
		new Random(1).nextBytes(content);
		File file = file(content);
		// Upper-case CRC here, lower-case elsewhere; both must reach complete.
		assertEquals("complete", call("resumableUpload", "{file:'" + file + "', name:'big.bin', verify:'CRC'}", "ret")
				.getString("oper"));
		// The stored length must equal all 614400 bytes, so the upload kept every piece it sent.
		assertEquals(content.length, call("getHead", "{objectKey:'big.bin'}", "ret").getLong("contentLength"));
	}

	@Test
	public void getObjectWithCrcSavesTheSameBytes() throws Exception {
		byte[] content = new byte[5000];
		new Random(2).nextBytes(content);
		put("get.bin", content);
		// A path next to a fresh temp file that does not exist yet; getObject must create it.
		File saved = new File(file(new byte[0]) + ".out");
		JSONObject ret = call("getObject", "{objectKey:'get.bin', saveAs:'" + saved + "', verify:'crc'}", "ret");
		assertEquals(5000, ret.getLong("contentLength"));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void getHeadGivesMetadata() throws Exception {
		put("head.txt", "hello".getBytes("UTF-8"));
		JSONObject ret = call("getHead", "{objectKey:'head.txt'}", "ret");
		assertEquals(5, ret.getLong("contentLength"));
		assertEquals("5D41402ABC4B2A76B9719D911017C592", ret.getString("ETag"));
		// lastModified is expected as yyyy/MM/dd HH:mm:ss.
		assertTrue(ret.getString("lastModified").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void existAndDelete() throws Exception {
		put("gone.txt", new byte[1]);
		assertTrue(exists("{objectKey:'gone.txt'}"));
		assertEquals(true, call("delete", "{objectKey:'gone.txt'}", "ret").getBoolean("deleted"));
		assertFalse(exists("{objectKey:'gone.txt'}"));
	}

	@Test
	public void listObjectsByPrefixDelimiterAndPages() throws Exception {
		for (String name : new String[] { "l/a", "l/b", "l/c", "l/d/e" }) {
			put(name, new byte[1]);
		}
		// With delimiter "/", "l/d/e" rolls up into the common prefix "l/d/", so length 3 counts
		// only l/a, l/b and l/c.
		JSONObject ret = call("listObjects", "{prefix:'l/', delimiter:'/'}", "ret");
		assertEquals(3, ret.getInt("length"));
		assertEquals("l/a", ret.getJSONArray("objects").getJSONObject(0).getString("key"));
		// Without a delimiter, three keys fill the first page (l/a, l/b, l/c); more remain, so the
		// module passes the last key on as marker.
		JSONObject first = call("listObjects", "{prefix:'l/', maxKeys:3}", "ret");
		assertEquals("l/c", first.getString("marker"));
		// Starting after l/c leaves only l/d/e, and with nothing further the result has no marker.
		JSONObject next = call("listObjects", "{prefix:'l/', maxKeys:3, marker:'l/c'}", "ret");
		assertEquals("l/d/e", next.getJSONArray("objects").getJSONObject(0).getString("key"));
		assertFalse(next.has("marker"));
	}

	/** Two groups a second apart, listed at once: each listing must show the dates it shows alone. */
	@Test
	public void concurrentListingsKeepTheirOwnDates() throws Exception {
		for (int group = 1; group <= 2; group++) {
			// Group 2 is written at least a second after group 1, so the two listings' dates
			// differ.
			Thread.sleep(1000 * (group - 1));
			for (int i = 0; i < 60; i++) {
				put("c" + group + "/" + i, new byte[1]);
			}
		}
		String[] alone = { call("listObjects", "{prefix:'c1/'}", "ret").toString(),
				call("listObjects", "{prefix:'c2/'}", "ret").toString() };
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> listings = new ArrayList<>();
		// i % 2 + 1 alternates c1 and c2, matching alone[i % 2]; eight threads run the listings at
		// once, so a result carrying dates or keys from the other group would not match.
		for (int i = 0; i < 300; i++) {
			final String params = "{prefix:'c" + (i % 2 + 1) + "/'}";
			listings.add(pool.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					// The outer class is named because, inside the Callable, a bare call() would
					// mean Callable.call.
					return AliOSSTest.this.call("listObjects", params, "ret").toString();
				}
			}));
		}
		for (int i = 0; i < listings.size(); i++) {
			// get() waits for each listing and rethrows its failure.
			assertEquals(alone[i % 2], listings.get(i).get());
		}
		pool.shutdown();
	}

	@Test
	public void copyToAnotherBucketAndKey() throws Exception {
		put("src.txt", new byte[3]);
		assertEquals("success", call("createBucket", "{bucketName:'bk3', acl:'PUBLIC-READ'}", "ret").getString("oper"));
		// The first copy keeps the key and changes the bucket to bk3; the next one keeps bk1 and
		// writes dst.txt.
		call("copy", "{objectKey:'src.txt', toBucketName:'bk3'}", "ret");
		call("copy", "{objectKey:'src.txt', toObjectKey:'dst.txt'}", "ret");
		assertTrue(exists("{objectKey:'src.txt', bucketName:'bk3'}"));
		assertTrue(exists("{objectKey:'dst.txt'}"));
	}

	@Test
	public void urlAndPreviewDocAreSignedForTheObject() throws Exception {
		byte[] content = "doc".getBytes("UTF-8");
		put("doc.txt", content);
		assertArrayEquals(content, fetch(call("url", "{objectKey:'doc.txt'}", "ret").getString("url")));
		JSONObject preview = call("previewDoc", "{objectKey:'doc.txt', copy:1}", "ret");
		assertEquals("imm/previewdoc,copy_1", preview.getString("process"));
		assertArrayEquals(content, fetch(preview.getString("url")));
	}

	@Test
	public void missingFileIs404() throws Exception {
		for (String method : new String[] { "upload", "resumableUpload" }) {
			// upload and resumableUpload report a missing file through err with code 404.
			JSONObject err = call(method, "{file:'/no/such/file', name:'x'}", "err");
			assertEquals(404, err.getInt("code"));
			assertEquals("文件不存在！", err.getString("msg"));
		}
		// uploadSync reports the same case through ret, with only the message checked.
		assertEquals("文件不存在！", call("uploadSync", "{file:'/no/such/file', name:'x'}", "ret").getString("msg"));
	}

	@Test
	public void emptyNameOrKeyIs412() throws Exception {
		// Each call lacks its name, objectKey or bucketName (getObject has saveAs but no key);
		// every one must fail with 412.
		String[][] calls = { { "upload", "{file:'/tmp'}" }, { "resumableUpload", "{file:'/tmp'}" },
				{ "getObject", "{saveAs:'/tmp/x'}" }, { "getHead", "{}" }, { "exist", "{}" }, { "delete", "{}" },
				{ "copy", "{}" }, { "createBucket", "{}" } };
		for (String[] call : calls) {
			JSONObject err = call(call[0], call[1], "err");
			assertEquals(call[0], 412, err.getInt("code"));
			assertEquals("参数设置不正确！", err.getString("msg"));
		}
	}

	@Test
	public void wrongSecretGivesServerErrorCode() throws Exception {
		call("init", "{endpoint:'" + endpoint + "', accessKeyId:'ak', accessKeySecret:'bad', bucketName:'bk1'}", "ret");
		JSONObject ret = call("uploadSync", "{file:'" + file(new byte[1]) + "', name:'x'}", "ret");
		assertFalse(ret.getBoolean("code"));
		assertEquals("SignatureDoesNotMatch", ret.getString("serverErrorCode"));
		assertTrue(ret.getString("requestId").length() > 0);
	}

	@Test
	public void getObjectOfMissingKeyIs500() throws Exception {
		JSONObject err = call("getObject", "{objectKey:'missing', saveAs:'/tmp/missing'}", "err");
		assertEquals(500, err.getInt("code"));
		assertTrue(err.getString("msg"), err.getString("msg").contains("The specified key does not exist."));
	}

	@Test
	public void initRejectsSignUrlThatIsNotHttp() throws Exception {
		assertEquals("签名URL不合法！", call("init", "{endpoint:'" + endpoint
				+ "', bucketName:'bk1', signUrl:'ftp://host/sign'}", "err").getString("msg"));
	}

	@Test
	public void defaultBucketNameWinsOverBucketName() throws Exception {
		// a.txt was never uploaded and bk2 never created, so only the form of the path-style URL
		// is checked.
		call("init", "{endpoint:'" + endpoint + "', " + KEYS + ", defaultBucketName:'bk2'}", "ret");
		assertTrue(call("url", "{objectKey:'a.txt'}", "ret").getString("url")
				.startsWith(endpoint + "/bk2/a.txt?"));
	}

	@Test
	public void initWithStsUrlThenUploadAndGet() throws Exception {
		call("init", "{endpoint:'" + endpoint + "', bucketName:'bk1', stsUrl:'" + endpoint + "/sts', params:{u:1}}", "ret");
		File file = file("sts".getBytes("UTF-8"));
		call("upload", "{file:'" + file + "', name:'sts.txt'}", "ret");
		call("getObject", "{objectKey:'sts.txt', saveAs:'" + file + ".out'}", "ret");
		assertEquals("sts", new String(Files.readAllBytes(new File(file + ".out").toPath()), "UTF-8"));
	}

	@Test
	public void initWithStsTokenFile() throws Exception {
		// The client needs createInstance before instance() is used.
		APICloudHttpClient.createInstance(null);
		String token = APICloudHttpClient.instance().doRequest(new HttpPost(endpoint + "/sts", new HttpParams())).data;
		File tokenFile = file(token.getBytes("UTF-8"));
		// Here stsUrl names a local file holding the token JSON that /sts just returned.
		call("init", "{endpoint:'" + endpoint + "', bucketName:'bk1', stsUrl:'" + tokenFile + "'}", "ret");
		assertTrue(call("uploadSync", "{file:'" + tokenFile + "', name:'token.json'}", "ret").getBoolean("code"));
		JSONObject partial = new JSONObject(token);
		partial.remove("SecurityToken");
		call("init", "{endpoint:'" + endpoint + "', bucketName:'bk1', stsUrl:'" + file(partial.toString().getBytes("UTF-8"))
				+ "'}", "ret");
		assertEquals(500, call("upload", "{file:'" + tokenFile + "', name:'token.json'}", "err").getInt("code"));
	}

	@Test
	public void initWithSignUrlThenUploadAndUrl() throws Exception {
		call("init", "{endpoint:'" + endpoint + "', bucketName:'bk1', signUrl:'" + endpoint + "/sign'}", "ret");
		call("upload", "{file:'" + file("signed".getBytes("UTF-8")) + "', name:'signed.txt'}", "ret");
		assertEquals("signed", new String(fetch(call("url", "{objectKey:'signed.txt'}", "ret").getString("url")), "UTF-8"));
	}

	@Test
	public void detectFaceAndTagImageReadTheImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		put("face.png", png.toByteArray());
		for (String method : new String[] { "detectFace", "tagImage" }) {
			JSONObject ret = call(method, "{objectKey:'face.png'}", "ret");
			assertEquals("complete", ret.getString("oper"));
			assertEquals(7, ret.getJSONObject("result").getInt("Width"));
			assertEquals(5, ret.getJSONObject("result").getInt("Height"));
		}
		put("face.txt", "text".getBytes("UTF-8"));
		assertEquals(500, call("detectFace", "{objectKey:'face.txt'}", "err").getInt("code"));
	}
}
