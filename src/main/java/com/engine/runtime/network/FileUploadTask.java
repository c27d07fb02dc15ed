package com.engine.runtime.network;

import com.f.a.storage.FileCache;
import com.f.core.JsonListener;
import com.network.CallbackTask;
import com.network.HttpClient;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one local file (a path as FileCache reads it, such as a capture path) to a URL as a
 * multipart form POST, on a background thread. The result is {status, data}: 200 and the response
 * text, or -1 when the file is missing or the request fails. The inherited update delivers it.
 */
public class FileUploadTask extends CallbackTask {

    private String url;
    private String path;
    private HashMap<String, String> headers;

    public FileUploadTask(String url, String path, JsonListener listener, HashMap<String, String> headers) {
        this.listener = listener;
        this.url = url;
        this.path = path;
        this.headers = headers;
    }

    private void upload() {
        try {
            result.put("status", -1);
            byte[] bytes = FileCache.getInstance().readBytes(path);
            if (bytes == null || url == null || url.length() <= 0) return;
            // The part's file name is the last path segment without its "?v=" version.
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.contains("?v=")) name = name.substring(0, name.indexOf("?v="));
            RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", name, file).build();
            Request request = HttpClient.getInstance().newRequest(url, headers).post(body).build();
            Response response = HttpClient.getInstance().getClient().newCall(request).execute();
            String data = response.body().string();
            if (response.isSuccessful()) {
                result.put("status", 200);
                result.put("data", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (started)
            return;
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
                finished = true;
            }
        }).start();
    }
}
