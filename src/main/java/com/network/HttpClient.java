package com.network;

import com.f.core.Engine;

import f.a0;
import f.v;
import f.w;
import f.z;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One shared instance for all tasks. The underlying client is built once, on the first getClient
 * call.
 */
public class HttpClient {
    private static HttpClient instance = null;
    private w client;
    private final v formType = v.c("application/x-www-form-urlencoded; charset=utf-8");
    private final v jsonType = v.c("application/json; charset=utf-8");

    private String baseUrl = "http:";

    private w.b_2 buildClient() {
        w.b_2 b = new w.b_2();
        // Engine.isTouching is read only when the client is first built, so later changes do not
        // affect the cached client.
        if (Engine.isTouching) {
            b.d(false);
            b.a(new HttpInterceptor());
        }
        return b;
    }

    private HttpClient() {

    }

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public z.a_2 newRequest(String url, HashMap<String, String> headers) {
        z.a_2 b = new z.a_2();
        b.h(url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                b.a(key, headers.get(key));
            }
        }
        return b;
    }

    public w getClient() {
        if (client == null) client = buildClient().b();
        return client;
    }

    /**
     * Values are URL-encoded as UTF-8 but keys are not, e.g. {q="a b"} gives "q=a+b". A pair whose
     * value fails to encode, such as a null value, is left out.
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
     * type 1 selects the JSON media type and anything else the form type. Returns null when obj is
     * neither a String nor a HashMap, including null.
     */
    public a0 buildBody(Object obj, int type) {
        a0 response = null;
        String data = "";
        v mediaType = formType;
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
        response = a0.c(mediaType, data);
        return response;
    }
}
