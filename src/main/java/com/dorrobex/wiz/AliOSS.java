/*
 * Wraps Alibaba Cloud OSS object storage for the app's script layer. Each jsmethod_ reads its
 * options from the module context, builds an SDK request, and reports back through success or
 * error on that same context. jsmethod_init must run first: it picks one of three credential
 * schemes (an STS token URL, a remote signing URL, or a plain key pair) and stores the OSS client
 * and the default bucket name that the later calls read. Most calls are asynchronous. They stream
 * progress with success(..., false) and end with a final success or error sent with the close flag
 * set to true.
 */
package com.dorrobex.wiz;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.CannedAccessControlList;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.CreateBucketRequest;
import com.alibaba.sdk.android.oss.model.CreateBucketResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every operation needs the oss client built by jsmethod_init. Before init, or after an init that
 * returned early on its first call, oss is null. Results use a numeric code field: 412 for missing
 * parameters, 404 for a missing local file, and 500 for SDK or IO failures. uploadSync is the
 * exception and returns a boolean code.
 */
public class AliOSS extends UZModule {
	/**
	 * Formatter for lastModified values in getObject, getHead and listObjects, one per thread:
	 * those callbacks run on the SDK's worker threads and SimpleDateFormat is not thread-safe.
	 */
	ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
	};
	private String endpoint;
	private String accessKeyId;
	private String accessKeySecret;
	private String bucketName;
	private String signUrl;
	private String stsUrlString;
	/**
	 * Set only at the end of a successful init, after a credential provider exists. An init that
	 * fails validation leaves the previous client in place.
	 */
	private OSS oss;
	/**
	 * Optional extra form fields. Every STS or signing POST sends them before its own fields.
	 */
	private JSONObject customParams;

	public AliOSS(UZWebView webView) {
		super(webView);
	}

	/*
	 * 初始化
	 * 
	 */
	public void jsmethod_init(final UZModuleContext moduleContext) {
		// The checks below treat an empty string as "not given". A missing option and an empty
		// option therefore take the same path.
		this.endpoint = moduleContext.optString("endpoint");
		this.accessKeyId = moduleContext.optString("accessKeyId");
		this.accessKeySecret = moduleContext.optString("accessKeySecret");
		this.bucketName = moduleContext.optString("bucketName");
		this.signUrl = moduleContext.optString("signUrl");
		this.stsUrlString = moduleContext.optString("stsUrl");
		this.customParams = moduleContext.optJSONObject("params");
		// A non-empty defaultBucketName wins over bucketName when both are supplied. The result
		// becomes the fallback bucket for the later calls that accept an optional bucketName.
		if (!"".equals(moduleContext.optString("defaultBucketName"))) {
			this.bucketName = moduleContext.optString("defaultBucketName");
		}
		// The credential mode is chosen by precedence. A non-empty stsUrl is used first, then
		// signUrl, and otherwise the plain access key id and secret.
		OSSCredentialProvider credentialProvider = null;
		JSONObject err = new JSONObject();
		if (!"".equals(this.stsUrlString)) {
			if (!this.stsUrlString.toUpperCase().startsWith("HTTP://")
					&& !this.stsUrlString.toUpperCase()
							.startsWith("HTTPS://")) {
				this.stsUrlString = "file:///"
						+ this.makeRealPath(this.stsUrlString);
			}
			// The SDK calls getFederationToken when it needs temporary credentials. Each call
			// posts customParams to stsUrlString with a 15 timeout and builds the token from the
			// response. Any failure, such as a network error or a missing field, is printed and
			// null is returned.
			credentialProvider = new OSSFederationCredentialProvider() {
				@Override
				public OSSFederationToken getFederationToken() {
					try {
						// The shared HTTP client is created with the module context before
						// instance() is used. The call sits inside the provider so it also covers
						// later, repeated token fetches.
						APICloudHttpClient.createInstance(mContext);
						HttpParams params = new HttpParams();
						if (customParams != null && customParams.length() > 0) {
							Iterator<String> sIterator = customParams.keys();
							while (sIterator.hasNext()) {
								String key = sIterator.next();
								// getString turns every custom parameter into text. A nested
								// object or number is sent as its string form.
								String value = customParams.getString(key);
								params.addValue(key, value);
							}
						}
						HttpPost post = new HttpPost(stsUrlString, params);
						post.setTimeout(15);
						HttpResult result = APICloudHttpClient.instance().doRequest(post);
						// The response body must be a JSON object with AccessKeyId,
						// AccessKeySecret, SecurityToken and Expiration. getString throws
						// JSONException for any absent key, which lands in the catch below.
						JSONObject json = new JSONObject(result.data);
						String ak = json.getString("AccessKeyId");
						String sk = json.getString("AccessKeySecret");
						String token = json.getString("SecurityToken");
						String expiration = json.getString("Expiration");
						return new OSSFederationToken(ak, sk, token, expiration);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		} else if (!"".equals(this.signUrl)) {
			// Unlike the STS URL, a signing URL without an http or https prefix is rejected
			// outright. There is no local-file fallback here.
			if (!this.signUrl.toUpperCase().startsWith("HTTP://")
					&& !this.signUrl.toUpperCase().startsWith("HTTPS://")) {
				try {
					err.put("msg", "签名URL不合法！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			// Signing mode needs endpoint and bucket but no key pair, because the remote server
			// produces the signatures.
			if ("".equals(this.endpoint) || "".equals(this.bucketName)) {
				try {
					err.put("msg", "缺少必要参数！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			// The SDK passes the string-to-sign to signContent. It is posted as the "content"
			// field after the custom parameters, and the raw response body is returned unchanged
			// as the signature. On any exception the method prints it and returns null.
			credentialProvider = new OSSCustomSignerCredentialProvider() {
				@Override
				public String signContent(String content) {
					try {
						APICloudHttpClient.createInstance(mContext);
						HttpParams params = new HttpParams();
						if (customParams != null && customParams.length() > 0) {
							Iterator<String> sIterator = customParams.keys();
							while (sIterator.hasNext()) {
								String key = sIterator.next();
								String value = customParams.getString(key);
								params.addValue(key, value);
							}
						}
						params.addValue("content", content);
						HttpPost post = new HttpPost(signUrl, params);
						post.setTimeout(15);
						HttpResult result = APICloudHttpClient.instance().doRequest(post);
						return result.data;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		} else {
			// Plain key-pair mode requires all four values. Any empty one ends init with the
			// missing-parameter error and no client is built.
			if ("".equals(this.endpoint) || "".equals(this.bucketName)
					|| "".equals(this.accessKeyId)
					|| "".equals(this.accessKeySecret)) {
				try {
					err.put("msg", "缺少必要参数！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			credentialProvider = new OSSPlainTextAKSKCredentialProvider(
					this.accessKeyId, this.accessKeySecret);
		}
		// Only reached after one of the three branches produced a provider. Every validation
		// failure above has already returned.
		this.oss = new OSSClient(mContext, this.endpoint, credentialProvider);
		JSONObject ret = new JSONObject();
		try {
			ret.put("msg", "初始化成功！");
			// The success message is sent with the close flag set, so init reports exactly once.
			// It does this only after the client is assigned.
			moduleContext.success(ret, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 断点续传
	 * 
	 */
	public void jsmethod_resumableUpload(final UZModuleContext moduleContext) {
		// The SDK keeps upload progress records in this directory. A later resumableUpload of the
		// same file and key can continue from them instead of starting over. The directory is
		// created on demand so the request has somewhere to write.
		String recordDirectory = this.makeRealPath("fs://oss_record");
		File recordDir = new File(recordDirectory);
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}
		String filepath = this.makeRealPath(moduleContext.optString("file"));
		String name = moduleContext.optString("name");
		// The value is upper-cased so "crc" and "Crc" also match. Only the exact value CRC
		// switches on CRC64 checking; anything else, including empty, leaves it off.
		String verify = moduleContext.optString("verify").toUpperCase();
		// Falls back to the bucket chosen at init when the call gives none.
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		// Both the resolved local path and the object name must be non-empty. This check runs
		// before the existence check so the two failures get different codes (412 and 404).
		if ("".equals(filepath) || "".equals(name)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		// The local file must exist before the request is built. Otherwise the call fails
		// immediately with code 404 instead of failing later inside the SDK.
		if (!new File(filepath).exists()) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 404);
				ret.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}
		ResumableUploadRequest request = new ResumableUploadRequest(bucketName,
				name, filepath, recordDirectory);
		switch (verify) {
		case "CRC":
			request.setCRC64(OSSRequest.CRC64Config.YES);
			break;
		default:
			break;
		}
		// Progress is the ratio formatted as a percentage with two decimals. For example, 512 of
		// 2048 bytes gives "25.00%". Sending with close false keeps the script callback open, so
		// later progress events and the final result reach the same callback.
		request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
			@Override
			public void onProgress(ResumableUploadRequest request,
					long currentSize, long totalSize) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("oper", "progress");
					DecimalFormat df = new DecimalFormat("0.00%");
					ret.put(
							"progress",
							df.format((double) currentSize
									/ totalSize));
					moduleContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// The upload runs on the SDK's threads. The method returns at once, and completion arrives
		// through onSuccess or onFailure.
		oss.asyncResumableUpload(request,
				new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
					@Override
					public void onSuccess(ResumableUploadRequest request,
							ResumableUploadResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "complete");
							// Completion is marked by oper "complete" so the script can tell it
							// apart from the progress events on the same callback.
							ret.put("requestId", result.getRequestId());
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(ResumableUploadRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						// Both exception messages are concatenated when both are present. For
						// example, "Error:clientException:x" followed by the service part.
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

	/*
	 * 上传文件同步
	 * 
	 */
	public ModuleResult jsmethod_uploadSync(final UZModuleContext moduleContext) {
		// Blocks the calling thread until putObject returns. The result is returned directly
		// instead of through callbacks, and code here is a boolean rather than a numeric status.
		JSONObject ret = new JSONObject();
		String filepath = this.makeRealPath(moduleContext.optString("file"));
		String name = moduleContext.optString("name");
		String verify = moduleContext.optString("verify").toUpperCase();
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		// The failure shapes mirror jsmethod_upload, except they carry code false instead of 412
		// or 404.
		if ("".equals(filepath) || "".equals(name)) {
			try {
				ret.put("code", false);
				ret.put("msg", "参数设置不正确！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new ModuleResult(ret);
		}
		if (!new File(filepath).exists()) {
			try {
				ret.put("code", false);
				ret.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new ModuleResult(ret);
		}
		PutObjectRequest put = new PutObjectRequest(bucketName, name, filepath);
		switch (verify) {
		case "CRC":
			put.setCRC64(OSSRequest.CRC64Config.YES);
			break;
		default:
			break;
		}
		try {
			// Synchronous put with no progress callback. Exceptions from the SDK are split into
			// client-side and service-side cases below.
			PutObjectResult result = oss.putObject(put);
			try {
				ret.put("code", true);
				ret.put("requestId", result.getRequestId());
				// The SDK's ETag arrives wrapped in double quotes. Stripping them turns "\"ABC\""
				// into ABC.
				ret.put("ETag", result.getETag().replace("\"", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientException e) {
			try {
				ret.put("code", false);
				ret.put("msg", "异常：" + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (ServiceException e) {
			try {
				ret.put("code", false);
				ret.put("serverErrorCode", e.getErrorCode());
				ret.put("msg", "异常：" + e.getRawMessage());
				ret.put("requestId", e.getRequestId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return new ModuleResult(ret);
	}

	/*
	 * 上传文件
	 * 
	 */
	public void jsmethod_upload(final UZModuleContext moduleContext) {
		// Same validation and defaults as resumableUpload, but uses a single put with no resume
		// records.
		String filepath = this.makeRealPath(moduleContext.optString("file"));
		String name = moduleContext.optString("name");
		String verify = moduleContext.optString("verify").toUpperCase();
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		if ("".equals(filepath) || "".equals(name)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		if (!new File(filepath).exists()) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 404);
				ret.put("msg", "文件不存在！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}
		PutObjectRequest put = new PutObjectRequest(bucketName, name, filepath);
		switch (verify) {
		case "CRC":
			put.setCRC64(OSSRequest.CRC64Config.YES);
			break;
		default:
			break;
		}
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request,
					long currentSize, long totalSize) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("oper", "progress");
					DecimalFormat df = new DecimalFormat("0.00%");
					ret.put(
							"progress",
							df.format((double) currentSize
									/ totalSize));
					moduleContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Asynchronous single put. Progress events and the final result reach the script the same
		// way as in resumableUpload, and the final result also includes the unquoted ETag.
		oss.asyncPutObject(put,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request,
							PutObjectResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "complete");
							ret.put("requestId", result.getRequestId());
							ret.put("ETag", result.getETag().replace("\"", ""));
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(PutObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

	/*
	 * 下载文件
	 * 
	 */
	public void jsmethod_getObject(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		String saveAs = moduleContext.optString("saveAs");
		String process = moduleContext.optString("process");
		String verify = moduleContext.optString("verify").toUpperCase();
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		// Both the object key and the local save path are required.
		if ("".equals(objectKey) || "".equals(saveAs)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		// Resolved once and declared final so the asynchronous callback can write to it and report
		// it back.
		final String realPath = this.makeRealPath(saveAs);
		GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
		switch (verify) {
		case "CRC":
			get.setCRC64(OSSRequest.CRC64Config.YES);
			break;
		default:
			break;
		}
		// A non-empty process is sent as the x-oss-process parameter, so the server returns a
		// processed rendition rather than the stored bytes.
		if (!"".equals(process)) {
			get.setxOssProcess(process);
		}
		oss.asyncGetObject(get,
				new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
					@Override
					public void onSuccess(GetObjectRequest request,
							GetObjectResult result) {
						// total comes from the response's content length and is the denominator
						// for every progress event. For example, 3 reads of 2048 bytes against
						// 10000 gives 6144/10000, which is "61.44%".
						long total = result.getContentLength();
						long readSize = 0L;
						InputStream inputStream = result.getObjectContent();
						byte[] buffer = new byte[2048];
						int len = 0;
						FileOutputStream fop = null;
						try {
							File file = new File(realPath);
							// Only the file itself is created, not missing parent directories. In
							// that case createNewFile or FileOutputStream throws IOException,
							// which is reported below as code 500.
							if (!file.exists()) {
								file.createNewFile();
							}
							// One JSON object is reused for every progress event, and its two keys
							// are overwritten on each read. A new object is built for the
							// completion message.
							JSONObject ret = new JSONObject();
							fop = new FileOutputStream(file);
							// Each 2048-byte read is written to disk and then reported as a
							// progress event. The number of events therefore grows with object
							// size.
							while ((len = inputStream.read(buffer)) != -1) {
								fop.write(buffer, 0, len);
								readSize += len;

								ret.put("oper", "progress");
								DecimalFormat df = new DecimalFormat("0.00%");
								ret.put(
										"progress",
										df.format((double) readSize
												/ total));
								moduleContext.success(ret, false);
							}
							// The stream is closed before completion is reported, so the file is
							// complete when the script receives the path. The finally block closes
							// it again harmlessly.
							fop.close();
							ret = new JSONObject();
							ret.put("oper", "complete");
							ret.put("path", realPath);
							ret.put("contentLength", total);
							ret.put("contentType", result.getMetadata()
									.getContentType());
							ret.put("ETag", result.getMetadata().getETag()
									.replace("\"", ""));
							// The per-thread formatter is used because this callback runs on an
							// SDK worker thread.
							ret.put("lastModified", dateFormat.get().format(result
									.getMetadata().getLastModified()));
							moduleContext.success(ret, true);
						} catch (IOException e) {
							e.printStackTrace();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", e.getMessage());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Both streams are closed on every path, including failures part-way
							// through the copy.
							IOUtils.safeClose(fop);
							IOUtils.safeClose(inputStream);
						}
					}

					@Override
					public void onFailure(GetObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

	/*
	 * 获取头信息
	 * 
	 */
	public void jsmethod_getHead(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		if ("".equals(objectKey)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}

		// HEAD reads metadata only, so no object body is transferred.
		HeadObjectRequest head = new HeadObjectRequest(bucketName, objectKey);
		oss.asyncHeadObject(
				head,
				new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
					@Override
					public void onSuccess(HeadObjectRequest request,
							HeadObjectResult result) {
						JSONObject ret = new JSONObject();
						try {
							// The result carries oper "success" rather than "complete", because
							// there are no progress events to tell it apart from.
							ret.put("oper", "success");
							ret.put("contentLength", result.getMetadata()
									.getContentLength());
							ret.put("contentType", result.getMetadata()
									.getContentType());
							ret.put("ETag", result.getMetadata().getETag()
									.replace("\"", ""));
							ret.put("lastModified", dateFormat.get().format(result
									.getMetadata().getLastModified()));
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HeadObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

	/*
	 * 判断是否存在
	 * 
	 */
	public void jsmethod_exist(final UZModuleContext moduleContext) {
		// The bucket fallback is applied after the key check here, which only matters for
		// ordering, not outcome.
		String objectKey = moduleContext.optString("objectKey");
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(objectKey)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		try {
			// doesObjectExist is synchronous, so this call blocks the thread that invoked the
			// method. Both outcomes are reported as success, with exist set to true or false.
			boolean exist = oss.doesObjectExist(bucketName, objectKey);
			if (exist) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("oper", "success");
					ret.put("exist", true);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				JSONObject ret = new JSONObject();
				try {
					ret.put("oper", "success");
					ret.put("exist", false);
					moduleContext.success(ret, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientException e) {
			// Client and service failures both use code 500. The service branch reports the raw
			// server message.
			String err = "ClientException:" + e.getMessage();
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", err);
			} catch (JSONException ej) {
				ej.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		} catch (ServiceException e) {
			String err = "ServiceException:" + e.getRawMessage();
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", err);
			} catch (JSONException ej) {
				ej.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}

	/*
	 * 删除文件
	 * 
	 */
	public void jsmethod_delete(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(objectKey)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		DeleteObjectRequest delete = new DeleteObjectRequest(bucketName,
				objectKey);
		// The script receives deleted true only from onSuccess. Failures are reported per non-null
		// exception.
		this.oss.asyncDeleteObject(delete,
				new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
					@Override
					public void onSuccess(DeleteObjectRequest request,
							DeleteObjectResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "success");
							ret.put("deleted", true);
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(DeleteObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						// Each non-null exception sends its own error message with the close flag
						// set.
						if (clientException != null) {
							String err = "ClientException:"
									+ clientException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
						if (serviceException != null) {
							String err = "ServiceException:"
									+ serviceException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
					}
				});
	}

	/*
	 * 列出文件
	 * 
	 */
	public void jsmethod_listObjects(final UZModuleContext moduleContext) {
		String prefix = moduleContext.optString("prefix");
		// Missing or non-positive maxKeys values are replaced with 100 below, so the page size
		// always stays positive.
		int maxKeys = moduleContext.optInt("maxKeys");
		String bucketName = moduleContext.optString("bucketName");
		String marker = moduleContext.optString("marker");
		String delimiter = moduleContext.optString("delimiter");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		ListObjectsRequest listObjects = new ListObjectsRequest(bucketName);
		// marker, prefix and delimiter are only set when non-empty. This leaves the SDK defaults
		// for an unfiltered listing from the start.
		if (!"".equals(marker)) {
			listObjects.setMarker(marker);
		}
		if (!"".equals(prefix)) {
			listObjects.setPrefix(prefix);
		}
		if (!"".equals(delimiter)) {
			listObjects.setDelimiter(delimiter);
		}
		if (maxKeys <= 0) {
			maxKeys = 100;
		}
		listObjects.setMaxKeys(maxKeys);
		oss.asyncListObjects(listObjects,
				new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
					@Override
					public void onSuccess(ListObjectsRequest request,
							ListObjectsResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "success");
							Collection<JSONObject> objs = new ArrayList<JSONObject>();
							// Builds one JSON item per object summary on this page. Common
							// prefixes produced by a delimiter are not included in the output.
							for (int i = 0; i < result.getObjectSummaries()
									.size(); i++) {
								JSONObject item = new JSONObject();
								String key = result.getObjectSummaries().get(i)
										.getKey();
								item.put("key", key);

								// A key ending in "/" is flagged as a directory. This follows the
								// OSS convention of folder placeholder objects.
								if (key.endsWith("/")) {
									item.put("isDir", true);
								} else {
									item.put("isDir", false);
								}

								item.put("size", result.getObjectSummaries()
										.get(i).getSize());
								// status carries the summary's storage type string as reported by
								// the SDK.
								item.put("status", result.getObjectSummaries()
										.get(i).getType());
								item.put("ETag", result.getObjectSummaries()
										.get(i).getETag().replace("\"", ""));
								item.put("lastModified",
										dateFormat.get().format(result
												.getObjectSummaries().get(i)
												.getLastModified()));

								objs.add(item);
							}
							ret.put("objects", new JSONArray(objs));
							ret.put("length", result.getObjectSummaries()
									.size());
							// The next marker is returned so the script can pass it back as marker
							// to fetch the following page.
							ret.put("marker", result.getNextMarker());

							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(ListObjectsRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						if (clientException != null) {
							String err = "ClientException:"
									+ clientException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
						if (serviceException != null) {
							String err = "ServiceException:"
									+ serviceException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
					}
				});
	}

	/*
	 * 复制文件
	 * 
	 */
	public void jsmethod_copy(final UZModuleContext moduleContext) {
		String bucketName = moduleContext.optString("bucketName");
		String objectKey = moduleContext.optString("objectKey");
		String toBucketName = moduleContext.optString("toBucketName");
		String toObjectKey = moduleContext.optString("toObjectKey");
		if ("".equals(objectKey)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		// The destination defaults to the resolved source bucket and source key. With neither
		// given, the request copies the object onto itself.
		if ("".equals(toBucketName)) {
			toBucketName = bucketName;
		}
		if ("".equals(toObjectKey)) {
			toObjectKey = objectKey;
		}
		CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName,
				objectKey, toBucketName, toObjectKey);
		this.oss.asyncCopyObject(copyObjectRequest,
				new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
					@Override
					public void onSuccess(CopyObjectRequest request,
							CopyObjectResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "success");
							ret.put("result", true);
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(CopyObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						if (clientException != null) {
							String err = "ClientException:"
									+ clientException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
						if (serviceException != null) {
							String err = "ServiceException:"
									+ serviceException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
					}
				});
	}

	/*
	 * 创建bucket
	 * 
	 */
	public void jsmethod_createBucket(final UZModuleContext moduleContext) {
		String bucketName = moduleContext.optString("bucketName");
		String location = moduleContext.optString("location");
		// The ACL is lower-cased before matching. Any value other than the two public ones,
		// including empty, creates a private bucket.
		String acl = moduleContext.optString("acl").toLowerCase();
		if ("".equals(location)) {
		}
		// Unlike the object operations, there is no fallback to the default bucket from init. A
		// bucket name must be given.
		if ("".equals(bucketName)) {
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}

		CreateBucketRequest createBucketRequest = new CreateBucketRequest(
				bucketName);
		switch (acl) {
		case "public-read":
			createBucketRequest.setBucketACL(CannedAccessControlList.PublicRead);
			break;
		case "public-read-write":
			createBucketRequest
					.setBucketACL(CannedAccessControlList.PublicReadWrite);
			break;
		default:
			createBucketRequest.setBucketACL(CannedAccessControlList.Private);
			break;
		}

		oss.asyncCreateBucket(createBucketRequest,
				new OSSCompletedCallback<CreateBucketRequest, CreateBucketResult>() {
					@Override
					public void onSuccess(CreateBucketRequest request,
							CreateBucketResult result) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("oper", "success");
							ret.put("result", true);
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(CreateBucketRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						if (clientException != null) {
							String err = "ClientException:"
									+ clientException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
						if (serviceException != null) {
							String err = "ServiceException:"
									+ serviceException.getMessage();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", err);
							} catch (JSONException ej) {
								ej.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						}
					}
				});
	}

	/*
	 * URL
	 * 
	 */
	public void jsmethod_url(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		// expired is the signature lifetime in seconds and defaults to 3600 (one hour) when not
		// given.
		long time = moduleContext.optLong("expired", 3600);
		String process = moduleContext.optString("process");
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(
				bucketName, objectKey, time, HttpMethod.GET);
		// An optional process string is folded into the signed URL. The URL then returns the
		// processed result when fetched.
		if (!"".equals(process)) {
			req.setProcess(process);
		}
		try {
			// presignConstrainedObjectURL returns the URL directly. No network request for the
			// object happens here, so the result is sent synchronously.
			String signedUrl = oss.presignConstrainedObjectURL(req);
			JSONObject ret = new JSONObject();
			try {
				ret.put("url", signedUrl);
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientException e) {
			String err = "ClientException:" + e.getMessage();
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", err);
			} catch (JSONException ej) {
				ej.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}

	/*
	 * 文档预览
	 * 
	 */
	public void jsmethod_previewDoc(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		int copy = moduleContext.optInt("copy", 0);
		long time = moduleContext.optLong("expired", 3600);
		// copy equal to 1 appends ",copy_1", giving "imm/previewdoc,copy_1". Any other value
		// leaves the base process. The final process string is echoed back alongside the URL.
		String process = "imm/previewdoc";
		if (copy == 1) {
			process += ",copy_1";
		}
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(
				bucketName, objectKey, time, HttpMethod.GET);
		// Always set, because this method exists only to produce a preview URL with this process.
		req.setProcess(process);
		try {
			String signedUrl = oss.presignConstrainedObjectURL(req);
			JSONObject ret = new JSONObject();
			try {
				ret.put("url", signedUrl);
				ret.put("process", process);
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientException e) {
			String err = "ClientException:" + e.getMessage();
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", 500);
				ret.put("msg", err);
			} catch (JSONException ej) {
				ej.printStackTrace();
			}
			moduleContext.error(null, ret, true);
		}
	}

	/*
	 * 人脸识别
	 * 
	 */
	public void jsmethod_detectFace(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		// The fixed process makes the GET return the service's analysis of the image rather than
		// the image bytes.
		String process = "imm/detectface";
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
		get.setxOssProcess(process);
		oss.asyncGetObject(get,
				new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
					@Override
					public void onSuccess(GetObjectRequest request,
							GetObjectResult result) {
						InputStream inputStream = result.getObjectContent();
						// The whole response body is buffered in memory before parsing. This
						// relies on the analysis result being small.
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						int n = 0;
						try {
							while ((n = inputStream.read(b)) != -1) {
								// Kept as bytes and decoded once, so a multi-byte character split
								// across two reads stays whole.
								out.write(b, 0, n);
							}
							try {
								JSONObject ret = new JSONObject();
								ret.put("oper", "complete");
								// The body is decoded with the platform default charset and must
								// be a JSON object. Otherwise the JSONException is caught below
								// and reported as code 500.
								ret.put("result", new JSONObject(out.toString()));
								moduleContext.success(ret, true);
							} catch (Exception e) {
								e.printStackTrace();
								JSONObject ret = new JSONObject();
								try {
									ret.put("code", 500);
									ret.put("msg", e.getMessage());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								moduleContext.error(null, ret, true);
							}
						} catch (IOException e) {
							e.printStackTrace();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", e.getMessage());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						} finally {
							// The input stream is closed on every path. The in-memory buffer needs
							// no closing.
							IOUtils.safeClose(inputStream);
						}
					}

					@Override
					public void onFailure(GetObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

	/*
	 * 图像识别
	 * 
	 */
	public void jsmethod_tagImage(final UZModuleContext moduleContext) {
		String objectKey = moduleContext.optString("objectKey");
		// The flow is the same as detectFace; only the fixed process differs, so the body returned
		// is the tagging result.
		String process = "imm/tagimage";
		String bucketName = moduleContext.optString("bucketName");
		if ("".equals(bucketName)) {
			bucketName = this.bucketName;
		}
		GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
		get.setxOssProcess(process);
		oss.asyncGetObject(get,
				new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
					@Override
					public void onSuccess(GetObjectRequest request,
							GetObjectResult result) {
						InputStream inputStream = result.getObjectContent();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						int n = 0;
						try {
							while ((n = inputStream.read(b)) != -1) {
								out.write(b, 0, n);
							}
							try {
								JSONObject ret = new JSONObject();
								ret.put("oper", "complete");
								// Parses the buffered body as a single JSON object under "result".
								// A body that is not a JSON object falls into the catch and
								// becomes a code 500 error.
								ret.put("result", new JSONObject(out.toString()));
								moduleContext.success(ret, true);
							} catch (Exception e) {
								e.printStackTrace();
								JSONObject ret = new JSONObject();
								try {
									ret.put("code", 500);
									ret.put("msg", e.getMessage());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								moduleContext.error(null, ret, true);
							}
						} catch (IOException e) {
							e.printStackTrace();
							JSONObject ret = new JSONObject();
							try {
								ret.put("code", 500);
								ret.put("msg", e.getMessage());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							moduleContext.error(null, ret, true);
						} finally {
							IOUtils.safeClose(inputStream);
						}
					}

					@Override
					public void onFailure(GetObjectRequest request,
							ClientException clientException,
							ServiceException serviceException) {
						String err = "Error:";
						if (clientException != null) {
							clientException.printStackTrace();
							err += "clientException:"
									+ clientException.getMessage();
						}
						if (serviceException != null) {
							err += "ServiceException:"
									+ serviceException.getMessage();
						}
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", 500);
							ret.put("msg", err);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						moduleContext.error(null, ret, true);
					}
				});
	}

}
