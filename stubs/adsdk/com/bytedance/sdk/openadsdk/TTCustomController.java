/*
 * Stand-in for the ad SDK (not served by any registry here). It holds only the members that the
 * app calls. It has no ads to give: every load reports its error callback, so the code goes on.
 */
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public interface TTCustomController {
    boolean isCanUseLocation();

    LocationProvider getTTLocation();

    boolean isCanUsePhoneState();

    String getDevImei();

    boolean isCanUseAndroidId();

    boolean alist();

    Map userPrivacyConfig();
}
