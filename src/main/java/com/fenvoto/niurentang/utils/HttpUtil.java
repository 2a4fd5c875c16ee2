/*
 * Sends the app's HTTP requests through OkHttp: JSON and form posts, plain gets, and multipart
 * uploads of images, video and file chunks to URLs built from Const.HOST plus a query naming a
 * service and action. The upload methods and postForm append the shared session key Config.ks to
 * the URL, and postForm first obtains that key from a session request when it is null, storing it
 * in Config.ks for later calls. Short requests share the static mOkHttpClient, while each upload
 * builds its own client with longer timeouts. Every request is queued asynchronously except in
 * uploadFileByte, which writes a raw multipart POST over a socket and blocks until the whole reply
 * has been read.
 */
package com.fenvoto.niurentang.utils;

import android.os.Handler;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okio.Okio;

public class HttpUtil {
	/**
	 * Shared client for post, postJson, postForm, postFormUrl and get; the static block below sets
	 * its connect, write and read timeouts to 15 seconds when the class is initialised, before any
	 * of those calls can use it.
	 */
	public static OkHttpClient mOkHttpClient = new OkHttpClient();
	static {
		mOkHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		mOkHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);
		mOkHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
	}

	/**
	 * Callback shape taking a total byte count, a remaining byte count and a done flag.
	 */
	public interface ProgressListener {
		void onProgress(long totalBytes, long remainingBytes, boolean done);
	}

	/**
	 * method is joined directly after Const.HOST and followed by "&ks=", so it must be query
	 * parameters, e.g. "service=document&action=upload" gives HOST +
	 * "service=document&action=upload&ks=" + Config.ks; the file goes in one multipart part named
	 * fileData carrying the file's own name.
	 */
	public static void uploadImage(String method, String file,
			final Callback callback) {
		File imageFile = new File(file);
		System.out.println("uploadFile: " + imageFile.length() + "B");

		// A File body is read when the request is written, not here, so the file must still exist
		// when the queued call runs.
		RequestBody fileBody = RequestBody.create(
				MediaType.parse("application/octet-stream"), imageFile);

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addPart(
						Headers.of("Content-Disposition",
								"form-data; name=\"fileData\";filename=\""
										+ imageFile.getName() + "\""), fileBody)
				.build();

		final Request request = new Request.Builder().url(
				Const.HOST + method + "&ks=" + Config.ks).post(requestBody)
				.build();

		// A fresh client per upload with 10-minute limits, so a large file is not cut off by the
		// shared client's 15-second timeouts.
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.MINUTES);
		client.setReadTimeout(10, TimeUnit.MINUTES);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

	/**
	 * Same request as the single-file overload, but each path becomes its own fileData part in
	 * list order; an empty list makes MultipartBuilder.build() throw IllegalStateException, since
	 * a multipart body needs at least one part.
	 */
	public static void uploadImage(String method, List<String> files,
			final Callback callback) {

		MultipartBuilder builder = new MultipartBuilder()
				.type(MultipartBuilder.FORM);

		for (int i = 0; i < files.size(); i++) {
			File file = new File(files.get(i));
			System.out.println("uploadFile: " + file.length() + "B");

			RequestBody fileBody = RequestBody.create(
					MediaType.parse("application/octet-stream"), file);

			builder.addPart(
					Headers.of(
							"Content-Disposition",
							"form-data; name=\"fileData\";filename=\""
									+ file.getName() + "\""), fileBody);
		}

		final Request request = new Request.Builder().url(
				Const.HOST + method + "&ks=" + Config.ks).post(builder.build())
				.build();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.MINUTES);
		client.setReadTimeout(10, TimeUnit.MINUTES);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

	/**
	 * The head, single-image and image-list helpers all target the same document upload action and
	 * differ only in which overload they call.
	 */
	public static void uploadHead(String file, final Callback callback) {
		uploadImage("service=document&action=upload", file, callback);
	};

	public static void uploadImage(String file, final Callback callback) {
		uploadImage("service=document&action=upload", file, callback);
	};

	public static void uploadImage(List<String> files, final Callback callback) {
		uploadImage("service=document&action=upload", files, callback);
	};

	/**
	 * Packs four service/action steps into one multirequest: every field is prefixed with its step
	 * number 1 to 4, and the placeholder values {1:result:id} and {2:result:id} tie the later
	 * steps to ids returned by steps 1 and 2. Step 1 carries title and cid, step 3 carries the
	 * file, and step 4 links the token from step 2 to the entry from step 1.
	 */
	public static boolean uploadVideo(String cid, String title, String file,
			final Callback callback) {
		File videoFile = new File(file);
		System.out.println("video size :" + videoFile.length() / 1024 + "k");

		// Create the request body with the file

		RequestBody fileBody = RequestBody.create(
				MediaType.parse("application/octet-stream"), videoFile);

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("1:service", "media")
				.addFormDataPart("1:action", "add")
				.addFormDataPart("1:entry:objectType", "KalturaMediaEntry")
				.addFormDataPart("1:entry:name", title)
				.addFormDataPart("1:entry:categoriesIds", cid)
				.addFormDataPart("1:entry:mediaType", "1")
				.addFormDataPart("1:entry:sourceType", "1")
				.addFormDataPart("2:service", "uploadToken")
				.addFormDataPart("2:action", "add")
				.addFormDataPart("3:service", "uploadToken")
				.addFormDataPart("3:action", "upload")
				.addPart(
						Headers.of(
								"Content-Disposition",
								"form-data; name=\"3:fileData\";filename=\""
										+ videoFile.getName() + "\""), fileBody)
				.addFormDataPart("3:uploadTokenId", "{2:result:id}")
				.addFormDataPart("4:service", "media")
				.addFormDataPart("4:action", "addcontent")
				.addFormDataPart("4:entryId", "{1:result:id}")
				.addFormDataPart("4:resource:objectType",
						"KalturaUploadedFileTokenResource")
				.addFormDataPart("4:resource:token", "{2:result:id}").build();

		// Build the request
		final Request request = new Request.Builder()
				.url(Const.HOST + "service=multirequest&action=null" + "&ks="
						+ Config.ks).post(requestBody).build();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.MINUTES);
		client.setReadTimeout(10, TimeUnit.MINUTES);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(callback);

		// Always true: the call is only queued here, so success or failure reaches the caller
		// solely through callback.
		return true;

	}

	/**
	 * Sends the same four-step multirequest as the overload above, with the same form fields and
	 * timeouts.
	 */
	public static boolean uploadVideo(String cid, String title, String file,
			final Callback callback, ProgressListener progressListener) {
		File videoFile = new File(file);
		System.out.println("video size :" + videoFile.length() / 1024 + "k");

		RequestBody fileBody = RequestBody.create(
				MediaType.parse("application/octet-stream"), videoFile);

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("1:service", "media")
				.addFormDataPart("1:action", "add")
				.addFormDataPart("1:entry:objectType", "KalturaMediaEntry")
				.addFormDataPart("1:entry:name", title)
				.addFormDataPart("1:entry:categoriesIds", cid)
				.addFormDataPart("1:entry:mediaType", "1")
				.addFormDataPart("1:entry:sourceType", "1")
				.addFormDataPart("2:service", "uploadToken")
				.addFormDataPart("2:action", "add")
				.addFormDataPart("3:service", "uploadToken")
				.addFormDataPart("3:action", "upload")
				.addPart(
						Headers.of(
								"Content-Disposition",
								"form-data; name=\"3:fileData\";filename=\""
										+ videoFile.getName() + "\""), fileBody)
				.addFormDataPart("3:uploadTokenId", "{2:result:id}")
				.addFormDataPart("4:service", "media")
				.addFormDataPart("4:action", "addcontent")
				.addFormDataPart("4:entryId", "{1:result:id}")
				.addFormDataPart("4:resource:objectType",
						"KalturaUploadedFileTokenResource")
				.addFormDataPart("4:resource:token", "{2:result:id}").build();

		// Build the request
		final Request request = new Request.Builder()
				.url(Const.HOST + "service=multirequest&action=null" + "&ks="
						+ Config.ks).post(requestBody).build();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.MINUTES);
		client.setReadTimeout(10, TimeUnit.MINUTES);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(callback);

		return true;

	}

	/**
	 * Uploads a whole file in one request into the existing upload token tokenId, which is sent as
	 * a form field after the file part.
	 */
	public static void uploadVideoToToken(String tokenId, String file,
			final Callback callback) {
		File videoFile = new File(file);
		System.out.println("video size :" + videoFile.length() / 1024 + "k");

		// Create the request body with the file

		RequestBody fileBody = RequestBody.create(
				MediaType.parse("application/octet-stream"), videoFile);

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addPart(
						Headers.of(
								"Content-Disposition",
								"form-data; name=\"fileData\";filename=\""
										+ videoFile.getName() + "\""), fileBody)
				.addFormDataPart("uploadTokenId", tokenId).build();

		// Build the request
		final Request request = new Request.Builder()
				.url(Const.HOST + "service=uploadToken&action=upload" + "&ks="
						+ Config.ks).post(requestBody).build();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.MINUTES);
		client.setReadTimeout(10, TimeUnit.MINUTES);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

	/**
	 * 断点续传上传文件
	 * 
	 * @throws Exception
	 */
	public static void uploadFileByte(String id, String uploadFilePath,
			long offset, final DefaultCallback callback) throws Exception {

		// Keeps everything after the first slash, so "/sdcard/a.mp4" is sent as "sdcard/a.mp4"; a
		// path with no slash is kept whole, because indexOf returns -1 and the substring starts at
		// 0.
		String newName = uploadFilePath.substring(
				uploadFilePath.indexOf("/") + 1, uploadFilePath.length()); // 上传后使用的文件名

		File uploadFile = new File(uploadFilePath);

		// The token id and resume offset are sent as form parts ahead of the file part; HashMap
		// gives no fixed order among these three parts.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uploadTokenId", id);
		params.put("resume", "1");
		params.put("resumeAt", offset + "");

		// 固定参数
		String BOUNDARY = "----WebKitFormBoundaryT1HoybnYeFOGFlBR"; // 数据分隔线
		// Starts with CRLF because it is written straight after the last file byte, closing the
		// file part before the final boundary with its trailing two dashes.
		String endLine = "\r\n--" + BOUNDARY + "--\r\n"; // 数据结束标志

		StringBuilder sb = new StringBuilder(); // 上传的表单参数部分，格式请参考浏览器请求
		if (params != null) {
			for (String key : params.keySet()) {
				sb.append("--" + BOUNDARY + "\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + key + "\""
						+ "\r\n");
				sb.append("\r\n");
				sb.append(params.get(key) + "\r\n");
			}
		}
		// 上传文件部分的头数据
		sb.append("--" + BOUNDARY + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + "fileData"
				+ "\"; filename=\"" + newName + "\"" + "\r\n");
		sb.append("Content-Type: application/octet-stream\r\n");
		sb.append("\r\n");

		// Its byte length, not the string length, is what counts toward Content-Length.
		byte[] headerInfo = sb.toString().getBytes("UTF-8"); // body前部分的内容,这些内容是在浏览器post的时候自动生成的。可以用工具截取到。

		byte[] endInfo = endLine.getBytes("UTF-8");
		System.out.println(sb.toString());
		String urlStr = Const.HOST + "service=uploadToken&action=upload"
				+ "&ks=" + Config.ks;
		URL url = new URL(urlStr);
		// The request is written and its reply parsed by hand over this socket, so the call blocks
		// the calling thread until the server has answered and closed the connection.
		Socket socket = new Socket(url.getHost(), url.getPort());
		RandomAccessFile raf = null;
		try {
			OutputStream os = socket.getOutputStream();
			PrintStream ps = new PrintStream(os, true, "UTF-8");
			// HTTP header lines end in CRLF, which println does not write.
			ps.print("POST " + urlStr + " HTTP/1.1\r\n");
			ps.print("Host: " + url.getHost() + ":" + url.getPort() + "\r\n");
			ps.print("Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n");
			// Counts only the bytes actually sent: the form header, the file from offset to its
			// end, and the end marker. For example, a 300-byte header, a 10,000-byte file resumed
			// at 4,000 and the 46-byte end marker give 300 + 6,000 + 46 = 6,346.
			ps.print("Content-Length: "
					+ String.valueOf(headerInfo.length + uploadFile.length()
							- offset + endInfo.length) + "\r\n");
			// The server closes the connection after its reply, which is then read to its end. The
			// empty line ends the headers.
			ps.print("Connection: close\r\n\r\n");
			// Written on os directly. ps flushes each line it prints, so its lines are already on
			// the stream and keep their order.
			os.write(headerInfo); // 写Header

			byte[] buf = new byte[1024];
			int len = 0;
			// Seeking to offset sends only the bytes after resumeAt; the loop below then copies
			// them 1 KB at a time until read returns -1 at the end of the file.
			raf = new RandomAccessFile(uploadFile, "rwd");
			raf.seek(offset);
			while ((len = raf.read(buf)) != -1) {
				os.write(buf, 0, len);// 写文件内容
			}
			os.write(endInfo);

			// The reply's body follows its first empty line; callback takes it as any reply.
			String reply = Okio.buffer(Okio.source(socket)).readUtf8();
			// The status code is the second space-separated word of the status line, e.g.
			// "HTTP/1.1 200 OK" gives 200, and the body is everything after the first blank line;
			// both are wrapped into an OkHttp Response and passed to callback on the calling
			// thread.
			callback.onResponse(new Response.Builder()
					.request(new Request.Builder().url(urlStr).build())
					.protocol(Protocol.HTTP_1_1)
					.code(Integer.parseInt(reply.split(" ")[1]))
					.body(ResponseBody.create(MediaType.parse("application/json"),
							reply.substring(reply.indexOf("\r\n\r\n") + 4))).build());

			// Closing os also closes the socket; the finally block then closes the socket and file
			// again whatever happened above.
			raf.close();
			os.close();
			ps.close();
		} finally {
			// raf is null when the failure came before the file was opened; a second close after
			// the normal path has no effect on RandomAccessFile.
			if (raf != null)
				raf.close();
			socket.close();
		}
	}

	/**
	 * Sends the file as a chain of requests of up to 1 MB each, starting at offset, reusing one 1
	 * MB buffer for every chunk.
	 */
	@Deprecated
	public static void uploadVideoByte(String id, String file,
			final long offset, final DefaultCallback callback) {
		File videoFile = new File(file);
		final long totalLen = videoFile.length();
		final byte[] buffer = new byte[1024 * 1024];
		continueUpload(id, file, offset, callback, videoFile, totalLen, buffer);

	}

	/**
	 * Reads one chunk at offset and sends it with resume fields; on success it calls itself at
	 * offset + 1 MB while that is still below totalLen, else it passes the last reply to callback.
	 * For a 2.5 MB file from offset 0, chunks go at 0, 1 MB and 2 MB, and the success after the 2
	 * MB chunk ends the chain. A failure or exception at any step stops the chain and is
	 * forwarded. The buffer is refilled only after the previous chunk's request has succeeded.
	 */
	private static void continueUpload(final String id, final String filePath,
			final long offset, final DefaultCallback callback,
			final File videoFile, final long totalLen, final byte[] buffer) {
		int len = 0;
		try {
			RandomAccessFile raf = new RandomAccessFile(filePath, "rwd");

			raf.seek(offset);
			// The last chunk may be shorter, so len sets the part size. If opening or reading
			// throws, len stays 0.
			len = raf.read(buffer);
			raf.close();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Nothing was read (an error, or the offset at the end of the file): no chunk to send.
		if (len <= 0) {
			callback.onException(Const.EXCEPTION_UNKNOW, "未知异常");
			return;
		}
		RequestBody fileBody = RequestBody.create(
				MediaType.parse("application/octet-stream"), buffer, 0, len);

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("uploadTokenId", id)
				.addFormDataPart("resume", "1")
				.addFormDataPart("resumeAt", offset + "")
				.addPart(
						Headers.of(
								"Content-Disposition",
								"form-data; name=\"fileData\";filename=\""
										+ videoFile.getName() + "\""), fileBody)
				.build();

		// Build the request
		final Request request = new Request.Builder()
				.url(Const.HOST + "service=uploadToken&action=upload" + "&ks="
						+ Config.ks).post(requestBody).build();

		// Short connect and read timeouts, but up to 10 minutes to write each chunk.
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(15, TimeUnit.SECONDS);
		client.setWriteTimeout(10, TimeUnit.MINUTES);
		Call call = client.newCall(request);
		call.enqueue(new DefaultCallback() {
			@Override
			public void onSuccess(String json) {

				// upload the next 1 MB chunk until the whole file is sent
				if (offset + (1 << 20) < totalLen) {
					continueUpload(id, filePath, offset + (1 << 20), callback,
							videoFile, totalLen, buffer);
				} else {
					callback.onSuccess(json);

				}

			}

			@Override
			public void onFailed(String errorCode, String msg) {
				callback.onFailed(errorCode, msg);
			}

			@Override
			public void onException(String errorCode, String msg) {
				callback.onException(errorCode, msg);
			}
		});

	}

	/** 异步请求 */
	public static void post(Request.Builder builder, final Callback callback) {

		// Queues the caller's request unchanged on the shared client; URL, headers and body all
		// come from builder.
		Call call = mOkHttpClient.newCall(builder.build());
		call.enqueue(callback);
	}

	/**
	 * Posts jsonParam as a UTF-8 JSON body to Const.HOST + method without the session key, logging
	 * the URL and body first.
	 */
	public static void postJson(String method, JSONObject jsonParam,
			final Callback callback) {
		Request request = getRequest(method, jsonParam);
		System.out.println(request.urlString() + "\n" + jsonParam.toString());
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(callback);
	}

	/**
	 * A null value drops its key from the form, and a null map sends an empty form; either way the
	 * builder overload does the sending.
	 */
	public static void postForm(String method, Map<String, String> formParam,
			final DefaultCallback callback) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		if (formParam != null) {
			for (String key : formParam.keySet()) {
				if (formParam.get(key) != null) {
					form.add(key, formParam.get(key));
				}
			}
			postForm(method, form, callback);
		} else {
			postForm(method, form, callback);
		}
	}

	/**
	 * Same filtering as postForm, but method here is a complete URL and no session key is added.
	 */
	public static void postFormUrl(String method,
			Map<String, String> formParam,
			final DefaultCallback callback) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		if (formParam != null) {
			for (String key : formParam.keySet()) {
				if (formParam.get(key) != null) {
					form.add(key, formParam.get(key));
				}
			}
			postFormUrl(method, form, callback);
		} else {
			postFormUrl(method, form, callback);
		}
	}

	public static void postForm(String method, final FormEncodingBuilder form,
			final DefaultCallback callback) {
		// Built once, before the session check, so the deferred path inside the session callback
		// posts the same body as the direct path.
		final RequestBody formBody = form.build();

		if (Config.ks == null) {
			// no session yet: start a widget session first, then send the form
			FormEncodingBuilder form1 = new FormEncodingBuilder();
			form1.add("widgetId", "_103");
			// The full URL is passed because postFormUrl adds neither Const.HOST nor the session
			// key.
			HttpUtil.postFormUrl(Const.HOST
					+ "service=session&action=startwidgetsession", form1,
					new DefaultCallback(new Handler()) {
						@Override
						public void onSuccess(String json) {
							try {
								JSONObject object = new JSONObject(json);
								// Stored globally, so every later request that appends Config.ks
								// reuses this session; a reply without "ks" makes getString throw
								// JSONException, which is reported through onException.
								Config.ks = object.getString("ks");
								// Built only now, because the URL needs the key that was just
								// received.
								final Request request = new Request.Builder()
										.url(Const.HOST + method + "&ks="
												+ Config.ks).post(formBody)
										.build();
								Call call = mOkHttpClient.newCall(request);
								call.enqueue(callback);
							} catch (JSONException e) {
								e.printStackTrace();
								callback.onException(Const.EXCEPTION_JSON, "解析异常");
							}

						}

						@Override
						public void onFailed(String errorCode, String msg) {
							callback.onFailed(errorCode, msg);

						}

						@Override
						public void onException(String errorCode, String msg) {
							callback.onException(errorCode, msg);

						}
					});

		} else {
			final Request request = new Request.Builder()
					.url(Const.HOST + method + "&ks=" + Config.ks)
					.post(formBody).build();
			Call call = mOkHttpClient.newCall(request);

			call.enqueue(callback);
		}

	}

	/**
	 * A null form is sent as an empty form body; method is used as the complete URL, with nothing
	 * added.
	 */
	public static void postFormUrl(String method,
			final FormEncodingBuilder form,
			final Callback callback) {
		RequestBody formBody;
		if (form == null) {
			formBody = new FormEncodingBuilder().build();
		} else {
			formBody = form.build();
		}
		final Request request = new Request.Builder().url(method).post(formBody)
				.build();

		Call call = mOkHttpClient.newCall(request);

		call.enqueue(callback);
	}

	/**
	 * A plain GET on the shared client; url must be absolute because nothing is prepended.
	 */
	public static void get(String url, final Callback callback) {

		final Request request = new Request.Builder().url(url).build();

		Call call = mOkHttpClient.newCall(request);

		call.enqueue(callback);
	}

	/**
	 * Builds, without sending, the JSON POST that postJson queues; the body is jSon.toString() and
	 * no session key is appended to Const.HOST + method.
	 */
	public static Request getRequest(String method, JSONObject jSon) {
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, jSon.toString());
		return new Request.Builder()
				.url(Const.HOST + method).post(body).build();
	}
}
