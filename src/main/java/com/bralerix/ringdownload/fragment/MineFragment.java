/*
 * Builds the profile tab. It shows the stored nickname and avatar, the membership label and
 * period, and the title of the phone's current default ringtone. Taps go to the policy pages,
 * settings, local songs, a contact copy, login and the membership order screen. Profile fields are
 * read from the user_data and ring_data preference groups in onStart, and again when a "showUser"
 * broadcast arrives while the view exists. Taps that need an account first check the stored
 * nickname. If it is empty they open the login popup, and its login button leads to a WeChat SDK
 * auth request sent through api.
 */
package com.bralerix.ringdownload.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.activity.LocalSongActivity;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.activity.SettingActivity;
import com.bralerix.ringdownload.activity.WebViewActivity;
import com.bralerix.ringdownload.base.BaseFragment;
import com.bralerix.ringdownload.util.PreferenceHelper;
import com.bralerix.ringdownload.widget.WxLoginPopwindow;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * tvFw and tvYs open the two bundled policy pages; tvName shows the default ringtone title.
     */
    private TextView tvFw, tvYs, tvName;
    private SimpleDraweeView ivHeader;
    private ImageView ivVip;
    /**
     * Clickable rows, all handled in onClick; rlSetting, rlLogin and rlVip may open the login
     * popup instead of their own target.
     */
    private RelativeLayout rlCall, rlLocal, rlSetting, rlLogin, rlVip;
    /**
     * Bundled asset pages shown in WebViewActivity: ruleUrl is opened by the tv_ys tap and
     * agreeUrl by the tv_fw tap.
     */
    private static final String ruleUrl = "file:///android_asset/ys.html";
    private static final String agreeUrl = "file:///android_asset/yh.html";
    /**
     * tvVip's text also acts as state: the rl_vip case in onClick compares it with the non-member
     * label that onStart sets, so that label must stay identical in both places.
     */
    private TextView tvUserName, tvVip, tvDay;
    /**
     * The login popup shown last; each login-gated tap replaces it, and the tv_wx_login case
     * dismisses whichever one is current.
     */
    private WxLoginPopwindow popwindow;
    /**
     * Created in initView with the app id; used only for the install check and the auth request in
     * the tv_wx_login case.
     */
    private IWXAPI api;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, 0);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Created on each view creation, before any click can reach the tv_wx_login case that uses
        // it.
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false);
        tvFw = view.findViewById(R.id.tv_fw);
        tvYs = view.findViewById(R.id.tv_ys);
        rlLogin = view.findViewById(R.id.rl_login);
        tvUserName = view.findViewById(R.id.tv_username);
        ivHeader = view.findViewById(R.id.iv_header);
        tvName = view.findViewById(R.id.tv_name);
        rlVip = view.findViewById(R.id.rl_vip);
        ivVip = view.findViewById(R.id.iv_vip_level);
        tvDay = view.findViewById(R.id.tv_day);
        tvVip = view.findViewById(R.id.tv_vip);
        rlCall = view.findViewById(R.id.rl_call);
        rlSetting = view.findViewById(R.id.rl_setting);
        rlLocal = view.findViewById(R.id.rl_local);
        // The fragment is the single listener, so every row lands in onClick and is told apart by
        // view id.
        rlLocal.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        rlCall.setOnClickListener(this);
        tvFw.setOnClickListener(this);
        tvYs.setOnClickListener(this);
        rlLogin.setOnClickListener(this);
        rlVip.setOnClickListener(this);
        // When no default ringtone is set, or its title is empty, tvName keeps the text it has
        // from the layout.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                RingtoneManager.TYPE_RINGTONE);
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
            String  defaultNme= ringtone.getTitle(getContext());
            if (!TextUtils.isEmpty(defaultNme)){
                tvName.setText(defaultNme);
            }
        }
        // The receiver stays registered from here until onDestroyView, so broadcast refreshes only
        // happen while this view exists.
        mContext.registerReceiver(mReceiver, new IntentFilter("showUser"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // registered with this view in onCreateView, so it goes with it
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Runs each time the fragment becomes visible, so preference changes made while another screen
     * was on top are picked up here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Missing keys fall back to the defaults given, so with nothing stored the tab shows the
        // logged-out text and the default avatar icon.
        String nickName = (String) PreferenceHelper.get(mContext, "user_data",
                "nickname", "");
        if (!TextUtils.isEmpty(nickName)) {
            tvUserName.setText(nickName);
        } else {
            tvUserName.setText("未登录");
        }
        String headUrl = (String) PreferenceHelper.get(mContext, "user_data",
                "headimgurl", "");
        if (!TextUtils.isEmpty(headUrl)) {
            ivHeader.setImageURI(headUrl);
        } else {
            ivHeader.setImageResource(R.mipmap.icon_header);
        }
        // pay_result in ring_data decides the member view. When true, the VIP badge and the period
        // are shown and tvVip gets the member label. Otherwise both are hidden and tvVip gets the
        // label that rl_vip checks for.
        if ((Boolean) PreferenceHelper.get(mContext, "ring_data", "pay_result",
                false)) {
            ivVip.setVisibility(View.VISIBLE);
            tvVip.setText("我的会员");
            tvDay.setVisibility(View.VISIBLE);
            // save_data picks the period text: 0 maps to 30 days, 1 to 180, 2 to 365 and 3 to
            // permanent. A missing key reads as 0, and any other value leaves tvDay's previous
            // text in place.
            int vip = (int) PreferenceHelper.get(mContext, "ring_data", "save_data", 0);
            switch (vip) {
                case 0:
                    tvDay.setText("30天会员");
                    break;
                case 1:
                    tvDay.setText("180天会员");
                    break;
                case 2:
                    tvDay.setText("365天会员");
                    break;
                case 3:
                    tvDay.setText("永久会员");
                    break;
            }
        } else {
            ivVip.setVisibility(View.GONE);
            tvDay.setVisibility(View.GONE);
            tvVip.setText("开通会员");
        }
    }

    /**
     * Repeats the nickname and avatar part of onStart when "showUser" arrives, without touching
     * the membership views.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = PreferenceHelper.get(mContext, "user_data", "nickname", "");
            if (!TextUtils.isEmpty(name)) {
                tvUserName.setText(name);
            } else {
                tvUserName.setText("未登录");
            }
            String url = PreferenceHelper.get(mContext, "user_data", "headimgurl", "");
            if (!TextUtils.isEmpty(url)) {
                ivHeader.setImageURI(url);
            } else {
                ivHeader.setImageResource(R.mipmap.icon_header);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Read once per tap; the setting and login cases gate on it, while the rl_vip case reads
        // the same key again itself.
        String userName = (String) PreferenceHelper.get(mContext, "user_data", "nickname", "");
        switch (v.getId()) {
            case R.id.tv_fw:
                Intent fwIntent = new Intent(getActivity(), WebViewActivity.class);
                // type 1 with a local asset URL and a title; the two policy taps differ only in
                // url and title.
                fwIntent.putExtra("type", 1);
                fwIntent.putExtra("url", agreeUrl);
                fwIntent.putExtra("title", "服务政策");
                startActivity(fwIntent);
                break;
            case R.id.tv_ys:
                Intent ysIntent = new Intent(getActivity(), WebViewActivity.class);
                ysIntent.putExtra("type", 1);
                ysIntent.putExtra("url", ruleUrl);
                ysIntent.putExtra("title", "隐私协议");
                startActivity(ysIntent);
                break;
            case R.id.rl_setting:
                // Settings need a stored nickname; without one, the login popup is shown centred
                // over the whole window instead.
                if (TextUtils.isEmpty(userName)) {
                    popwindow = new WxLoginPopwindow(getActivity(), MineFragment.this);
                    popwindow.showAtLocation(getActivity().getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                    // Sets the window alpha back to fully opaque when the popup closes; the same
                    // listener is attached in each of the three places the popup is built.
                    popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popwindow.backgroundAlpha(getActivity(), 1f);
                        }
                    });
                } else {
                    Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(settingIntent);
                }
                break;
            case R.id.rl_call:
                // Uses the older android.text clipboard, which takes plain text; the fixed contact
                // string is copied and confirmed with a long toast.
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText("contact@example.com");
                Toast.makeText(mContext,"复制成功",Toast.LENGTH_LONG).show();
                break;
            case R.id.rl_local:
                Intent localIntent = new Intent(getActivity(), LocalSongActivity.class);
                startActivity(localIntent);
                break;
            case R.id.rl_login:
                // Stores 0 as loginType before anything else, and the rl_vip case stores 1, so
                // user_data records which of the two rows last started a login.
                PreferenceHelper.put(mContext, "user_data", "loginType", 0);
                if (TextUtils.isEmpty(userName)) {
                    //显示弹出框
                    popwindow = new WxLoginPopwindow(getActivity(), MineFragment.this);
                    popwindow.showAtLocation(getActivity().getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                    popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popwindow.backgroundAlpha(getActivity(), 1f);
                        }
                    });
                } else {
                    Toast.makeText(mContext, "已登录账号：" + userName, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_vip:
                // Acts only while the non-member label from onStart is shown; for members the tap
                // does nothing.
                if ("开通会员".equals(tvVip.getText().toString())) {
                    PreferenceHelper.put(mContext, "user_data", "loginType", 1);
                    String nickName = (String) PreferenceHelper.get(mContext, "user_data", "nickname", "");
                    // Users with a stored nickname go straight to OrderActivity; others get the
                    // login popup first.
                    if (TextUtils.isEmpty(nickName)) {
                        //显示弹出框
                        popwindow = new WxLoginPopwindow(getActivity(), MineFragment.this);
                        popwindow.showAtLocation(getActivity().getWindow().getDecorView(),
                                Gravity.CENTER, 0, 0);
                        popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popwindow.backgroundAlpha(getActivity(), 1f);
                            }
                        });
                    } else {
                        Intent orderIntent1 = new Intent(getActivity(), OrderActivity.class);
                        startActivity(orderIntent1);
                    }
                }
                break;
            // No view bound in initView has this id, so this case relies on popwindow already
            // having been built; it closes that popup and then starts WeChat authorization.
            case R.id.tv_wx_login:
                //发起微信操作
                popwindow.dismiss();
                // Without the WeChat app installed the request cannot be handled, so the tap ends
                // with a toast and onClick returns early.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                    return;
                }
                final SendAuth.Req req = new SendAuth.Req();
                // snsapi_userinfo asks for access to the user's profile; the state string comes
                // back with the auth response so the two can be matched.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                api.sendReq(req);
                break;
        }
    }
}
