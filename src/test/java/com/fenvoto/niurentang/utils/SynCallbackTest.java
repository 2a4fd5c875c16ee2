package com.fenvoto.niurentang.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.HandlerThread;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;

import java.io.File;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.junit.Test;

/** SynCallback's failure path: a server out of reach is reported as a network error on the handler's thread. */
public class SynCallbackTest extends AppTestCase {

	@Test
	public void unreachableServerIsANetworkErrorOnTheHandlersThread() throws Exception {
		loginAs("13900000001");
		File video = writeMp4(new File(Config.getTempDir(), "net.mp4"), "断");
		HandlerThread thread = new HandlerThread("replies");
		thread.start();
		AtomicReferenceArray<Object> got = new AtomicReferenceArray<>(3);
		server.stop();
		UploadFileHelper.uploadVideo("18", "断网", video.getPath(), new SynCallback(new Handler(thread.getLooper())) {
			@Override
			public void onResult(String res) {
				got.set(2, res);
			}

			@Override
			public void onException(String errorCode, String msg) {
				got.set(0, Thread.currentThread());
				got.set(1, errorCode);
				got.set(2, msg);
			}
		});
		waitFor(() -> got.get(2) != null);
		assertSame(thread, got.get(0));
		assertArrayEquals(new Object[] { Const.EXCEPTION_NET, "网络异常" }, new Object[] { got.get(1), got.get(2) });
		thread.quit();
	}
}
