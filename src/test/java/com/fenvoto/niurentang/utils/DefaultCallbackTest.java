/*
 * Posts forms through HttpUtil.postFormUrl with a DefaultCallback whose three methods each assert
 * they run on the main thread and record which route fired. call blocks until one route has fired.
 * An error object in the reply must reach onFailed. A closed port and a body that drops mid-read
 * must both give EXCEPTION_NET. A throw from onSuccess becomes EXCEPTION_JSON for a JSON syntax
 * error and EXCEPTION_UNKNOW for anything else.
 */
package com.fenvoto.niurentang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Const;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Consumer;

import org.junit.Test;

/** DefaultCallback's routes: an error object, a network failure (also one inside the body), a throwing onSuccess. */
public class DefaultCallbackTest extends AppTestCase {

	@Test
	public void anErrorObjectGoesToOnFailedOnTheMainThread() {
		assertEquals("failed USER_WRONG_PASSWORD 密码错误", call(Const.HOST + "service=user&action=loginByLoginId",
				new FormEncodingBuilder().add("loginId", "13900000001@users.example").add("password", "wrong"), s -> { }));
	}

	@Test
	public void failuresBecomeExceptionCodes() throws IOException {
		int closed;
		// Binding port 0 takes a free port. Closing the socket at the end of the block leaves that
		// port with no listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("exception EXCEPTION_NET 网络异常", call("http://127.0.0.1:" + closed + "/api_v3/index.php?service=system&action=ping",
				new FormEncodingBuilder(), s -> { }));
		assertEquals("exception EXCEPTION_NET 网络异常", call(dropsInTheBody(), new FormEncodingBuilder(), s -> { }));
		// Parsing "{" makes Gson throw, and the callback turns that into the JSON exception code.
		assertEquals("exception EXCEPTION_JSON 解析异常", call(Const.HOST + "service=category&action=list", new FormEncodingBuilder(),
				s -> new Gson().fromJson("{", Object.class)));
		// Appending "x" makes parseInt throw NumberFormatException, which falls into the unknown
		// exception code.
		assertEquals("exception EXCEPTION_UNKNOW 未知异常", call(Const.HOST + "service=category&action=list", new FormEncodingBuilder(),
				s -> Integer.parseInt(s + "x")));
	}

	/** Posts the form and returns the route taken with its arguments; onSuccess also runs the given code. */
	private String call(String url, FormEncodingBuilder form, Consumer<String> onSuccess) {
		// A one-element array lets the anonymous callback write the result that call returns.
		String[] heard = new String[1];
		HttpUtil.postFormUrl(url, form, new DefaultCallback() {
			@Override
			public void onSuccess(String body) {
				assertTrue(Looper.getMainLooper().isCurrentThread());
				heard[0] = "success " + body;
				// heard[0] is set before the given code runs. If that code throws, the exception
				// route writes over it.
				onSuccess.accept(body);
			}

			@Override
			public void onFailed(String code, String message) {
				assertTrue(Looper.getMainLooper().isCurrentThread());
				heard[0] = "failed " + code + " " + message;
			}

			@Override
			public void onException(String code, String message) {
				assertTrue(Looper.getMainLooper().isCurrentThread());
				heard[0] = "exception " + code + " " + message;
			}
		});
		waitFor(() -> heard[0] != null);
		return heard[0];
	}
}
