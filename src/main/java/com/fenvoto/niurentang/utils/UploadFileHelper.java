/*
 * Uploads a local video file in one multipart POST that bundles four numbered service calls:
 * create a media entry, create an upload token, send the file bytes under that token, then attach
 * the token to the entry. Later calls refer to earlier results through placeholders such as
 * {2:result:id}, which the server fills in, so the step numbers and placeholders must stay in
 * step. The request is queued on the shared client, and the caller's callback gets the outcome
 * asynchronously.
 */
package com.fenvoto.niurentang.utils;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

public class UploadFileHelper {
	public static void uploadVideo(String cid, String fileName, String filePath, Callback callback) {
		File file = new File(filePath);
		// The file is read only when the request body is written, not here.
		RequestBody fileRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

		RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("1:service", "media")
				.addFormDataPart("1:action", "add")
				.addFormDataPart("1:entry:objectType", "KalturaMediaEntry")
				.addFormDataPart("1:entry:name", fileName)
				.addFormDataPart("1:entry:categoriesIds", cid)
				.addFormDataPart("1:entry:mediaType", "1")
				.addFormDataPart("1:entry:sourceType", "1")
				.addFormDataPart("2:service", "uploadToken")
				.addFormDataPart("2:action", "add")
				.addFormDataPart("3:service", "uploadToken")
				.addFormDataPart("3:action", "upload")
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"3:fileData\";filename=\"" + file.getName() + "\""), fileRequestBody)
				.addFormDataPart("3:uploadTokenId", "{2:result:id}")
				.addFormDataPart("4:service", "media")
				.addFormDataPart("4:action", "addcontent")
				.addFormDataPart("4:entryId", "{1:result:id}")
				.addFormDataPart("4:resource:objectType", "KalturaUploadedFileTokenResource")
				.addFormDataPart("4:resource:token", "{2:result:id}")
				.build();

		Request request = new Request.Builder().url(Const.HOST + "service=multirequest&action=null" + "&ks=" + Config.ks).post(requestBody).build();

		Call call = HttpUtil.mOkHttpClient.newCall(request);
		call.enqueue(callback);
	}

}
