/*
 * Receives WeChat SDK callbacks: onCreate passes its intent to the SDK, which then calls onReq or
 * onResp. A successful sign-in reply's code is sent to the WeChat token endpoint through
 * HttpRequester. tokenHandler then turns the JSON reply into the "getAccessToken" broadcast.
 */
package com.bralerix.ringdownload.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import util.HttpRequester;

/**
 * WeChat hands its replies to this activity. An accepted sign-in's code is exchanged for the
 * access token, which goes to MainActivity as the "getAccessToken" broadcast; the activity closes
 * on every reply.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI wxApi;

    /**
     * Expects the reply text under the "result" key of the message's Bundle. If openid,
     * access_token, refresh_token or scope is missing, the JSONException is logged and nothing is
     * broadcast.
     */
    public Handler tokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject json = new JSONObject(msg.getData().getString("result"));
                Intent intent = new Intent("getAccessToken");
                intent.putExtra("openId", json.getString("openid"));
                intent.putExtra("accessToken", json.getString("access_token"));
                intent.putExtra("refreshToken", json.getString("refresh_token"));
                intent.putExtra("scope", json.getString("scope"));
                // Sent through the application context, since the activity itself finishes right
                // after starting the request.
                getApplicationContext().sendBroadcast(intent);
            } catch (JSONException e) {
                Log.e("RingApp", "access_token reply without a token: " + msg.getData().getString("result"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent returns false when the intent is not a WeChat callback, and then the
        // activity closes at once.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only an authorization reply with ERR_OK starts the exchange. Cancelled or denied
        // sign-ins and other reply types go straight to finish.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            HttpRequester.requestText(tokenHandler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    "YOUR_WECHAT_AUTH_APP_ID", "YOUR_WECHAT_AUTH_APP_SECRET", ((SendAuth.Resp) resp).code), 1);
        }
        finish();
    }
}
