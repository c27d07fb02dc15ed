/*
 * Runs one GET or POST, or reads a cached copy, and leaves the outcome in result as status and
 * data for the polling update inherited from CallbackTask. start either fills result from
 * FileCache synchronously or starts a thread that calls doGet or doPost. Both build their request
 * through HttpClient and pass the response to handleResponse. handleResponse parses the body
 * according to responseType and can store the raw text back to the cache. finished is set last, so
 * the listener sees a complete result.
 */
package com.network;

import com.f.core.JsonListener;
import com.f.a.storage.FileCache;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class RequestTask extends CallbackTask {

    private String url;
    private int method;
    private int responseType;
    private Object params;
    private HashMap<String, String> headers;

    private boolean useCache;

    public RequestTask(String url, int method, int responseType, JsonListener listener, Object params, HashMap<String, String> headers, boolean useCache) {
        this.listener = listener;
        this.url = url;
        this.method = method;
        this.responseType = responseType;
        this.params = params;
        this.headers = headers;
        this.useCache = useCache;
    }

    private void handleResponse(Response response) {
        try {
            // Defaults to status -1 with null data. They are overwritten only when the response
            // passes the check below and, for responseType 2, its body parses.
            result.put("status", -1);
            // org.json's put with null removes the key, so a failed request leaves no data entry
            // at all.
            result.put("data", null);
            if (response.isSuccessful()) {
                String data = response.body().string();
                // responseType 1 keeps the body as a string and 2 parses it as JSON; any other
                // value still sets status 200 with data left absent.
                if (responseType == 1) {
                    result.put("data", data);
                } else if (responseType == 2) {
                    JSONObject json = new JSONObject(data);
                    result.put("data", json);
                }
                result.put("status", 200);
                // The raw body text is cached, not the parsed form, and only after a type 2 body
                // has parsed, so loadFromCache can parse it again the same way.
                if (useCache) FileCache.getInstance().saveFile(url, data.getBytes(), false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors handleResponse for cached bytes: responseType 1 and 2 give string and JSON data, and
     * other types give status 200 with no data.
     */
    private void loadFromCache() {
        try {
            result.put("status", -1);
            result.put("data", null);
            byte[] data = FileCache.getInstance().readBytes(url);
            // Missing or empty cached bytes, or for responseType 2 bytes that do not parse, leave
            // status -1.
            if (data != null && data.length > 0) {
                String str = new String(data);
                if (responseType == 1) {
                    result.put("data", str);
                } else if (responseType == 2) {
                    JSONObject json = new JSONObject(str);
                    result.put("data", json);
                }
                result.put("status", 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reset() {
        super.reset();
        params = null;
    }

    public void start() {
        if (started)
            return;
        started = true;
        // A cache hit completes on the caller's thread with no request, so the next update
        // delivers it.
        if (useCache && FileCache.getInstance().isCached(url)) {
            loadFromCache();
            finished = true;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays -1 unless handleResponse gets an answer, e.g. for an empty URL or a
                    // request that throws.
                    result.put("status", -1);
                } catch (Exception e) {
                }
                if (url != null && url.length() > 0) {
                    // 0: GET, 1: POST
                    if (method == 0) {
                        doGet();
                    } else if (method == 1) {
                        doPost();
                    }
                }
                // Set even for an empty URL or a method other than 0 or 1, so the listener still
                // receives the status -1 put above.
                finished = true;
            }
        }).start();
    }

    public void doGet() {
        String requestUrl = url;
        if (params != null && params instanceof HashMap<?, ?>) {
            HashMap<String, String> p = (HashMap<String, String>) params;
            if (p.size() > 0) {
                StringBuffer sb = new StringBuffer();
                Set<String> keys = p.keySet();
                for (String key : keys) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(key);
                    sb.append("=");
                    sb.append(p.get(key));
                }
                // Values are appended unencoded. A URL that already has a query gets &, and
                // otherwise ? is added; for example, /p?x=1 with {a=2} becomes /p?x=1&a=2.
                requestUrl = url.contains("?") ? (requestUrl + "&") : (requestUrl + "?");
                requestUrl += sb.toString();
            }
        }
        try {
            Request request = HttpClient.getInstance().newRequest(requestUrl, headers).build();
            Response response = HttpClient.getInstance().getClient().newCall(request).execute();
            handleResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doPost() {
        try {
            boolean isJson = false;
            // A Content-Type header with any value switches a String or HashMap body to the JSON
            // media type.
            if (headers != null && headers.containsKey("Content-Type")) {
                isJson = true;
            }
            // params that are neither a String nor a HashMap give a null body from buildBody.
            RequestBody body = HttpClient.getInstance().buildBody(params, isJson ? 1 : 0);
            Request.Builder req = HttpClient.getInstance().newRequest(url, headers);
            req.post(body);
            Request request = req.build();
            Response response = HttpClient.getInstance().getClient().newCall(request).execute();
            handleResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
