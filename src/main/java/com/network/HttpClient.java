/*
 * Builds OkHttp requests and bodies through one lazily created shared instance, which also holds a
 * single OkHttpClient. Callers take a Request.Builder from newRequest and, optionally, a body from
 * buildBody. They then execute calls on getClient, which builds the client on first use under the
 * instance lock.
 */
package com.network;

import com.f.core.Engine;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class HttpClient {
    private static HttpClient instance = null;
    private OkHttpClient client;
    private final MediaType formType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    private String baseUrl = "http:";

    private OkHttpClient.Builder buildClient() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // Engine.interceptHttp is read only when the client is first built, so later changes do not
        // affect the cached client.
        if (Engine.interceptHttp) {
            b.retryOnConnectionFailure(false);
            b.addInterceptor(new HttpInterceptor());
        }
        return b;
    }

    private HttpClient() {

    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public Request.Builder newRequest(String url, HashMap<String, String> headers) {
        Request.Builder b = new Request.Builder();
        b.url(url);
        if (headers != null) {
            // addHeader appends rather than replaces, so each map entry becomes its own header
            // line.
            for (String key : headers.keySet()) {
                b.addHeader(key, headers.get(key));
            }
        }
        return b;
    }

    public synchronized OkHttpClient getClient() {
        if (client == null) client = buildClient().build();
        return client;
    }

    /**
     * Values are URL-encoded but keys are not, and pairs are joined with & in HashMap order; for
     * example, {q="a b"} gives q=a+b. A null value makes encode throw, and that entry is left out.
     */
    public String encodeParams(HashMap<String, String> params) {
        if (params == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
            try {
                String key = it.next();
                String value = URLEncoder.encode(params.get(key), "utf-8");
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key + "=" + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * type 1 selects the JSON media type and any other value the form type. A String is sent as it
     * is, and a HashMap is form-encoded whatever the type. Any other object, null included, gives
     * a null body.
     */
    public RequestBody buildBody(Object obj, int type) {
        RequestBody response = null;
        String data = "";
        MediaType mediaType = formType;
        if (type == 1) {
            mediaType = jsonType;
        }
        if (obj instanceof String) {
            data = (String) obj;
        } else if (obj instanceof HashMap<?, ?>) {
            data = encodeParams((HashMap<String, String>) obj);
        } else {
            return null;
        }
        response = RequestBody.create(mediaType, data);
        return response;
    }
}
