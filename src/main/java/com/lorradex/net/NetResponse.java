/*
 * Carries the outcome of one network request. Status, code, url, headers, message and the two
 * timestamps are fixed by a constructor, while the payload fields (file, body, contentType, source
 * and charset) start null and are filled in through setters after construction. error is set by
 * the second constructor or by direct field access.
 */
package com.lorradex.net;

import com.lorradex.annotation.ClassTag;
import com.lorradex.http.ResponseSource;

import java.io.File;
import java.util.Map;

/**
 * 返回结果
 */
@ClassTag(id = {0, 1, 728, 18})
public class NetResponse {

    /**
     * 网络请求的结果
     */
    public final boolean successful;

    /**
     * 网络请求的返回码
     */
    public final int code;

    /**
     * 请求的接口
     */
    public final String url;

    /**
     * 返回消息的文本内容
     */
    public final String message;

    /**
     * 本次网络请求结束时间
     */
    public final long endTime;

    /**
     * 本次网络请求开始时间
     */
    public final long startTime;

    /**
     * 本次网络请求错误信息
     */
    public Throwable error;

    /**
     * 获取本次网络请求耗时
     *
     * @return 本次网络请求耗时
     */
    public long getDuration() {
        // Difference of the two stored times, in whatever unit the caller used for both: a start
        // of 1000 and an end of 1250 give 250.
        return endTime - startTime;
    }

    /**
     * 接口返回的headers
     */
    public final Map<String, String> headers;
    /**
     * 文件数据
     */
    public File file = null;
    /**
     * 字节型数据
     */
    public byte[] body = null;
    /**
     * 请求得到的类型
     */
    public String contentType = null;

    /**
     * 返回源数据
     */
    public ResponseSource source = null;

    // Null until setCharset is called; nothing here derives it from contentType.
    public String charset;

    // Arguments come as endTime before startTime, and passing them the other way round makes
    // getDuration negative; error stays null with this constructor.
    public NetResponse(boolean successful, int code, String url, Map<String, String> headers, String message, long endTime, long startTime) {
        this.successful = successful;
        this.code = code;
        this.url = url;
        // The map is stored as passed, so later changes by the caller show through getHeaders.
        this.headers = headers;
        this.message = message;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    public NetResponse(boolean successful, int code, String url, Map<String, String> headers,
                       String message, long endTime,
                       long startTime, Throwable error) {
        this.successful = successful;
        this.code = code;
        this.url = url;
        this.headers = headers;
        this.message = message;
        this.endTime = endTime;
        this.startTime = startTime;
        // The Throwable given here is what getError returns.
        this.error = error;
    }

    /**
     * 获取起始时间
     *
     * @return 起始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取字符集
     *
     * @return 字符集
     */
    public String getCharset() {
        return charset;
    }

    /**
     * 获取地址
     *
     * @return 地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取请求过程产生的异常
     *
     * @return 请求过程产生的异常
     */
    public Throwable getError() {
        return error;
    }

    /**
     * 获取消息
     *
     * @return 消息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 获取字节型数据
     *
     * @return 字节型数据
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * 获取请求返回码
     *
     * @return 返回码
     */
    public int getCode() {
        return code;
    }

    /**
     * 检查请求是否成功
     *
     * @return 是否成功
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * 获取请求得到的类型
     *
     * @return 请求得到的类型
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取接口返回的headers
     *
     * @return headers
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 获取文件数据
     *
     * @return 文件数据
     */
    public File getFile() {
        return file;
    }

    /**
     * 获取源数据
     *
     * @return 源数据
     */
    public ResponseSource getSource() {
        return source;
    }

    /**
     * 获取结束时间
     *
     * @return 结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 设置文件
     *
     * @param file 文件
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * 设置类型
     *
     * @param contentType MIME类型
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 设置字节型数据
     *
     * @param body 字节型数据
     */
    public void setBody(byte[] body) {
        // The array is kept by reference, so the caller and getBody share the same bytes.
        this.body = body;
    }

    /**
     * 设置响应源
     *
     * @param source 响应源
     */
    public void setSource(ResponseSource source) {
        this.source = source;
    }

    /**
     * 设置字符集
     *
     * @param charset 字符集
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
}
