/*
 * Calls the upload and HTTP helpers directly, as app code would, and checks both the thread the
 * callbacks run on and what the test server stored. SynCallback takes a Handler; the first test
 * gives it a HandlerThread's looper to show that replies arrive on that thread. The callbacks pass
 * results and error codes back through shared arrays, which the test thread polls with waitFor.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.utils.SynCallback;
import com.fenvoto.niurentang.utils.UploadFileHelper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 32: SynCallback, UploadFileHelper.uploadVideo and HttpUtil's resumable uploads, called as a caller would. */
public class HelperTest extends AppTestCase {

	@Test
	public void job32_uploadVideoRepliesOnTheGivenHandlersThread() throws Exception {
		loginAs("13900000003");
		File video = writeMp4(new File(Config.getTempDir(), "helper.mp4"), "助手");
		HandlerThread thread = new HandlerThread("replies");
		thread.start();
		// Slot 0 holds the thread that ran onResult and slot 1 the reply or error code; an atomic
		// array is used because the reply thread writes while the test thread reads.
		AtomicReferenceArray<Object> reply = new AtomicReferenceArray<>(2);
		SynCallback callback = new SynCallback(new Handler(thread.getLooper())) {
			@Override
			public void onResult(String res) {
				reply.set(0, Thread.currentThread());
				reply.set(1, res);
			}

			@Override
			public void onException(String errorCode, String msg) {
				reply.set(1, errorCode);
			}
		};
		// Category 99 does not exist, so the helper reports the failure through onException with a
		// JSON array whose first item carries the code.
		UploadFileHelper.uploadVideo("99", "错的分类", video.getPath(), callback);
		waitFor(() -> reply.get(1) != null);
		assertEquals("CATEGORY_NOT_FOUND", new JSONArray((String) reply.get(1)).getJSONObject(0).getString("code"));
		// Clearing slot 1 makes the next waitFor wait for the new reply, not the old error.
		reply.set(1, null);
		UploadFileHelper.uploadVideo("24", "助手上传", video.getPath(), callback);
		waitFor(() -> reply.get(1) != null);
		assertSame(thread, reply.get(0));
		// The reply lists the upload steps as a JSON array; item 3 holds the created entry's id.
		JSONArray steps = new JSONArray((String) reply.get(1));
		JsonObject entry = server.entry(steps.getJSONObject(3).getString("id"));
		assertEquals("助手上传", entry.get("name").getAsString());
		assertEquals("24", entry.get("categoriesIds").getAsString());
		assertEquals("13900000003", entry.get("creatorId").getAsString());
		// The stored file is downloaded from its dataUrl and compared byte for byte with the local
		// clip.
		try (InputStream in = new URL(entry.get("dataUrl").getAsString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
		}
		// Quitting the looper stops the HandlerThread so it does not outlive the test.
		thread.quit();
	}

	@Test
	public void job32_aConnectionDroppedInTheBodyReachesOnException() throws Exception {
		String[] heard = new String[1];
		// The handler is on the main looper, which waitFor runs, so the callback fires on the test
		// thread.
		HttpUtil.get(dropsInTheBody(), new SynCallback(new Handler(Looper.getMainLooper())) {
			@Override
			public void onResult(String res) {
				heard[0] = "result " + res;
			}

			@Override
			public void onException(String errorCode, String msg) {
				heard[0] = errorCode + " " + msg;
			}
		});
		waitFor(() -> heard[0] != null);
		// A connection dropped after the headers is reported as a network exception, not as a
		// result with a partial body.
		assertEquals("EXCEPTION_NET 网络异常", heard[0]);
	}

	@Test
	public void job32_resumableUploadsFillTheTokenAndReply() throws Exception {
		loginAs("13900000003");
		JsonObject token = new JsonObject();
		token.addProperty("id", "1_resume");
		token.addProperty("userId", "13900000003");
		server.put("uploadTokens", token);
		// (5 << 20) / 2 is 2,621,440 bytes, two and a half MiB, so the file spans 1 MiB chunks at
		// 0, 1 and 2 MiB with a partial last one.
		byte[] data = new byte[(5 << 20) / 2];
		new Random(1).nextBytes(data);
		File video = new File(Config.getTempDir(), "resume.mp4");
		Files.write(video.toPath(), data);
		String[] reply = new String[1];
		DefaultCallback callback = new DefaultCallback() {
			@Override
			public void onSuccess(String json) {
				reply[0] = json;
			}

			@Override
			public void onFailed(String code, String message) {
				reply[0] = code;
			}

			@Override
			public void onException(String code, String message) {
				reply[0] = code;
			}
		};
		// Offset 0 sends the whole file to the token.
		HttpUtil.uploadFileByte("1_resume", video.getPath(), 0, callback);
		waitFor(() -> reply[0] != null);
		assertEquals(data.length, new JSONObject(reply[0]).getInt("uploadedFileSize"));
		reply[0] = null;
		// resumed at 1 MiB: the chunks at 1 and 2 MiB go after the token's first MiB
		HttpUtil.uploadVideoByte("1_resume", video.getPath(), 1 << 20, callback);
		// The resumed upload reaches the same total: the token's first 1,048,576 bytes plus the
		// 1,572,864 sent from offset 1 MiB make 2,621,440.
		waitFor(() -> reply[0] != null);
		assertEquals(data.length, new JSONObject(reply[0]).getInt("uploadedFileSize"));
	}
}
