/*
 * Adapts OkHttp's background callbacks to a Handler: the reply body is read to a string on
 * OkHttp's thread, then onResult runs with it through the handler. A read or network failure is
 * logged and posted through the same handler, where it is turned into an error code and message
 * for onException(String, String). Subclasses supply only those two methods.
 */
package com.fenvoto.niurentang.utils;

import android.os.Handler;

import com.fenvoto.niurentang.Const;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;

public abstract class SynCallback implements Callback {
    /**
     * Must be non-null, since every result and every error is posted through it.
     */
    private Handler handler;

    public SynCallback(Handler handler) {

        this.handler = handler;
    }


    @Override
    public void onResponse(Response response) throws IOException {
        // Read before posting because string() blocks on I/O and the body can be consumed only
        // once. OkHttp only logs what onResponse throws, so a failed read goes to onFailure.
        final String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            onFailure(response.request(), e);
            return;
        }

        System.out.println(response.request().urlString()+"\n"+body);

        // The handler chooses the thread; with a main-thread Handler, onResult may update the UI.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResult(body);
            }
        });
    }

    @Override
    public void onFailure(Request request, final IOException e) {
        e.printStackTrace();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onException(e);

            }
        });
    }

    abstract public void onResult(String res);

    abstract  public void onException(String errorCode,String msg);



    /**
     * Only onFailure calls this, always with an IOException, so the network branch is the one
     * reached; the JSON and unknown branches map other exception types.
     */
    private void onException(Exception e) {
        if (e instanceof JSONException) {
            onException(Const.EXCEPTION_JSON, "解析异常");
          } else if (e instanceof IOException) {
            onException(Const.EXCEPTION_NET, "网络异常");
        }else {
            onException(Const.EXCEPTION_UNKNOW, "未知异常");
        }

    }
}
