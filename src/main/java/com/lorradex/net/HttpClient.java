/*
 * Builds one HttpEngine from a Builder's settings and keeps it for getClient. The Builder holds
 * timeouts in milliseconds, the retry flag, extras, hosts, a DNS resolver and additional
 * interceptors; build passes the Builder to the private constructor, which copies these values
 * into an HttpEngine.Builder. A DropInterceptor is registered ahead of the caller's interceptors,
 * and a CookieStore is created only when retryOnFailure is true.
 */
package com.lorradex.net;

import android.os.Bundle;

import com.lorradex.annotation.ClassTag;
import com.lorradex.cookie.CookieStore;
import com.lorradex.dns.DefaultDnsResolver;
import com.lorradex.dns.DnsResolver;
import com.lorradex.http.HttpEngine;
import com.lorradex.http.HttpInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 网络客户端
 */
@ClassTag(id = {0, 1, 728, 46})
public class HttpClient {

    public HttpEngine client;

    /**
     * 获取网络客户端
     *
     * @return 网络客户端
     */
    public HttpEngine getClient() {
        return client;
    }

    // Non-null only when the Builder's retryOnFailure was true; in that case it is the same store
    // that is attached to the engine.
    public CookieStore cookieJar;

    // Timeouts are passed back as TimeUnit.MILLISECONDS, so the default of 10000 means ten
    // seconds; values assigned directly to the Builder's public fields bypass the checks in
    // toMillisChecked.
    private HttpClient(Builder builder) {
        HttpEngine.Builder clientBuilder = new HttpEngine.Builder().connectTimeout(builder.connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.writeTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(builder.readTimeout, TimeUnit.MILLISECONDS);

        if (builder.retryOnFailure) {
            cookieJar = new CookieStore();
            clientBuilder.cookieStore(cookieJar);
        }

        // Added before the loop below, so it is registered ahead of every caller-supplied
        // interceptor, and those follow in the order they were added to the Builder.
        clientBuilder.addInterceptor(new DropInterceptor());

        if (builder.interceptors != null && builder.interceptors.size() > 0) {
            for (HttpInterceptor interceptor : builder.interceptors) {
                clientBuilder.addInterceptor(interceptor);
            }
        }

        // 添加额外参数
        if (builder.extras != null) {
            clientBuilder.extras(builder.extras);
        }

        // 添加域名
        clientBuilder.hosts(builder.hosts);

        // 设置网络解析
        if (builder.dns == null) {
            // With no resolver set on the Builder, a new DefaultDnsResolver is used.
            clientBuilder.dns(new DefaultDnsResolver());
        } else {
            clientBuilder.dns(builder.dns);
        }

        client = clientBuilder.build();
    }

    /**
     * 构造器
     */
    @ClassTag(id = {0, 1, 728, 33})
    public static final class Builder {

        /**
         * 失败重试
         */
        public boolean retryOnFailure = true;

        /**
         * 额外的网络拦截器参数
         */
        public Bundle extras;

        /**
         * 连接超时时间
         */
        public int connectTimeout = 10000;

        /**
         * 读取超时时间
         */
        public int readTimeout = 10000;

        /**
         * 写入超时时间
         */
        public int writeTimeout = 10000;

        /**
         * dns 解析机制
         */
        public DnsResolver dns;

        /**
         * 支持的域名列表
         */
        public Set<String> hosts;

        /**
         * 拦截器列表
         */
        public final List<HttpInterceptor> interceptors = new ArrayList<>();

        /**
         * 设置是否重试
         *
         * @param retry 是否重试
         * @return builder 构造器
         */
        public Builder setRetryOnFailure(boolean retry) {
            this.retryOnFailure = retry;
            return this;
        }

        /**
         * 设置拦截器
         *
         * @param interceptor 拦截器
         * @return builder 构造器
         */
        public Builder addInterceptor(HttpInterceptor interceptor) {
            // Null is not rejected here and reaches the engine builder unchanged.
            interceptors.add(interceptor);
            return this;
        }

        /**
         * 设置额外的网络拦截器参数
         *
         * @param bundle bundle参数
         * @return builder 构造器
         */
        public Builder setExtras(Bundle bundle) {
            extras = bundle;
            return this;
        }

        /**
         * 设置支持的域名列表
         *
         * @param hosts 域名列表
         * @return builder 构造器
         */
        public Builder setHosts(Set<String> hosts) {
            // The set is stored as given; a null set is still passed to the engine builder, since
            // hosts is applied without a null check.
            this.hosts = hosts;
            return this;
        }

        /**
         * 设置写入超时时间
         *
         * @param timeout 超时时间
         * @return builder 构造器
         */
        public Builder writeTimeoutOf(long timeout, TimeUnit unit) {
            // All three timeout setters go through toMillisChecked, so their error messages all
            // name the value timeout.
            writeTimeout = toMillisChecked("timeout", timeout, unit);
            return this;
        }

        /**
         * 设置连接超时时间
         *
         * @param timeout 超时时间
         * @return builder 构造器
         */
        public Builder connectTimeoutOf(long timeout, TimeUnit unit) {
            connectTimeout = toMillisChecked("timeout", timeout, unit);
            return this;
        }

        /**
         * 设置读取超时时间
         *
         * @param timeout 超时时间
         * @return builder 构造器
         */
        public Builder readTimeoutOf(long timeout, TimeUnit unit) {
            readTimeout = toMillisChecked("timeout", timeout, unit);
            return this;
        }

        /**
         * 超时换算与校验
         *
         * @param name     名字
         * @param duration 时间
         * @param unit     单位
         * @return 结果
         */
        private static int toMillisChecked(String name, long duration, TimeUnit unit) {
            // Rejects negative durations and a null unit, then converts: 3 SECONDS gives 3000; 500
            // MICROSECONDS rounds down to 0 and fails as too small, while 0 in any unit is allowed
            // and gives 0; 30 DAYS is 2,592,000,000 ms, above Integer.MAX_VALUE, and fails as too
            // large.
            if (duration < 0)
                throw new IllegalArgumentException(name + " < 0");
            if (unit == null)
                throw new NullPointerException("unit == null");
            long millis = unit.toMillis(duration);
            if (millis > Integer.MAX_VALUE)
                throw new IllegalArgumentException(name + " too large.");
            if (millis == 0 && duration > 0)
                throw new IllegalArgumentException(name + " too small.");
            return (int) millis;
        }

        public HttpClient build() {
            // Each call creates a new HttpClient and engine from the Builder's current values.
            return new HttpClient(this);
        }
    }
}
