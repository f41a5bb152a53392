/*
 * Shows the account page: the nickname and avatar from the "user_data" preferences, the membership
 * state from "ring_data", and the title of the device's default ringtone. Taps on its rows lead to
 * login, ordering, settings, local songs and two web pages. onCreateView inflates the layout and
 * sets up the top bar, then bindViews finds the views, makes this fragment their click listener
 * and registers userReceiver for "showUser"; onDestroyView unregisters that receiver. onStart and
 * userReceiver fill the nickname and avatar from the same preference keys. A ShareDialog popup
 * asks for login, and its WeChat button is handled in onClick, which sends an OAuth request
 * through the WeChat OpenSDK.
 */
package app.ringtone.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.ringdownload.activity.LocalSongActivity;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.activity.SettingActivity;
import com.bralerix.ringdownload.activity.WebViewActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import base.BaseFragment;
import util.PrefsHelper;
import dialog.ShareDialog;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    public TextView nicknameText;
    public SimpleDraweeView avatarView;
    public TextView memberTypeText;
    public TextView memberStatusText;
    public ImageView vipIcon;
    public TextView ringtoneTitle;
    public RelativeLayout loginLayout;
    public RelativeLayout membershipLayout;
    public RelativeLayout settingsLayout;
    public RelativeLayout localSongLayout;
    public TextView policyText;
    public TextView privacyText;
    /**
     * A new ShareDialog is stored here each time a login prompt opens. The wechatLoginButton
     * branch of onClick dismisses whichever popup is current, so a popup must have been shown
     * before that branch runs.
     */
    public ShareDialog loginPopup;
    /**
     * Created in bindViews with the registration flag false. onClick's wechat branch uses it to
     * check that the app is installed and to send the auth request.
     */
    public IWXAPI wxApi;

    /**
     * Uses the same keys and fallbacks as onStart: an empty nickname shows the not-logged-in
     * label, and an empty head image URL shows the default avatar drawable. Registered without a
     * Handler, so it runs on the main thread and can set the views directly.
     */
    public BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MineFragment.this.context is needed here because the onReceive parameter, also named
            // context, hides the fragment's field.
            String nickname = (String) PrefsHelper.get(MineFragment.this.context, "user_data", "nickname", "");
            if (!TextUtils.isEmpty(nickname)) {
                nicknameText.setText(nickname);
            } else {
                nicknameText.setText("未登录");
            }
            String headImgUrl = (String) PrefsHelper.get(MineFragment.this.context, "user_data", "headimgurl", "");
            if (!TextUtils.isEmpty(headImgUrl)) {
                avatarView.setImageURI(headImgUrl);
            } else {
                avatarView.setImageResource(DrawableIds.defaultAvatar);
            }
        }
    };

    private void bindViews(View rootView) {
        // Created while the views are bound, before any tap can arrive, because onClick's wechat
        // branch uses it without creating it.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        policyText = rootView.findViewById(ViewIds.policyText);
        privacyText = rootView.findViewById(ViewIds.privacyText);
        loginLayout = rootView.findViewById(ViewIds.loginLayout);
        nicknameText = rootView.findViewById(ViewIds.nicknameText);
        avatarView = rootView.findViewById(ViewIds.avatarImage);
        ringtoneTitle = rootView.findViewById(ViewIds.ringtoneTitleText);
        membershipLayout = rootView.findViewById(ViewIds.membershipLayout);
        vipIcon = rootView.findViewById(ViewIds.vipIcon);
        memberTypeText = rootView.findViewById(ViewIds.memberTypeText);
        memberStatusText = rootView.findViewById(ViewIds.memberStatusText);
        settingsLayout = rootView.findViewById(ViewIds.settingsLayout);
        localSongLayout = rootView.findViewById(ViewIds.localSongLayout);
        // All six views send taps to the same onClick, which tells them apart by view id.
        localSongLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        policyText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        membershipLayout.setOnClickListener(this);

        // 获取当前铃声Uri
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
        // getActualDefaultRingtoneUri gives null when no default ringtone is set. In that case, or
        // when the title is empty, ringtoneTitle keeps the text it got from the layout.
        if (ringtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ringtoneUri);
            String title = ringtone.getTitle(getContext());
            if (!TextUtils.isEmpty(title)) {
                ringtoneTitle.setText(title);
            }
        }

        // The receiver is registered after the views are bound, because onReceive writes to
        // nicknameText and avatarView; onDestroyView unregisters it with those views.
        context.registerReceiver(userReceiver, new IntentFilter("showUser"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration at the end of bindViews. bindViews runs once per onCreateView,
        // so every view creation registers once and every view destruction unregisters once.
        context.unregisterReceiver(userReceiver);
    }

    @Override
    public void onClick(View v) {
        // Read once for the whole click. The login and settings branches use it to choose between
        // showing the login popup and going ahead.
        String nickname = (String) PrefsHelper.get(context, "user_data", "nickname", "");
        int id = v.getId();
        if (id == ViewIds.loginLayout) {
            // loginType records which row asked for login: 0 for this row, 1 for the membership
            // row. It is written before the nickname check, so it changes even when the user is
            // already logged in.
            PrefsHelper.put(context, "user_data", "loginType", 0);
            if (TextUtils.isEmpty(nickname)) {
                // The fragment is passed to the popup as its listener. That is why onClick also
                // handles ViewIds.wechatLoginButton, which is not one of the views bound in
                // bindViews.
                loginPopup = new ShareDialog(getActivity(), this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Sets the activity background alpha back to 1.0f when the popup closes.
                        loginPopup.setBackgroundAlpha(getActivity(), 1.0f);
                    }
                });
            } else {
                Toast.makeText(context, "已登录账号：" + nickname, Toast.LENGTH_SHORT).show();
            }
        } else if (id == ViewIds.membershipLayout) {
            // The action depends on the label onStart wrote. Only "开通会员", which is written when
            // pay_result is false, leads anywhere. When the label reads "我的会员", a tap on this row
            // does nothing.
            String statusText = memberStatusText.getText().toString();
            if ("开通会员".equals(statusText)) {
                PrefsHelper.put(context, "user_data", "loginType", 1);
                // If already logged in, the user goes straight to OrderActivity. Otherwise the
                // login popup opens, with loginType already set to 1.
                if (TextUtils.isEmpty((String) PrefsHelper.get(context, "user_data", "nickname", ""))) {
                    loginPopup = new ShareDialog(getActivity(), this);
                    loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            loginPopup.setBackgroundAlpha(getActivity(), 1.0f);
                        }
                    });
                } else {
                    startActivity(new Intent(getActivity(), OrderActivity.class));
                }
            }
        } else if (id == ViewIds.settingsLayout) {
            // Settings needs a non-empty nickname; without one, the same login popup opens and
            // loginType is left as it was.
            if (TextUtils.isEmpty(nickname)) {
                loginPopup = new ShareDialog(getActivity(), this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        loginPopup.setBackgroundAlpha(getActivity(), 1.0f);
                    }
                });
            } else {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        } else if (id == ViewIds.wechatLoginButton) {
            // The popup is dismissed first, so it closes even when the app is missing and the
            // method returns early.
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            // sendReq hands the request to the WeChat app and nothing here waits for the result.
            // This page changes only when userReceiver gets "showUser" or onStart runs again.
            wxApi.sendReq(req);
        } else if (id == ViewIds.localSongLayout) {
            startActivity(new Intent(getActivity(), LocalSongActivity.class));
        } else if (id == ViewIds.policyText) {
            Intent policyIntent = new Intent(getActivity(), WebViewActivity.class);
            // Both web entries pass type 1, a url and a title to WebViewActivity. The policy page
            // is loaded from the app's bundled assets, and the privacy page from a remote address.
            policyIntent.putExtra("type", 1);
            policyIntent.putExtra("url", "file:///android_asset/yh.html");
            policyIntent.putExtra("title", "服务政策");
            startActivity(policyIntent);
        } else if (id == ViewIds.privacyText) {
            Intent privacyIntent = new Intent(getActivity(), WebViewActivity.class);
            privacyIntent.putExtra("type", 1);
            privacyIntent.putExtra("url", "http://www.ringtone-site.example/wp-content/uploads/2025/01/ringdownload.html");
            privacyIntent.putExtra("title", "隐私协议");
            startActivity(privacyIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(LayoutIds.fragmentMine, container, false);
        initTopBar(rootView, ViewIds.titleBar, Color.TRANSPARENT);
        // bindViews runs after initTopBar and before the view is returned, so the fields and the
        // receiver are ready before onStart uses them.
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so preference values written while another activity was in front
        // appear when the user comes back.
        String nickname = (String) PrefsHelper.get(context, "user_data", "nickname", "");
        if (!TextUtils.isEmpty(nickname)) {
            nicknameText.setText(nickname);
        } else {
            nicknameText.setText("未登录");
        }
        String headImgUrl = (String) PrefsHelper.get(context, "user_data", "headimgurl", "");
        if (!TextUtils.isEmpty(headImgUrl)) {
            avatarView.setImageURI(headImgUrl);
        } else {
            avatarView.setImageResource(DrawableIds.defaultAvatar);
        }

        // pay_result decides which label set is shown. The "开通会员" text written in the else branch
        // is the exact string the membership branch of onClick compares against.
        boolean payResult = (Boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);
        if (payResult) {
            vipIcon.setVisibility(View.VISIBLE);
            memberStatusText.setText("我的会员");
            memberTypeText.setVisibility(View.VISIBLE);
            // save_data picks the membership label: 0 gives "月会员", 1 gives "年会員" becomes "年会员",
            // and 2 gives "永久会员". Any other value makes memberTypeText visible but leaves its
            // earlier text unchanged.
            int saveData = (int) PrefsHelper.get(context, "ring_data", "save_data", 0);
            if (saveData == 0) {
                memberTypeText.setText("月会员");
            } else if (saveData == 1) {
                memberTypeText.setText("年会员");
            } else if (saveData == 2) {
                memberTypeText.setText("永久会员");
            }
        } else {
            vipIcon.setVisibility(View.GONE);
            memberTypeText.setVisibility(View.GONE);
            memberStatusText.setText("开通会员");
        }
    }
}
