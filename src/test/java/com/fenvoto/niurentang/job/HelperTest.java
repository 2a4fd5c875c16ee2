package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.HandlerThread;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.utils.SynCallback;
import com.fenvoto.niurentang.utils.UploadFileHelper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.json.JSONArray;
import org.junit.Test;

/** Job 32: SynCallback and UploadFileHelper.uploadVideo, called as a caller would. */
public class HelperTest extends AppTestCase {

	@Test
	public void job32_uploadVideoRepliesOnTheGivenHandlersThread() throws Exception {
		loginAs("13900000003");
		File video = writeMp4(new File(Config.getTempDir(), "helper.mp4"), "助手");
		HandlerThread thread = new HandlerThread("replies");
		thread.start();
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
		UploadFileHelper.uploadVideo("99", "错的分类", video.getPath(), callback);
		waitFor(() -> reply.get(1) != null);
		assertEquals("CATEGORY_NOT_FOUND", new JSONArray((String) reply.get(1)).getJSONObject(0).getString("code"));
		reply.set(1, null);
		UploadFileHelper.uploadVideo("24", "助手上传", video.getPath(), callback);
		waitFor(() -> reply.get(1) != null);
		assertSame(thread, reply.get(0));
		JSONArray steps = new JSONArray((String) reply.get(1));
		JsonObject entry = server.entry(steps.getJSONObject(3).getString("id"));
		assertEquals("助手上传", entry.get("name").getAsString());
		assertEquals("24", entry.get("categoriesIds").getAsString());
		assertEquals("13900000003", entry.get("creatorId").getAsString());
		try (InputStream in = new URL(entry.get("dataUrl").getAsString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
		}
		thread.quit();
	}
}
