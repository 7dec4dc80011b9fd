// Stand-in for the Alibaba Cloud OSS service, and for the two endpoints an app's own server offers the module:
// POST /sts hands out STS tokens, POST /sign signs a request. Buckets and objects live in memory; every OSS
// request's V1 signature is checked, in the Authorization header or a presigned URL's query.
package cloud;

import com.alibaba.sdk.android.oss.common.utils.CRC64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OssServer extends Dispatcher {
	/** Query names that are part of the string to sign. */
	private static final List<String> SIGNED = Arrays.asList("acl", "partNumber", "security-token", "uploadId",
			"uploads", "x-oss-process");

	private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private final String accessKeyId;
	private final String accessKeySecret;
	/** Temporary access key id to {secret, security token}, as minted by /sts. */
	private final Map<String, String[]> temporaryKeys = new HashMap<>();
	private final Map<String, String> acls = new HashMap<>();
	private final Map<String, TreeMap<String, StoredObject>> buckets = new HashMap<>();
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
	private String requestId;

	static class StoredObject {
		final byte[] data;
		final String type;
		final String etag;
		final long modified = System.currentTimeMillis();

		StoredObject(byte[] data, String type) throws Exception {
			this.data = data;
			this.type = type;
			this.etag = md5(data);
		}
	}

	public OssServer(String accessKeyId, String accessKeySecret) {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
	public static MockWebServer start(int port, String accessKeyId, String accessKeySecret) throws IOException {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new OssServer(accessKeyId, accessKeySecret));
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	/** Arguments: port accessKeyId:accessKeySecret */
	public static void main(String[] args) throws IOException {
		int colon = args[1].indexOf(':');
		MockWebServer server = start(Integer.parseInt(args[0]), args[1].substring(0, colon), args[1].substring(colon + 1));
		System.out.println("OSS stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
		MockResponse response;
		try {
			response = handle(request);
		} catch (Exception e) {
			response = error(500, "InternalError", String.valueOf(e));
		}
		if ("HEAD".equals(request.getMethod()) && !response.getStatus().startsWith("HTTP/1.1 2")) {
			response.setBody("");
		}
		return response.setHeader("x-oss-request-id", requestId).setHeader("Date",
				format(HTTP_DATE, System.currentTimeMillis()));
	}

	private MockResponse handle(RecordedRequest request) throws Exception {
		String target = request.getPath();
		int mark = target.indexOf('?');
		String path = mark < 0 ? target : target.substring(0, mark);
		Map<String, String> query = new LinkedHashMap<>();
		if (mark >= 0) {
			for (String pair : target.substring(mark + 1).split("&")) {
				int equals = pair.indexOf('=');
				query.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
						equals < 0 ? "" : decode(pair.substring(equals + 1)));
			}
		}
		byte[] body = request.getBody().readByteArray();
		String method = request.getMethod();
		if ("POST".equals(method) && ("/sts".equals(path) || "/sign".equals(path))) {
			return appServer(path, new String(body, "UTF-8"));
		}
		int slash = path.indexOf('/', 1);
		String bucket = decode(slash < 0 ? path.substring(1) : path.substring(1, slash));
		String key = slash < 0 ? "" : decode(path.substring(slash + 1));
		MockResponse denied = authenticate(request, "/" + bucket + "/" + key, query);
		if (denied != null) {
			return denied;
		}
		if (key.isEmpty() && "PUT".equals(method)) {
			String acl = request.getHeader("x-oss-acl");
			acls.put(bucket, acl == null ? "private" : acl);
			if (!buckets.containsKey(bucket)) {
				buckets.put(bucket, new TreeMap<String, StoredObject>());
			}
			return new MockResponse();
		}
		TreeMap<String, StoredObject> objects = buckets.get(bucket);
		if (objects == null) {
			return error(404, "NoSuchBucket", "The specified bucket does not exist.");
		}
		if (key.isEmpty()) {
			return list(bucket, objects, query);
		}
		String type = request.getHeader("Content-Type") == null ? "application/octet-stream"
				: request.getHeader("Content-Type");
		if (query.containsKey("uploads")) {
			String uploadId = UUID.randomUUID().toString().replace("-", "");
			uploads.put(uploadId, new TreeMap<Integer, byte[]>());
			return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
					+ "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
		}
		if (query.containsKey("uploadId")) {
			return multipart(method, bucket, key, query, body, objects, type);
		}
		// Content-MD5 only enters the string to sign in this stub; OSS also compares it with the
		// body and rejects a mismatch.
		if ("PUT".equals(method)) {
			String copySource = request.getHeader("x-oss-copy-source");
			if (copySource == null) {
				StoredObject object = new StoredObject(body, type);
				objects.put(key, object);
				return withCrc(new MockResponse().setHeader("ETag", "\"" + object.etag + "\""), body);
			}
			String source = decode(copySource);
			int split = source.indexOf('/', 1);
			TreeMap<String, StoredObject> from = buckets.get(source.substring(1, split));
			StoredObject original = from == null ? null : from.get(source.substring(split + 1));
			if (original == null) {
				return error(404, "NoSuchKey", "The specified key does not exist.");
			}
			StoredObject copy = new StoredObject(original.data, original.type);
			objects.put(key, copy);
			return xml("<CopyObjectResult><LastModified>" + format(ISO_DATE, copy.modified)
					+ "</LastModified><ETag>\"" + copy.etag + "\"</ETag></CopyObjectResult>");
		}
		if ("DELETE".equals(method)) {
			objects.remove(key);
			return new MockResponse().setResponseCode(204);
		}
		StoredObject object = objects.get(key);
		if (object == null) {
			return error(404, "NoSuchKey", "The specified key does not exist.");
		}
		byte[] data = object.data;
		String process = query.get("x-oss-process");
		// Face detection and image tagging are plain stand-ins: they report the image's format and size and
		// find no faces or tags. Any other process (image or document processing) returns the object unchanged.
		if ("imm/detectface".equals(process) || "imm/tagimage".equals(process)) {
			data = recognize(key, data, "imm/detectface".equals(process) ? "Faces" : "Tags");
			if (data == null) {
				return error(400, "InvalidImage", "The object is not an image that can be read.");
			}
		}
		MockResponse response = new MockResponse()
				.setHeader("Content-Type", data == object.data ? object.type : "application/json")
				.setHeader("ETag", "\"" + object.etag + "\"")
				.setHeader("Last-Modified", format(HTTP_DATE, object.modified));
		if ("HEAD".equals(method)) {
			return response.setBody("").setHeader("Content-Length", data.length);
		}
		// This stub ignores any Range header and always sends the whole object, unlike OSS, which
		// answers a valid range with 206 and just those bytes.
		return withCrc(response.setBody(new Buffer().write(data)), data);
	}

	private MockResponse multipart(String method, String bucket, String key, Map<String, String> query, byte[] body,
			TreeMap<String, StoredObject> objects, String type) throws Exception {
		String uploadId = query.get("uploadId");
		TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
		if (parts == null) {
			return error(404, "NoSuchUpload", "The specified upload does not exist.");
		}
		if ("PUT".equals(method)) {
			parts.put(Integer.valueOf(query.get("partNumber")), body);
			return withCrc(new MockResponse().setHeader("ETag", "\"" + md5(body) + "\""), body);
		}
		if ("GET".equals(method)) {
			StringBuilder list = new StringBuilder("<ListPartsResult><IsTruncated>false</IsTruncated>");
			for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
				list.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>\"")
						.append(md5(part.getValue())).append("\"</ETag><Size>").append(part.getValue().length)
						.append("</Size><LastModified>")
						.append(format(ISO_DATE, System.currentTimeMillis()))
						.append("</LastModified></Part>");
			}
			return xml(list.append("</ListPartsResult>").toString());
		}
		uploads.remove(uploadId);
		if ("DELETE".equals(method)) {
			return new MockResponse().setResponseCode(204);
		}
		// Completion here ignores the request body and joins every stored part in part-number
		// order, whereas OSS builds the object from the part list the request sends and rejects
		// parts it cannot match.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts.values()) {
			data.write(part);
		}
		StoredObject object = new StoredObject(data.toByteArray(), type);
		objects.put(key, object);
		return xml("<CompleteMultipartUploadResult><Location>/" + bucket + "/" + escape(key) + "</Location><Bucket>"
				+ bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>\"" + object.etag
				+ "\"</ETag></CompleteMultipartUploadResult>");
	}

	private MockResponse list(String bucket, TreeMap<String, StoredObject> objects, Map<String, String> query)
			throws Exception {
		String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
		String marker = query.containsKey("marker") ? query.get("marker") : "";
		String delimiter = query.containsKey("delimiter") ? query.get("delimiter") : "";
		int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : 100;
		// Keys past the delimiter roll up into one common prefix, which pages like a key.
		TreeSet<String> entries = new TreeSet<>();
		Set<String> commonPrefixes = new HashSet<>();
		for (String key : objects.keySet()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
			if (cut >= 0) {
				key = key.substring(0, cut + delimiter.length());
				commonPrefixes.add(key);
			}
			entries.add(key);
		}
		StringBuilder contents = new StringBuilder();
		StringBuilder common = new StringBuilder();
		String last = null;
		Iterator<String> page = entries.tailSet(marker, false).iterator();
		for (int count = 0; count < maxKeys && page.hasNext(); count++) {
			last = page.next();
			if (commonPrefixes.contains(last)) {
				common.append("<CommonPrefixes><Prefix>").append(escape(last)).append("</Prefix></CommonPrefixes>");
				continue;
			}
			StoredObject object = objects.get(last);
			contents.append("<Contents><Key>").append(escape(last)).append("</Key><LastModified>")
					.append(format(ISO_DATE, object.modified)).append("</LastModified><ETag>\"")
					.append(object.etag).append("\"</ETag><Type>Normal</Type><Size>").append(object.data.length)
					.append("</Size><StorageClass>Standard</StorageClass><Owner><ID>").append(accessKeyId)
					.append("</ID><DisplayName>").append(accessKeyId).append("</DisplayName></Owner></Contents>");
		}
		boolean truncated = page.hasNext();
		return xml("<ListBucketResult><Name>" + bucket + "</Name><Prefix>" + escape(prefix) + "</Prefix><Marker>"
				+ escape(marker) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys><Delimiter>" + escape(delimiter)
				+ "</Delimiter><IsTruncated>" + truncated + "</IsTruncated>"
				+ (truncated ? "<NextMarker>" + escape(last) + "</NextMarker>" : "") + contents + common
				+ "</ListBucketResult>");
	}

	/** The stand-in's recognition result, or null when ImageIO can't read the object as an image. */
	private static byte[] recognize(String key, byte[] data, String found) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			return null;
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		return new JSONObject().put("Key", key).put("Size", data.length).put("Format", reader.getFormatName())
				.put("Width", reader.getWidth(0)).put("Height", reader.getHeight(0)).put(found, new JSONArray())
				.toString().getBytes("UTF-8");
	}

	/** Checks the V1 signature; returns the error to answer, or null when the request may go on. */
	private MockResponse authenticate(RecordedRequest request, String resource, Map<String, String> query)
			throws Exception {
		String authorization = request.getHeader("Authorization");
		String accessKey;
		String signature;
		String date;
		String token;
		if (authorization != null && authorization.startsWith("OSS ")) {
			int colon = authorization.lastIndexOf(':');
			accessKey = authorization.substring(4, colon);
			signature = authorization.substring(colon + 1);
			date = request.getHeader("Date");
			token = request.getHeader("x-oss-security-token");
		} else {
			accessKey = query.get("OSSAccessKeyId");
			signature = query.get("Signature");
			date = query.get("Expires");
			token = query.get("security-token");
			if (accessKey == null || signature == null || date == null) {
				return error(403, "AccessDenied", "Anonymous access is forbidden for this operation.");
			}
			if (Long.parseLong(date) < System.currentTimeMillis() / 1000) {
				return error(403, "AccessDenied", "Request has expired.");
			}
		}
		String secret = accessKey.equals(accessKeyId) ? accessKeySecret : null;
		String[] temporary = temporaryKeys.get(accessKey);
		if (temporary != null) {
			if (!temporary[1].equals(token)) {
				return error(403, "AccessDenied", "The security token you provided is invalid.");
			}
			secret = temporary[0];
		}
		if (secret == null) {
			return error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
		}
		StringBuilder text = new StringBuilder(request.getMethod()).append('\n');
		for (String header : new String[] { "Content-MD5", "Content-Type" }) {
			String value = request.getHeader(header);
			text.append(value == null ? "" : value).append('\n');
		}
		text.append(date).append('\n');
		TreeMap<String, String> ossHeaders = new TreeMap<>();
		Headers headers = request.getHeaders();
		for (int i = 0; i < headers.size(); i++) {
			String name = headers.name(i).toLowerCase(Locale.US);
			if (name.startsWith("x-oss-")) {
				ossHeaders.put(name, headers.value(i).trim());
			}
		}
		for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
			text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		}
		text.append(resource);
		char separator = '?';
		for (String name : new TreeSet<>(query.keySet())) {
			if (SIGNED.contains(name)) {
				text.append(separator).append(name).append(query.get(name).isEmpty() ? "" : "=" + query.get(name));
				separator = '&';
			}
		}
		if (!sign(secret, text.toString()).equals(signature)) {
			return error(403, "SignatureDoesNotMatch",
					"The request signature we calculated does not match the signature you provided.");
		}
		return null;
	}

	/** The app server's endpoints: /sts mints a temporary key pair and token, /sign signs form field content. */
	private MockResponse appServer(String path, String form) throws Exception {
		if ("/sign".equals(path)) {
			String content = "";
			for (String pair : form.split("&")) {
				if (pair.startsWith("content=")) {
					content = decode(pair.substring(8));
				}
			}
			return new MockResponse().setBody("OSS " + accessKeyId + ":" + sign(accessKeySecret, content));
		}
		String[] temporary = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
		String temporaryKey = "STS." + UUID.randomUUID().toString().replace("-", "");
		temporaryKeys.put(temporaryKey, temporary);
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject()
				.put("AccessKeyId", temporaryKey).put("AccessKeySecret", temporary[0])
				.put("SecurityToken", temporary[1])
				.put("Expiration", format("yyyy-MM-dd'T'HH:mm:ss'Z'", System.currentTimeMillis() + 3600000))
				.toString());
	}

	private MockResponse error(int status, String code, String message) {
		return xml("<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>" + requestId
				+ "</RequestId><HostId>127.0.0.1</HostId></Error>").setResponseCode(status);
	}

	private static MockResponse xml(String body) {
		return new MockResponse().setHeader("Content-Type", "application/xml").setBody(body);
	}

	private static MockResponse withCrc(MockResponse response, byte[] data) {
		CRC64 crc = new CRC64();
		crc.update(data, 0, data.length);
		return response.setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
	}

	private static String sign(String secret, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static String decode(String text) throws Exception {
		return URLDecoder.decode(text, "UTF-8");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
