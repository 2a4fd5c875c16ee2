/*
 * Adapts OkHttp's Callback into three outcomes delivered on a Handler's thread. A response body is
 * read fully and parsed as an ErrorInfo. If code is null, or the body does not parse into that
 * object, the raw body goes to onSuccess; otherwise code and message go to onFailed. Network
 * failures, and exceptions thrown by onSuccess, reach onException(code, message) through a private
 * method that classifies the exception.
 */
package com.fenvoto.niurentang.utils;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.model.ErrorInfo;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;

public abstract class DefaultCallback implements Callback {
	private Handler handler;
	public DefaultCallback(Handler handler){
		this.handler = handler;
	}
	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one.
	 */
	public DefaultCallback(){
		this.handler = new Handler();
	}

	@Override
	public void onResponse(Response res) throws IOException {
		// OkHttp only logs what onResponse throws, so a failed read goes to onFailure.
		final String body;
		try {
			body = res.body().string();
		} catch (IOException e) {
			onFailure(res.request(), e);
			return;
		}
		try {
			// Successful bodies carry no code field, so code stays null. An empty body makes
			// fromJson return null, so error.code throws and the catch below sends the body to
			// onSuccess.
			final ErrorInfo error = new Gson().fromJson(body, ErrorInfo.class);
			if (error.code == null)// 请求成功
			{
				handler.post(new Runnable() {
					public void run() {
						try {
							// A subclass's parse error inside onSuccess is caught here and mapped
							// to a code, instead of escaping on the handler's thread.
							onSuccess(body);
						} catch (Exception e) {
							onException(e);
						}
					};
				});
			} else {// 请求返回错误
				handler.post(new Runnable() {
					public void run() {
						onFailed(error.code, error.message);
					}
				});
			}
		} catch (Exception e) {
			handler.post(new Runnable() {
				public void run() {
					try {
						onSuccess(body);
					} catch (Exception e) {
						onException(e);
					}
				};
			});
		}

	}

	@Override
	public void onFailure(Request request, final IOException e) {
		e.printStackTrace();
		handler.post(new Runnable() {
			public void run() {
				onException(e);
			}
		});
	}

	public abstract void onSuccess(String obj);

	public abstract void onFailed(String code, String message);

	public abstract void onException(String code, String message);

	/**
	 * Maps exception types to a code and message: either JSON exception type becomes
	 * EXCEPTION_JSON, IOException becomes EXCEPTION_NET, and anything else becomes
	 * EXCEPTION_UNKNOW.
	 */
	private void onException(Exception e) {
		if (e instanceof JSONException) {
			onException(Const.EXCEPTION_JSON, "解析异常");
		} else if (e instanceof JsonParseException) {
			onException(Const.EXCEPTION_JSON, "解析异常");
		} else if (e instanceof IOException) {
			onException(Const.EXCEPTION_NET, "网络异常");
		} else {
			onException(Const.EXCEPTION_UNKNOW, "未知异常");
		}
	}
}
