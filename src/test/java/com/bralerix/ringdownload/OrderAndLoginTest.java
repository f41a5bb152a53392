/*
 * Covers membership and WeChat sign-in against RingServer. Pending order ids stored in order_data
 * are queried at startup, a paid order's fee decides the plan kept in ring_data, and plans expire
 * by age. The sign-in reply runs from WXEntryActivity through the token calls to the stored user
 * and the mine tab. Replies come back on other threads, so tests use waitFor rather than a single
 * idle.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import res.ViewIds;
import util.PrefsHelper;

public class OrderAndLoginTest extends AppTestBase {

    /**
     * 86,400,000 ms. The long literal keeps day arithmetic from overflowing int: 5000 days is
     * 432,000,000,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void pendingOrdersAreQueriedAndStayUnpaid() throws Exception {
        // Two pending ids stored under different keys, and both must be queried.
        PrefsHelper.put(app, "order_data", "first", "order-1");
        PrefsHelper.put(app, "order_data", "second", "order-2");
        startMain();
        waitFor(() -> server.queriedOrders.size() == 2);
        assertTrue(server.queriedOrders.containsAll(List.of("order-1", "order-2")));
        // Gives the unpaid replies time to arrive, then checks that they set no membership.
        Thread.sleep(100);
        idle();
        assertFalse((Boolean) PrefsHelper.get(app, "ring_data", "pay_result", false));
    }

    @Test
    public void aPaidOrderStoresTheMembershipByItsFee() throws Exception {
        // Each pair is a fee and the plan index it must store: 1990 gives 0, 6990 gives 1 and 9990
        // gives 2.
        String[][] cases = {{"1990", "0"}, {"6990", "1"}, {"9990", "2"}};
        for (String[] fee : cases) {
            String day = String.valueOf(System.currentTimeMillis());
            // Clears membership between cases, so each pay_result comes from that case's order.
            app.getSharedPreferences("ring_data", 0).edit().clear().commit();
            PrefsHelper.put(app, "order_data", "id", "order-" + fee[0]);
            // The paid reply carries a value such as vip1- followed by the current millis, and the
            // app must store the part after the dash as vip_day.
            server.markPaid("order-" + fee[0], fee[0], "vip" + fee[0].charAt(0) + "-" + day);
            startMain();
            waitFor(() -> (Boolean) PrefsHelper.get(app, "ring_data", "pay_result", false));
            assertEquals(day, PrefsHelper.get(app, "ring_data", "vip_day", ""));
            assertEquals(Integer.parseInt(fee[1]), PrefsHelper.get(app, "ring_data", "save_data", -1));
        }
    }

    /**
     * Stores an active membership of the given plan that started daysAgo days before now, then
     * runs the expiry check directly.
     */
    private static void member(MainActivity main, int plan, long daysAgo) {
        PrefsHelper.put(main, "ring_data", "pay_result", true);
        PrefsHelper.put(main, "ring_data", "save_data", plan);
        PrefsHelper.put(main, "ring_data", "vip_day", String.valueOf(System.currentTimeMillis() - daysAgo * DAY));
        main.checkVipExpiry();
    }

    @Test
    public void aRedeemedLifetimeMembershipStartsTheMainScreen() {
        // what OrderActivity's redeemed code leaves: no vip_day
        PrefsHelper.put(app, "ring_data", "pay_result", true);
        // Plan 2 with no vip_day must survive startup without being cleared.
        PrefsHelper.put(app, "ring_data", "save_data", 2);
        MainActivity main = startMain();
        assertTrue(main.recommendFragment.isVisible());
        assertEquals(true, PrefsHelper.get(app, "ring_data", "pay_result", false));
    }

    @Test
    public void membershipsExpireByTheirPlan() {
        MainActivity main = startMain();
        // Each row is plan, age in days and whether it is still paid: plan 0 ends between 29 and
        // 31 days, plan 1 between 364 and 366, and plan 2 is still active after 5000 days.
        long[][] cases = {{0, 29, 1}, {0, 31, 0}, {1, 364, 1}, {1, 366, 0}, {2, 5000, 1}};
        for (long[] c : cases) {
            member(main, (int) c[0], c[1]);
            assertEquals("plan " + c[0] + " after " + c[1] + " days", c[2] == 1,
                    PrefsHelper.get(main, "ring_data", "pay_result", false));
        }
    }

    @Test
    public void userInfoReplyStoresTheUserAndOpensTheVipScreen() throws Exception {
        MainActivity main = startMain();
        List<Integer> handled = new CopyOnWriteArrayList<>();
        List<byte[]> images = new CopyOnWriteArrayList<>();
        // Subclasses the activity's inner handler to record every message id and image payload,
        // then defers to the real handling.
        main.wechatHandler = main.new WechatResponseHandler() {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
                if (msg.getData().getByteArray("imgdata") != null) {
                    images.add(msg.getData().getByteArray("imgdata"));
                }
                super.handleMessage(msg);
            }
        };
        // loginType 1 is what the order row leaves behind, and with it the reply ends in
        // OrderActivity.
        PrefsHelper.put(main, "user_data", "loginType", 1);
        String avatar = "http://203.0.113.10:18040/wp-content/uploads/2025/01/slt-_3_.jpg";
        // Message 4 is the user-info reply, and the avatar fetch that follows comes back as
        // message 5 with imgdata.
        Message reply = main.wechatHandler.obtainMessage(4);
        Bundle data = new Bundle();
        // the reply as HttpRequester hands it: UTF-8 bytes read with HTTP's default ISO-8859-1
        String json = "{\"nickname\":\"小明\",\"headimgurl\":\"" + avatar + "\"}";
        // "小明" is six UTF-8 bytes, so it arrives as six Latin-1 characters that the handler must
        // turn back into two.
        data.putString("result", new String(json.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        reply.setData(data);
        main.wechatHandler.sendMessage(reply);
        idle();
        assertEquals("小明", PrefsHelper.get(main, "user_data", "nickname", ""));
        assertEquals(avatar, PrefsHelper.get(main, "user_data", "headimgurl", ""));
        // The handler must broadcast showUser after storing the user.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "showUser".equals(i.getAction())));
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> handled.contains(5));
        // The image must be exactly as long as the served file, so the bytes arrive whole.
        assertEquals(new java.io.File("stubs/server/files/slt-_3_.jpg").length(), images.get(0).length);
    }

    @Test
    public void tokenBroadcastWithoutTokenAsksNothing() {
        MainActivity main = startMain();
        app.sendBroadcast(new Intent("getAccessToken").putExtra("openId", "o1"));
        idle();
        // The openId from the broadcast is stored, and accessToken stays null.
        assertEquals("o1", main.openId);
        assertNull(main.accessToken);
    }

    /** Does the WeChat app's part: hands WXEntryActivity its reply to the sign-in request. */
    private WXEntryActivity wechatReplies(int errCode, String code) {
        // Builds the sign-in response with the given error code and authorization code.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // Sends the response into the app through the SDK, which starts the entry activity; the
        // started intent is then used to build WXEntryActivity.
        MMessageActV2.send(app, args);
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void weChatSignInShowsTheUserOnTheMineTab() throws Exception {
        MainActivity main = startMain();
        main.findViewById(ViewIds.tabMine).performClick();
        idle();
        String avatar = "http://203.0.113.10:18040/wp-content/uploads/2025/01/slt-_2_.jpg";
        server.wechatCalls.clear();
        // A token lifetime of 0 forces the refresh step.
        server.registerWechatUser("code-1", "小红", avatar, 0); // its first token has expired
        // The entry activity finishes right after passing on the reply.
        assertTrue(wechatReplies(BaseResp.ErrCode.ERR_OK, "code-1").isFinishing());
        waitFor(() -> "小红".equals(main.mineFragment.nicknameText.getText().toString()));
        assertEquals(avatar, PrefsHelper.get(app, "user_data", "headimgurl", ""));
        // Expected call order: exchange the code, check the token, refresh it because it has
        // expired, then fetch the user info.
        assertEquals(List.of("/sns/oauth2/access_token", "/sns/auth", "/sns/oauth2/refresh_token", "/sns/userinfo"),
                server.wechatCalls);
    }

    @Test
    public void aCancelledSignInOnlyClosesTheEntry() throws Exception {
        startMain();
        server.wechatCalls.clear();
        // A cancelled reply still finishes the entry, but it makes no server call and sends no
        // getAccessToken broadcast.
        assertTrue(wechatReplies(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        // The sleep and idle give any background call time to show up before the checks.
        Thread.sleep(100);
        idle();
        assertTrue(server.wechatCalls.isEmpty());
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "getAccessToken".equals(i.getAction())));
    }
}
