package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.OrderActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.PrefsHelper;

public class OrderAndLoginTest extends AppTestBase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void pendingOrdersAreQueriedAndStayUnpaid() throws Exception {
        PrefsHelper.put(app, "order_data", "first", "order-1");
        PrefsHelper.put(app, "order_data", "second", "order-2");
        startMain();
        waitFor(() -> server.queriedOrders.size() == 2);
        assertTrue(server.queriedOrders.containsAll(List.of("order-1", "order-2")));
        Thread.sleep(100);
        idle();
        assertFalse((Boolean) PrefsHelper.get(app, "ring_data", "pay_result", false));
    }

    @Test
    public void aPaidOrderStoresTheMembershipByItsFee() throws Exception {
        String[][] cases = {{"1990", "0"}, {"6990", "1"}, {"9990", "2"}};
        for (String[] fee : cases) {
            String day = String.valueOf(System.currentTimeMillis());
            app.getSharedPreferences("ring_data", 0).edit().clear().commit();
            PrefsHelper.put(app, "order_data", "id", "order-" + fee[0]);
            server.markPaid("order-" + fee[0], fee[0], "vip" + fee[0].charAt(0) + "-" + day);
            startMain();
            waitFor(() -> (Boolean) PrefsHelper.get(app, "ring_data", "pay_result", false));
            assertEquals(day, PrefsHelper.get(app, "ring_data", "vip_day", ""));
            assertEquals(Integer.parseInt(fee[1]), PrefsHelper.get(app, "ring_data", "save_data", -1));
        }
    }

    private static void member(MainActivity main, int plan, long daysAgo) {
        PrefsHelper.put(main, "ring_data", "pay_result", true);
        PrefsHelper.put(main, "ring_data", "save_data", plan);
        PrefsHelper.put(main, "ring_data", "vip_day", String.valueOf(System.currentTimeMillis() - daysAgo * DAY));
        main.checkVipExpiry();
    }

    @Test
    public void membershipsExpireByTheirPlan() {
        MainActivity main = startMain();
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
        PrefsHelper.put(main, "user_data", "loginType", 1);
        String avatar = "http://203.0.113.10:18040/wp-content/uploads/2025/01/slt-_3_.jpg";
        Message reply = main.wechatHandler.obtainMessage(4);
        Bundle data = new Bundle();
        // the reply as HttpRequester hands it: UTF-8 bytes read with HTTP's default ISO-8859-1
        String json = "{\"nickname\":\"小明\",\"headimgurl\":\"" + avatar + "\"}";
        data.putString("result", new String(json.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        reply.setData(data);
        main.wechatHandler.sendMessage(reply);
        idle();
        assertEquals("小明", PrefsHelper.get(main, "user_data", "nickname", ""));
        assertEquals(avatar, PrefsHelper.get(main, "user_data", "headimgurl", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "showUser".equals(i.getAction())));
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> handled.contains(5));
        assertEquals(new java.io.File("stubs/server/files/slt-_3_.jpg").length(), images.get(0).length);
    }

    @Test
    public void refreshReplyTakesTheNewTokens() {
        MainActivity main = startMain();
        Message reply = main.wechatHandler.obtainMessage(3);
        Bundle data = new Bundle();
        data.putString("result", "{\"openid\":\"o1\",\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"scope\":\"snsapi_userinfo\"}");
        reply.setData(data);
        main.wechatHandler.sendMessage(reply);
        idle();
        assertEquals("o1", main.openId);
        assertEquals("a1", main.accessToken);
        assertEquals("r1", main.refreshToken);
    }

    @Test
    public void tokenBroadcastWithoutTokenAsksNothing() {
        MainActivity main = startMain();
        app.sendBroadcast(new Intent("getAccessToken").putExtra("openId", "o1"));
        idle();
        assertEquals("o1", main.openId);
        assertNull(main.accessToken);
    }
}
