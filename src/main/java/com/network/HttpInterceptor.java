package com.network;

import f.b0;
import f.u;

import java.io.IOException;

/**
 * Forwards each request unchanged. HttpClient installs it only when Engine.isTouching is set.
 */
public class HttpInterceptor implements u {

    @Override
    public b0 intercept(u.a_2 chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
