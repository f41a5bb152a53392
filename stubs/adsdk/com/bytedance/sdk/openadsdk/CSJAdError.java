/*
 * Stand-in for the ad SDK (not served by any registry here). It holds only the members that the
 * app calls. It has no ads to give: every load reports its error callback, so the code goes on.
 */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
