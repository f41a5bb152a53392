/*
 * Hosts the ringtone app's five tab fragments, a bottom player bar, and the download, ringtone,
 * favourite and login flows that act on the currently selected song. A selection callback from the
 * recommend, chart or saved fragment fills songId, songName and songUrl and starts looped
 * playback. The bar's buttons set downloadMode and run a permission and entitlement check that
 * ends in startDownload. The download listener posts numbered messages to handler, which drive
 * progress dialogs and toasts, open the file or apply the ringtone. Entitlement lives in the
 * ring_data preferences, which queryPendingOrders and checkVipExpiry update on every start. A
 * WeChat login chain passes its replies through WechatResponseHandler by message code.
 */
package com.bralerix.ringdownload.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ads.splash.AdSdkManager;

import base.BaseActivity;

import model.RingItem;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralerix.ringdownload.widget.MarqueeText;
import com.bralerix.ringdownload.widget.TabRadioButton;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import dialog.LoadingDialog;
import dialog.PermissionDialog;
import dialog.ShareDialog;

import app.ringtone.list.ChartFragment;
import app.ringtone.list.MineFragment;
import app.ringtone.list.RingListFragment2;
import app.ringtone.list.SavedRingtoneFragment;
import app.ringtone.list.VideoGalleryFragment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import res.DrawableIds;
import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;

import util.DateUtils;
import util.FileDownloader;
import util.FileUtil;
import util.HttpRequester;
import util.PrefsHelper;
import util.RingtoneSetter;

/**
 * initWechat registers the receiver that onDestroy unregisters, so both must run during the
 * activity's life; unregisterReceiver throws for a receiver that was never registered.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    public TabRadioButton tabRecommend, tabSearch, tabCategory, tabMine,tabChart;
    public List<Fragment> fragments;
    public RingListFragment2 recommendFragment; // 推荐页
    public SavedRingtoneFragment savedFragment; // 收藏页
    public MineFragment mineFragment; // 我的页面

    public ChartFragment chartFragment; // 排行榜页

    public VideoGalleryFragment categoryFragment; // 分类页

    public ImageView playButton;
    public LinearLayout playerBar;
    public MarqueeText marqueeTitle;
    public TextView songIdView,closeButton;
    public TextView callRingtoneButton,collectButton,ringtoneButton,downloadButton;

    /**
     * Records whether the user wants audio running; the play button toggles on this flag and only
     * calls pause or start when the player's real state differs from the wanted one.
     */
    public boolean playing = true;
    /**
     * Current song, written by every fragment selection callback and read by the download,
     * ringtone and favourite actions; songName also becomes the downloaded file's name.
     */
    public int songId = 0;
    public MediaPlayer player;

    /**
     * Login credentials filled by wechatReceiver and overwritten when a token refresh succeeds.
     */
    public String openId;
    public String accessToken;
    public String refreshToken;
    public String scope;

    /**
     * Set in initViews; every download target is savePath/songName.mp3, so a song named Rain is
     * written to .../ringDownLoad/Rain.mp3.
     */
    public String savePath;
    public ProgressDialog progressDialog;

    public LoadingDialog loadingDialog;
    public String songName;
    public String songUrl;

    public ShareDialog shareDialog;
    public IWXAPI wxApi;
    /**
     * Created in initWechat and used as the reply target for every login request.
     */
    public WechatResponseHandler wechatHandler;

    public int downloadMode = 0; //0下载  1下载后打开文件   2设置来电铃声

    /**
     * Raw list of order id strings loaded from the order_data preferences; onStart replaces it
     * with a new list before each query, so ids are not queued twice across restarts.
     */
    public List pendingOrderIds;

    /**
     * One shared client for all order queries.
     */
    public OkHttpClient httpClient=new OkHttpClient.Builder().build();

    @Override
    public int getLayoutId() {
        return  LayoutIds.activityMain;
    }

    @Override
    public void initViews() {
        tabRecommend = findViewById(ViewIds.tabRecommend);
        tabSearch = findViewById(ViewIds.tabSearch);
        tabCategory = findViewById(ViewIds.tabCategory);
        tabMine = findViewById(ViewIds.tabMine);
        tabChart=findViewById(ViewIds.tabChart);

        tabRecommend.setOnClickListener(this);
        tabSearch.setOnClickListener(this);
        tabCategory.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabChart.setOnClickListener(this);

        initFragments();

        // A single MediaPlayer is reused for every song and released only in onDestroy.
        player=new MediaPlayer();
        loadingDialog=new LoadingDialog(context, StyleIds.loadingDialog);

        playerBar = findViewById(ViewIds.playerBar);
        marqueeTitle = findViewById(ViewIds.marqueeTitle);
        songIdView = findViewById(ViewIds.songId);
        playButton = findViewById(ViewIds.playButton);
        closeButton=findViewById(ViewIds.closeButton);
        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        callRingtoneButton=findViewById(ViewIds.callRingtoneButton);
        collectButton=findViewById(ViewIds.collectButton);
        ringtoneButton=findViewById(ViewIds.ringtoneButton);
        downloadButton=findViewById(ViewIds.downloadButton);
        ringtoneButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        callRingtoneButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setCancelable(false);

        // The folder sits under the app-specific external files directory, so it can be written on
        // any API level once the path's parent exists.
        savePath=context.getExternalFilesDir(null)+File.separator+"ringDownLoad";
    }
    /**
     * Builds a display count between 20 and 219 followed by 万: nextInt(200) yields 0 to 199, so a
     * draw of 57 gives 77万. Only the favourite action uses it.
     */
    private String randomWanCount() {
        int base = 20; // 最小20
        int extra = new Random().nextInt(200); // 0到199
        return (base + extra) + "万";
    }

    /**
     * Builds a duration label between 48 and 77 followed by 秒; a draw of 10 gives 58秒.
     */
    private String randomSecondsCount() {
        int base = 48; // 最小48秒
        int extra = new Random().nextInt(30); // 0到29秒
        return (base + extra) + "秒";
    }

    // 初始化所有Fragment
    public final void initFragments() {
        // All three selection callbacks store the song in the same fields before calling
        // showPlayer, so download, ringtone and favourite actions always act on the most recently
        // selected song.
        fragments = new ArrayList<>();
        recommendFragment = new RingListFragment2(); // 推荐页
        chartFragment = new ChartFragment(); // 排行榜页
        categoryFragment = new VideoGalleryFragment(); // 分类页
        savedFragment = new SavedRingtoneFragment(); // 收藏页
        savedFragment.setListener(new SavedRingtoneFragment.RingtoneSelectListener() {
            @Override
            public void onRingtoneSelected(int id, String title, String url) {
                songId = id;
                songName = title;
                songUrl = url;
                showPlayer(id,title, url);
            }
        });
        mineFragment = new MineFragment(); // 我的页面


        // 推荐页点击回调
        recommendFragment.setOnRingSelectListener(new RingListFragment2.OnRingSelectListener() {
            @Override
            public void onRingSelected(int id, String url, String title) {
                songId = id;
                songName = title;
                songUrl = url;
                showPlayer(id,title, url);
            }
        });

        // 排行榜页点击回调
        chartFragment.setOnChartSelectListener(new ChartFragment.OnChartSelectListener() {
            @Override
            public void onChartSelected(int id, String title, String url) {
                songId = id;
                songName = title;
                songUrl = url;
                showPlayer(id,title, url);
            }
        });

        // 依次添加到列表：推荐页 → 排行榜页 → 分类页 → 收藏页 → 我的页面
        fragments.add(recommendFragment); // 0
        fragments.add(chartFragment);     // 1
        fragments.add(categoryFragment);  // 2
        fragments.add(savedFragment);     // 3
        fragments.add(mineFragment);      // 4


        // 默认显示推荐页
        int  id=getIntent().getIntExtra("id",0);
        if(id==0){
            currentFragment = fragments.get(0);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragmentContainer, currentFragment);
            transaction.commit(); // 执行事务
        }else{
            tabCategory.setChecked(true);
            tabRecommend.setChecked(false);
            tabMine.setChecked(false);
            tabSearch.setChecked(false);
            currentFragment = fragments.get(2);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragmentContainer, currentFragment);
            transaction.commit(); // 执行事务
        }
    }


    // 显示播放栏并播放所选歌曲
    private void showPlayer(int id,String title, String url) {
        // The loading dialog stays up until preparedListener or the failure path in preparePlayer
        // dismisses it.
        if(loadingDialog!=null){
            loadingDialog.show();
        }
        // stop and reset return the player to its idle state, which setDataSource requires.
        // Without them, a second selection would throw from setDataSource and only close the
        // loading dialog.
        player.stop();
        player.reset();

        preparePlayer(url);

        playerBar.setVisibility(View.VISIBLE);

        // The marquee only scrolls while the view is focused, single-line and ellipsized with
        // MARQUEE, hence these settings before the text is set.
        marqueeTitle.setFocusable(true);
        marqueeTitle.setFocusableInTouchMode(true);
        marqueeTitle.setMarqueeRepeatLimit(Integer.MAX_VALUE);
        marqueeTitle.setSingleLine();

        marqueeTitle.setHorizontallyScrolling(true);
        marqueeTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marqueeTitle.setText(title);

        // Concatenating with an empty string turns the int into text; setText(int) would look the
        // number up as a string resource id instead.
        songIdView.setText(id+"");
    }

    /**
     * Preparation is asynchronous, so playback starts in preparedListener, not here. An exception
     * from a bad url is logged and only closes the loading dialog, leaving the bar visible without
     * audio.
     */
    private void preparePlayer(String url) {
        try {
            player.setDataSource(url);
            // Looping keeps the preview repeating until it is paused or the bar is closed.
            player.setLooping(true);
            player.prepareAsync();
            player.setOnPreparedListener(preparedListener); // 复用之前的监听器
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    /**
     * Shared by every preparation. It resets the flag and icon so the bar matches the newly
     * started song, even when the previous song had been paused.
     */
    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            loadingDialog.dismiss();
            playing = true;
            playButton.setImageResource(DrawableIds.playingIcon);
            if (!mp.isPlaying()) {
                mp.start();
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.tabRecommend) {
            switchFragment(fragments.get(0), ViewIds.fragmentContainer);
            tabSearch.setChecked(false);
            tabCategory.setChecked(false);
            tabMine.setChecked(false);
            tabChart.setChecked(false);
        }

        else if(id == ViewIds.tabChart) {
            switchFragment(fragments.get(1), ViewIds.fragmentContainer); // 切换到排行榜页
            tabRecommend.setChecked(false);
            tabCategory.setChecked(false);
            tabSearch.setChecked(false);
            tabMine.setChecked(false);
        }else if (id == ViewIds.tabSearch) {
            // The tabSearch button is wired to index 3, the saved list.
            switchFragment(fragments.get(3), ViewIds.fragmentContainer); // 收藏页
            tabRecommend.setChecked(false);
            tabCategory.setChecked(false);
            tabMine.setChecked(false);
            tabChart.setChecked(false);

        } else if (id == ViewIds.tabCategory) {
            switchFragment(fragments.get(2), ViewIds.fragmentContainer);
            tabRecommend.setChecked(false);
            tabMine.setChecked(false);
            tabSearch.setChecked(false);
            tabChart.setChecked(false);

        } else if (id == ViewIds.tabMine) {
            switchFragment(fragments.get(4), ViewIds.fragmentContainer);
            tabRecommend.setChecked(false);
            tabSearch.setChecked(false);
            tabCategory.setChecked(false);
            tabChart.setChecked(false);

        }else if (id ==ViewIds.playButton){
            // The flag, not isPlaying, decides the toggle. onStop clears playing, so the first tap
            // after returning resumes playback.
            if (playing) {
                if (player.isPlaying()) {
                    player.pause();
                }
                playButton.setImageResource(DrawableIds.pausedIcon);
                playing = false;
            } else {
                if (!player.isPlaying()) {
                    player.start();
                }
                playButton.setImageResource(DrawableIds.playingIcon);
                playing = true;
            }
        }else if (id == ViewIds.closeButton) {
            // 关闭播放器
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
            }
            playerBar.setVisibility(View.GONE);
            playButton.setImageResource(DrawableIds.pausedIcon);
            playing = false;
        }else if(id == ViewIds.callRingtoneButton){ //下载后打开文件
            downloadMode=1;
            checkDownloadPermission();
        }else if(id == ViewIds.ringtoneButton){ //设置来电铃声
            downloadMode=2;
            checkRingtonePermission();
        }else if(id == ViewIds.downloadButton){ //下载
            downloadMode=0;
            checkDownloadPermission();
        }else if(id == ViewIds.collectButton){ //收藏
            // Favourites are stored as one JSON array under save_data/save_data. The whole set is
            // read, one RingItem with a random count and duration is added, and the set is written
            // back.
            Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();

            String saveSongData = (String) PrefsHelper.get(context, "save_data", "save_data", "");

            Gson gson = new Gson();
            Set<RingItem> uniqueSongs = gson.fromJson(saveSongData, new TypeToken<Set<RingItem>>(){}.getType());

            // Parsing yields null when no favourites were stored yet, so a fresh set is started.
            if (uniqueSongs == null) {
                uniqueSongs = new HashSet<>();
            }

            // Whether adding a song that is already a favourite leaves a single entry depends on
            // RingItem's equals and hashCode, which the Set relies on.
            uniqueSongs.add(new RingItem(songName,songUrl,randomWanCount(),randomSecondsCount()));

            String songJson = gson.toJson(uniqueSongs);
            PrefsHelper.put(context, "save_data", "save_data", songJson);


            Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();

            // The saveRequest broadcast tells any registered receiver that the stored favourites
            // changed.
            sendBroadcast(new Intent("saveRequest"));
        }else if (id == ViewIds.wechatLoginButton) {
            // The snsapi_userinfo scope is what the later userinfo request in
            // WechatResponseHandler needs. wechatReceiver handles the getAccessToken broadcast
            // that carries the resulting tokens.
            shareDialog.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                //发送授权登录信息来获取code
                SendAuth.Req req = new SendAuth.Req();
                //应用的作用域，获取个人信息
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);

            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10000) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    return ;
                }
            }
            // Mode 0 never overwrites an existing file and only reports its path; any other mode
            // opens an existing file instead of downloading it again.
            String path =savePath+ File.separator +songName +  ".mp3";
            if(downloadMode==0){
                if (new File(path).exists()) {
                    Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                    return ;
                } else {
                    startDownload();
                }
            }else{
                if (new File(path).exists()) {
                    FileUtil.openFile(context,new File(path));
                    return ;
                } else {
                    startDownload();
                }
            }
        }else if (requestCode == 10001) {
            // Code 10001 continues to the write-settings check, which ends in startDownload.
            checkWriteSettings();
        }
    }

    //检测下载权限
    public final void checkDownloadPermission(){


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {

                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(context, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }


                PermissionDialog dialog = new PermissionDialog(context, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onConfirm(Dialog dlg) {
                        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10000);
                    }
                });
                dialog.setTipText("下载铃声和壁纸需要存储权限，请您授予该权限");
                dialog.show();
            }else{

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if(!Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        return ;
                    }
                }

                // A true pay_result skips every other check. Otherwise down_free (default true)
                // must be set and the current time must be before a fixed cutoff; if either fails,
                // the free-download dialog or the VIP dialog shows instead.
                boolean payResult = (boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);

                long startTime = System.currentTimeMillis();
                // The parsed date is scaled by 1000 before being compared with currentTimeMillis.
                long endTime = DateUtils.dateToSeconds("yyyy-MM-dd", "2027-10-13")*1000L;

                boolean downFree = (boolean) PrefsHelper.get(context, "ring_data", "down_free", true);

                if(!payResult){
                    if(!downFree){
                        showFreeDownloadDialog();
                    }else{
                        if(startTime>endTime){  //当前时间超过截止日期
                            showVipDialog();
                        }else{// downFree,  没有支付,  没有超过截止日期
                            String path =  savePath+File.separator +songName +  ".mp3";
                            if(downloadMode==0){
                                if (new File(path).exists()) {
                                    Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                                    return ;
                                } else {
                                    startDownload();
                                }
                            }else{
                                if (new File(path).exists()) {
                                    FileUtil.openFile(context,new File(path));
                                    return ;
                                } else {
                                    startDownload();
                                }
                            }
                        }

                    }
                }else{//已经充值
                    String path =  savePath+File.separator +songName +  ".mp3";
                    if(downloadMode==0){
                        if (new File(path).exists()) {
                            Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                            return ;
                        } else {
                            startDownload();
                        }
                    }else{
                        if (new File(path).exists()) {
                            FileUtil.openFile(context,new File(path));
                            return ;
                        } else {
                            startDownload();
                        }
                    }
                }


            }
        } else {
            // From Android 13 no storage permission is requested. Only the all-files check and the
            // same entitlement rules apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    return ;
                }
            }
            boolean payResult = (boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);

            long startTime = System.currentTimeMillis();
            long endTime = DateUtils.dateToSeconds("yyyy-MM-dd", "2027-10-13")*1000L;

            boolean downFree = (boolean) PrefsHelper.get(context, "ring_data", "down_free", true);

            if(!payResult){
                if(!downFree){
                    showFreeDownloadDialog();
                }else{
                    if(startTime>endTime){  //当前时间超过截止日期
                        showVipDialog();
                    }else{// downFree,  没有支付,  没有超过截止日期
                        String path =  savePath+File.separator +songName +  ".mp3";
                        if(downloadMode==0){
                            if (new File(path).exists()) {
                                Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                                return ;
                            } else {
                                startDownload();
                            }
                        }else{
                            if (new File(path).exists()) {
                                FileUtil.openFile(context,new File(path));
                                return ;
                            } else {
                                startDownload();
                            }
                        }
                    }

                }
            }else{//已经充值
                String path =  savePath+File.separator +songName +  ".mp3";
                if(downloadMode==0){
                    if (new File(path).exists()) {
                        Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                        return ;
                    } else {
                        startDownload();
                    }
                }else{
                    if (new File(path).exists()) {
                        FileUtil.openFile(context,new File(path));
                        return ;
                    } else {
                        startDownload();
                    }
                }
            }
        }
    }

    //检测设置铃声权限
    public final void checkRingtonePermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {

                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(context, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                }


                PermissionDialog dialog = new PermissionDialog(context, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onConfirm(Dialog dlg) {
                        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10001);
                    }
                });
                dialog.setTipText("下载铃声和壁纸需要存储权限，请您授予该权限");
                dialog.show();
            }else{

                boolean payResult = (boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);

                long startTime = System.currentTimeMillis();
                long endTime = DateUtils.dateToSeconds("yyyy-MM-dd", "2027-10-13")*1000L;

                if(!payResult){  //没有支付
                    if(startTime>endTime){  //当前时间超过截止日期
                        showVipDialog();
                    }else{
                        checkWriteSettings();
                    }
                }else{//已经充值
                    checkWriteSettings();
                }

            }
        } else {

            boolean payResult = (boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);

            long startTime = System.currentTimeMillis();
            long endTime = DateUtils.dateToSeconds("yyyy-MM-dd", "2027-10-13")*1000L;

            if(!payResult){  //没有支付
                if(startTime>endTime){  //当前时间超过截止日期
                    showVipDialog();
                }else{
                    checkWriteSettings();

                }
            }else{//已经充值
                checkWriteSettings();
            }
        }
    }

    /**
     * Changing the system ringtone needs the write-settings grant. Without it, the dialog opens
     * that settings screen (and on Android 11+ also the all-files screen) and returns without
     * downloading, so the user must repeat the action. With the grant, the song is downloaded, and
     * onDownloadSuccess applies it because downloadMode is 2.
     */
    public final void checkWriteSettings() {
        if(!Settings.System.canWrite(context)) {
            PermissionDialog dialog = new PermissionDialog(context, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onConfirm(Dialog dlg) {
                    Uri uri =  Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,uri);
                    startActivity(intent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            Intent intentGet = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            Uri uriGet = Uri.parse("package:" + getPackageName());
                            intentGet.setData(uriGet);
                            startActivity(intentGet);
                        }
                    }
                }
            });
            dialog.setTipText("设置铃声需要修改系统权限，请您授予该权限");
            dialog.show();
            return;
        }

        startDownload();
    }

    /**
     * Downloads into savePath/songName.mp3 and turns listener events into handler messages: 9
     * carries progress, 6 marks failure, and on success mode 1 sends 4, mode 2 calls applyRingtone
     * directly, and mode 0 sends 3.
     */
    public final void startDownload() {
        FileDownloader.getInstance().download(songUrl, savePath,  songName+ ".mp3", new FileDownloader.DownloadListener() {
            @Override
            public void onDownloading(int progress) {
                Log.e("RingApp","onDownloading");
                // Progress is routed through handler so the dialog is only touched on the
                // handler's thread; obj holds the boxed int that message 9 unboxes.
                Message message = new Message();
                message.what = 9;
                message.obj = progress;
                handler.sendMessage(message);
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                Log.e("RingApp","onDownloadFailed = "+ex.getMessage());
                handler.sendEmptyMessage(6);
            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.e("RingApp","onDownloadSuccess");
                if(downloadMode==1){
                    handler.sendEmptyMessage(4);
                }else if(downloadMode==2) {
                    // The path is rebuilt from the same savePath and songName the download used.
                    // It points at the file just written unless the song fields changed in the
                    // meantime.
                    String path = savePath + File.separator + songName + ".mp3";
                    applyRingtone(path);
                }else{
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Success posts message 2; any exception from RingtoneSetter is logged and posts 5. Both
     * messages close the progress dialog.
     */
    public void applyRingtone(String path) {
        try{
            RingtoneSetter.setRingtone(context,new File(path),songName);
            handler.sendEmptyMessage(2);
        }catch (Exception e){
            Log.e("RingApp","setMyRingtone failed: " + e.getMessage());
            handler.sendEmptyMessage(5);
            return ;
        }
    }

    /**
     * Message codes: 2 ringtone set, 3 downloaded, 4 downloaded and open, 5 ringtone failed, 6
     * download failed, 9 progress. Codes 3, 4 and 6 dismiss progressDialog without a null check,
     * relying on initViews having created it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {  //设置来电成功
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context,  "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 3) { //下载成功
                progressDialog.dismiss();
                Toast.makeText(context,  "下载成功 保存于"+"localSong文件夹下", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 4) { //下载成功
                progressDialog.dismiss();
                File file=new File(savePath,songName +".mp3");
                FileUtil.openFile(context,file);
            }else if (msg.what == 5) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context,  "设置来电铃声失败，请检查系统设置权限后重试", Toast.LENGTH_SHORT).show();

            }else if (msg.what == 6) { //下载失败
                progressDialog.dismiss();
                Toast.makeText(context,  "下载失败", Toast.LENGTH_SHORT).show();


            } else if (msg.what == 9) {
                int progress = (int) msg.obj;
                // The dialog is switched to the horizontal style and shown on the first progress
                // message, so it appears only once a progress value arrives.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(progress);
                progressDialog.setMessage("下载进度");
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    };

    /**
     * Reads the tokens from the intent extras. When both accessToken and openId are present, it
     * asks the service whether the token is still valid, with reply code 2; otherwise it posts 90,
     * which the handler only logs.
     */
    public BroadcastReceiver wechatReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openId=intent.getStringExtra("openId");
            accessToken=intent.getStringExtra("accessToken");
            refreshToken=intent.getStringExtra("refreshToken");
            scope=intent.getStringExtra("scope");

            if(accessToken!=null && openId!=null) {
                HttpRequester.requestText(wechatHandler, String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken, openId),2);
            }else {
                wechatHandler.sendEmptyMessage(90);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        pendingOrderIds=new ArrayList<>();
        queryPendingOrders();
        checkVipExpiry();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paused, not stopped, so the play button starts it again on return.
        if (player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(DrawableIds.pausedIcon);
        playing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release frees the player for good, so no playback call may follow; the receiver
        // registered in initWechat is removed here.
        player.release();
        unregisterReceiver(wechatReceiver);
    }

    /**
     * Drives the login chain by reply code: 2 validates the token, 3 stores refreshed tokens, 4
     * stores the profile, 5 receives avatar bytes. Each step reads the reply text from the result
     * key of the message data. A JSON error at any step shows a login-failed toast and ends the
     * chain.
     */
    public class WechatResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle data = msg.getData();
            try {
                if (what == 2) {//检验授权凭证（access_token）是否有效
                    JSONObject resultJson = new JSONObject(data.getString("result"));
                    // errcode 0 means the token is valid, so the profile is fetched directly with
                    // code 4. Any other value trades refreshToken for new tokens with code 3.
                    int errcode = resultJson.getInt("errcode");
                    Log.e("RingApp", "errcode = " + errcode);

                    if (errcode == 0) {//有效，直接请求用户信息
                        HttpRequester.requestText(wechatHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);

                    } else {//无效，使用refresh_token获取新的access_token
                        HttpRequester.requestText(wechatHandler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", "YOUR_WECHAT_AUTH_APP_ID", refreshToken), 3);

                    }

                } else if (what == 3) {//刷新或续期access_token使用
                    // The refreshed values overwrite the fields, so the profile request and any
                    // later validation use them.
                    JSONObject json = new JSONObject(data.getString("result"));
                    openId = json.getString("openid");
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                    scope = json.getString("scope");

                    HttpRequester.requestText(wechatHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);
                } else if (what == 4) {//拉取用户信息(需scope为 snsapi_userinfo)
                    JSONObject json = new JSONObject(data.getString("result"));
                    Log.e("RingApp", "json = " + json);

                    // The avatar url is saved before the image request, so it is kept even if the
                    // image fetch fails.
                    String headimgurl = json.getString("headimgurl");

                    PrefsHelper.put(context,"user_data","headimgurl",headimgurl);

                    HttpRequester.requestImage(wechatHandler, headimgurl, 5);

                    // The nickname is re-encoded with the first charset that round-trips it and
                    // decoded as UTF-8. An UnsupportedEncodingException here is swallowed below,
                    // which skips the nickname save, the showUser broadcast and the order screen.
                    String cn=findCharset(json.getString("nickname"));
                    String nickname=new String(json.getString("nickname").getBytes(cn),"utf-8");

                    PrefsHelper.put(context,"user_data","nickname",nickname);

                    Intent intent=new Intent("showUser");
                    sendBroadcast(intent);

                    // When loginType in user_data is 1, the order screen opens after the profile
                    // has been stored.
                    int type=(int) PrefsHelper.get(context, "user_data", "loginType", 0);

                    if(type==1){
                        Intent intentGet=new Intent(MainActivity.this,OrderActivity.class);
                        startActivity(intentGet);
                    }

                } else if (what == 5) {//头像图片数据
                    byte[] imageData = data.getByteArray("imgdata");
                    if (imageData != null) {
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    }
                } else if (what == 90) {
                    Log.e("RingApp", "code未获取");
                }
            } catch (JSONException ex) {
                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
            } catch (UnsupportedEncodingException ex) {

            }
        }
    }

    //查询订单状态
    public final void queryPendingOrders() {
        Map allData = PrefsHelper.getAll(this,"order_data");

        if(allData!=null && allData.size()>0){
            Set<Map.Entry<String, String>> orderSet = allData.entrySet();
            for (Map.Entry<String, String> entry : orderSet) {
                String auth_key = entry.getValue();
                Log.e("RingApp","getAll orderId = " + auth_key);
                pendingOrderIds.add(auth_key);
            }
        }

        // One request per id. enqueue runs the callbacks on OkHttp's background threads, where
        // this code only writes preferences and logs.
        for(int i=0;i<pendingOrderIds.size();i++){
            FormBody formBody = new FormBody.Builder()
                    .add("orderId", (String) pendingOrderIds.get(i))
                    .build();
            Request request = new Request.Builder()
                    .url("http://203.0.113.10:8080/v1/weixin/query")
                    .post(formBody)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("RingApp","IOException = "+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject=new JSONObject(response.body().string());

                            Log.e("RingApp",jsonObject.toString());

                            if("SUCCESS".equals(jsonObject.getString("return_code")) && "SUCCESS".equals(jsonObject.getString("result_code")) && "SUCCESS".equals(jsonObject.getString("trade_state"))){
                                String tmpTotalFee=jsonObject.getString("total_fee");

                                String outTradeNo=jsonObject.getString("out_trade_no");

                                // vip_day is everything after the first five characters of
                                // out_trade_no, and checkVipExpiry later parses it as a
                                // millisecond timestamp; "AAAAA1700000000000" stores
                                // "1700000000000".
                                String vipDay=outTradeNo.substring(5);

                                Log.e("RingApp","vipDay === "+vipDay+"   total_fee = "+tmpTotalFee);

                                PrefsHelper.put(context,"ring_data","vip_day",vipDay);

                                // The fee string picks tier 0, 1 or 2; checkVipExpiry maps these
                                // to a 30-day period, a 365-day period or no expiry.
                                if("1990".equals(tmpTotalFee)){ //一个月
                                    PrefsHelper.put(context,"ring_data","save_data",0);
                                }else if("6990".equals(tmpTotalFee)){ //一年
                                    PrefsHelper.put(context,"ring_data","save_data",1);
                                }else{ //永久
                                    PrefsHelper.put(context,"ring_data","save_data",2);
                                }
                                PrefsHelper.put(context,"ring_data","pay_result",true);

                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                }
            });
        }
    }

    /**
     * Returns the first listed charset in which encoding and then decoding str gives back an equal
     * string. Charsets that throw are skipped, and an empty string is returned when none
     * round-trips, so the list order decides the result.
     */
    public static String findCharset(String str) {
        String[] charsets = { "GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5",
                "UTF-16LE", "Shift_JIS", "EUC-JP" };
        for (int i = 0; i < charsets.length; i++) {
            try {
                if (str.equals(new String(str.getBytes(charsets[i]), charsets[i]))) {
                    return charsets[i];
                }
            } catch (Exception ex) {
            }
        }
        return "";
    }

    /**
     * Clears pay_result once the paid period has passed. vip_day is subtracted from the current
     * time; tier 0 allows 30 days, tier 1 allows 365 days, and tier 2 never expires. With tier 0
     * and 31 days elapsed, the gap of 2,678,400,000 ms exceeds 2,592,000,000, so pay_result
     * becomes false.
     */
    public final void checkVipExpiry(){
        boolean payResult = (boolean) PrefsHelper.get(context, "ring_data", "pay_result", false);


        if(payResult){
            String vipDay = (String) PrefsHelper.get(context, "ring_data", "vip_day", "");
            // An empty vip_day counts as 0, which makes the gap the whole current time, so a tier
            // 0 or tier 1 purchase without a stored day expires at once.
            long vipDayLong = vipDay.isEmpty() ? 0 : Long.parseLong(vipDay);

            int saveData = (int) PrefsHelper.get(context, "ring_data", "save_data", 0);

            long endTime = System.currentTimeMillis();

            if(saveData==0){  //一个月

              Log.e("RingApp"," today = "+endTime+"   , vipDay = "+ vipDayLong);


                long dayGap=endTime-vipDayLong;  //毫秒
                // The first four factors stay within int range (86,400,000). The trailing L makes
                // the final multiply long, giving 2,592,000,000, which would overflow an int.
                long day30=1000*60*60*24*30L;



                if(dayGap > day30){
                    PrefsHelper.put(context,"ring_data","pay_result",false);
                }
            }else if(saveData==1){ // 一年
                long dayGap=endTime-vipDayLong;  //毫秒

                // Built the same way: 31,536,000,000 ms.
                long day365=1000*60*60*24*365L;

                if(dayGap > day365){
                    PrefsHelper.put(context,"ring_data","pay_result",false);
                }
            }else if(saveData==2){
                PrefsHelper.put(context,"ring_data","pay_result",true);
            }
       }
    }

    /**
     * Loads a reward video through the ad SDK and shows it as soon as it loads. A load error goes
     * straight to useLocalSong; otherwise useLocalSong runs when the ad is closed.
     */
    public void loadRewardAd(Context context) {
        TTAdNative mTTAdNative = AdSdkManager.getAdManager().createAdNative(context);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        TTAdNative.RewardVideoAdListener adListener = new TTAdNative.RewardVideoAdListener() {

            @Override
            public void onError(final int code, final String message) {
                Log.e(tag, "Callback --> onError: " + code + ", " + message);
                useLocalSong();
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e(tag, "Callback --> onRewardVideoAdLoad");

                showRewardVideo(ad);

                // Every callback of this download listener only logs.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                    }
                });
            }

            @Override
            public void onRewardVideoCached() {
                Log.e(tag, "Callback --> onRewardVideoCached");
            }
        };

        mTTAdNative.loadRewardVideoAd(adSlot,adListener);
    }

    /**
     * With a null ad, a new load starts, and its success callback comes back here. Reward
     * verification is only logged; the flow continues from onAdClose whether or not a reward was
     * verified.
     */
    public final void showRewardVideo(TTRewardVideoAd ad) {
        if (ad != null) {
            ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(tag, "Callback --> rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(tag, "Callback --> rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d(tag, "Callback --> rewardVideoAd close");

                    useLocalSong();
                }

                @Override
                public void onVideoComplete() {
                    Log.d(tag, "Callback --> rewardVideoAd complete");
                }

                @Override
                public void onRewardArrived(boolean r, int type, Bundle bundle) {
                }
                @Override
                public void onRewardVerify (boolean rewardVerify, int rewardAmount, String rewardName,int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(tag, "Callback --> " + logString);


                }

                @Override
                public void onVideoError() {
                    Log.e(tag, "Callback --> rewardVideoAd error");
                }

                @Override
                public void onSkippedVideo() {
                    Log.e(tag, "Callback --> rewardVideoAd has onSkippedVideo");
                }
            });
            ad.showRewardVideoAd(MainActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
        } else {
            //加载激励视频
            loadRewardAd(context);
        }
    }
    /**
     * Shown when the unpaid free period has passed. Its only button dismisses it and loads a
     * reward ad, and closing that ad leads to useLocalSong. Tapping outside does not close it.
     */
    public final void showVipDialog(){
        Dialog dialog=new Dialog(context);
        dialog.setContentView(LayoutIds.dialogVip);

        dialog.setCanceledOnTouchOutside(false);

        TextView viewById = dialog.findViewById(ViewIds.vipDialogButton);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                loadRewardAd(context);
            }
        });

        dialog.show();
    }

    /**
     * Final step after an ad. An existing file is opened for mode 1, reported for mode 0, or
     * downloaded again for mode 2 so that onDownloadSuccess applies it as the ringtone. A missing
     * file is downloaded in every mode.
     */
    public final void useLocalSong() {
        String path = savePath+File.separator +songName +  ".mp3";

        if (new File(path).exists()) {
            if(downloadMode==1){
                handler.sendEmptyMessage(4);

                File file=new File(path);

                FileUtil.openFile(context,file);
            }else if(downloadMode==2) {
                startDownload();
            }else{
                Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
            }

        }else{
            startDownload();
        }

    }

    @Override
    public void initWechat() {
        registerReceiver(wechatReceiver, new IntentFilter("getAccessToken"));
        wechatHandler = new WechatResponseHandler();

        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
    }

    /**
     * The button sets down_free to true before continuing, so later downloads go through the
     * cutoff-date check instead of this dialog.
     */
    public final void showFreeDownloadDialog(){
        Dialog dialog=new Dialog(context);
        dialog.setContentView(LayoutIds.dialogFreeDownload);

        dialog.setCanceledOnTouchOutside(false);

        TextView viewById = dialog.findViewById(ViewIds.freeDownloadButton);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                PrefsHelper.put(context,"ring_data","down_free",true);
                String path =  savePath+File.separator +songName +  ".mp3";
                if(downloadMode==0){
                    if (new File(path).exists()) {
                        Toast.makeText(context, "文件已存在：" + path, Toast.LENGTH_LONG).show();
                        return ;
                    } else {
                        startDownload();
                    }
                }else{
                    if (new File(path).exists()) {
                        FileUtil.openFile(context,new File(path));
                        return ;
                    } else {
                        startDownload();
                    }
                }
            }
        });

        dialog.show();
    }
}
