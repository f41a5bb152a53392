/*
 * Aborts a request with an IOException when the KeyFilter registered under its String tag accepts
 * networkFinal; otherwise the chain proceeds. The filter is looked up before its registration is
 * removed, so each registration is used up by the first request with that tag that reaches this
 * interceptor, whether or not it drops that request.
 */
package com.lorradex.net;

import com.lorradex.annotation.ClassTag;
import com.lorradex.http.HttpInterceptor;
import com.lorradex.http.HttpRequest;
import com.lorradex.http.HttpResponse;

import java.io.IOException;

/**
 * 请求取消接口拦截器
 */
@ClassTag(id = {0, 1, 728, 55})
public class DropInterceptor implements HttpInterceptor {

    @Override
    public HttpResponse intercept(HttpInterceptor.Chain chain) throws IOException {
        HttpRequest request = chain.request();
        KeyFilter filter = request == null ? null : ListenerRegistry.find(request.tag());
        if (request != null) {
            ListenerRegistry.unregister(request.tag());
        }
        if (filter == null) {
            return chain.proceed(request);
        }
        // 过滤器接受 networkFinal 时丢弃该请求
        if (filter.accept("networkFinal")) {
            throw new IOException("request_drop_intercept");
        }
        return chain.proceed(request);
    }
}
