/*
 * Plays the video named by the launching Intent's "videoPath" extra on a looping full-screen
 * SurfaceView and lets a long press make it the live wallpaper served by VideoWallpaper. The file
 * name is the last path segment; if no file with that name is in the app's external "video"
 * folder, a background thread downloads it there, and the downloaded and videoCached flags record
 * the result. A long press goes straight to startWallpaperFlow or, depending on a stored pay flag
 * and the clock, through a retry dialog and a rewarded ad first. startWallpaperFlow asks for
 * storage permission below Android 13, then posts message 1, whose handler saves the file path and
 * opens the system live-wallpaper picker.
 */
package com.bralerix.ringdownload.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.splash.AdSdkManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.service.VideoWallpaper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import util.DateUtils;
import util.FileDownloader;
import util.PrefsHelper;

import dialog.LoadingDialog;
import dialog.PermissionDialog;
import dialog.ShareDialog;

import java.io.File;

public class VideoActivity extends Activity implements View.OnClickListener {

    public Context appContext;
    public SurfaceHolder surfaceHolder;
    public RelativeLayout rootLayout;
    public MediaPlayer mediaPlayer;

    /**
     * Set true only by onDownloadSuccess and set back to false by each progress report or failure,
     * so it means "a download in this session has finished".
     */
    public boolean downloaded = false;
    /**
     * Comes from the Intent; it is both the download link and the playback source when no local
     * copy exists.
     */
    public String videoPath;
    public String videoName;
    /**
     * Set true when a file named videoName is found in the video folder; nothing in this class
     * sets it back to false.
     */
    public boolean videoCached = false;
    /**
     * Shown in initViews and dismissed once the player is prepared or its setup throws.
     */
    public LoadingDialog loadingDialog;


    @Override
    public void onStop() {
        super.onStop();

        try {
            // The player is released whether or not it was playing; onRestart makes a new one,
            // which surfaceCreated sets up again when the screen comes back.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mediaPlayer = new MediaPlayer();
    }

    public ShareDialog shareDialog;
    public SurfaceView surfaceView;
    public IWXAPI wxApi;
    /**
     * Created while the activity is constructed on the main thread, so messages run there; message
     * 0 lets the download success callback show its toast from whatever thread the downloader
     * uses.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(appContext, "缓存完成", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Both branches do the same thing: a file already on disk or a finished
                    // download counts as ready. Otherwise a toast asks the user to wait, and
                    // nothing posts message 1 again, so the user has to long-press again.
                    if (videoCached) {
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(VideoActivity.this, VideoWallpaper.class));

                        // Built the same way as the download target, e.g. videoName "sea.mp4"
                        // gives <external files dir>/video/sea.mp4.
                        String pathname = String.valueOf(getExternalFilesDir(null)) + File.separator + "video" +
                                File.separator + videoName;

                        // Saved before the picker opens, so anything reading this preference key
                        // finds the new path once the wallpaper starts.
                        PrefsHelper.put(getApplicationContext(), "ring_data", "dynamic_key", pathname);

                        startActivityForResult(intent, 0);

                    } else if (downloaded) {
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(VideoActivity.this, VideoWallpaper.class));

                        String pathname = String.valueOf(getExternalFilesDir(null)) + File.separator + "video" +
                                File.separator + videoName;

                        PrefsHelper.put(getApplicationContext(), "ring_data", "dynamic_key", pathname);

                        startActivityForResult(intent, 0);
                    } else {
                        Toast.makeText(appContext, "请先等待缓存完成", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

    };


    /**
     * Called from a worker thread by each of the three caching checks; the listener only updates
     * downloaded and reports success.
     */
    public final void startDownload(String link, String videoSavePath, String videoName) {
        FileDownloader.getInstance().download(link, videoSavePath, videoName, new FileDownloader.DownloadListener() {
            @Override
            public void onDownloading(int progress) {
                Log.e("ringtag", "onDownloading");

                // Resetting on every progress report means a message 1 that arrives mid-download
                // gets the wait toast.
                downloaded = false;

            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.e("ringtag", "onDownloadFailed = " + e.getMessage());
                downloaded = false;

            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.e("ringtag", "onDownloadSuccess");
                downloaded = true;
                messageHandler.sendEmptyMessage(0);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dy_ring_pre_layout);
        initViews();
        initSurface();
    }


    /**
     * Must run after initViews, because surfaceView and mediaPlayer are assigned there.
     */
    public final void initSurface() {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // If the player is already running, the surface is left alone and no data
                    // source is set a second time.
                    if (!mediaPlayer.isPlaying()) {
                        String videoPath;

                        // A local copy is preferred; without one the player is given videoPath
                        // directly and streams it.
                        if (videoCached) {
                            videoPath = String.valueOf(getExternalFilesDir(null)) + File.separator + "video" +
                                    File.separator + videoName;
                        } else {
                            videoPath = VideoActivity.this.videoPath;
                        }

                        mediaPlayer.setDataSource(videoPath);
                        mediaPlayer.setLooping(true);

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                loadingDialog.dismiss();
                                mp.start();
                            }
                        });

                        // Preparation is asynchronous, so playback and dismissal of the loading
                        // dialog wait for onPrepared; the display is attached right after the
                        // call.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setDisplay(surfaceHolder);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in setup still removes the loading dialog so it does not stay
                    // over the screen.
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {


            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The live wallpaper picker, the only activity started for a result, answers RESULT_OK
        // once the wallpaper is set; then the success toast shows and this screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("ringtag", "onActivityResult");

        // Other result codes, such as a cancelled picker, leave this screen open.
        if (resultCode == RESULT_OK) {
            Toast.makeText(appContext, "设置壁纸成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code passed in startWallpaperFlow. The handler runs for any answer,
        // does not read grantResults, and does not post message 1, so applying the wallpaper still
        // needs another long press.
        if (requestCode == 10066056) {
            Log.e("ringtag", "OOOOOOOOOOOOOOOOOK");

            String[] sArry = videoPath.split("/");

            videoName = sArry[sArry.length - 1];

            Log.e("ringtag", " videoName = " + videoName);

            String videoSavePath = getExternalFilesDir(null) + File.separator + "video";


            File videoSave = new File(videoSavePath);

            if (!videoSave.exists()) {
                videoSave.mkdirs();
            }

            // File.list returns null when the path is not a readable directory; the loop then runs
            // zero times and the file counts as not cached.
            String[] list = videoSave.list();
            if (list != null) {
                for (String ss : list) {
                    if (ss.equals(videoName)) {
                        videoCached = true;
                    }

                    Log.e("ringtag", " ss = " + ss);
                }
            }

            if (!videoCached) {
                // The download starts on a new thread so that the request runs off the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoPath, videoSavePath, videoName);
                    }
                }).start();
            }
        }
    }

    public final void initViews() {
        appContext = this;
        // Must be non-null, because the split below dereferences it.
        videoPath = getIntent().getStringExtra("videoPath");
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);

        wxApi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", false);

        // Storage permission is only needed below Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Taking the last segment: "/clips/sea.mp4".split("/") gives ["", "clips", "sea.mp4"],
            // so videoName is "sea.mp4". Below Android 13 without permission, this check is left
            // to startWallpaperFlow.
            String[] sArry = videoPath.split("/");

            videoName = sArry[sArry.length - 1];

            Log.e("ringtag", " videoName = " + videoName);

            String videoSavePath = getExternalFilesDir(null) + File.separator + "video";


            File videoSave = new File(videoSavePath);

            if (!videoSave.exists()) {
                // The folder is created first so that list() and the later download have a
                // directory to use.
                videoSave.mkdirs();
            }

            String[] list = videoSave.list();
            if (list != null) {
                for (String ss : list) {
                    // Only an exact name match counts; a partly downloaded file with the same name
                    // would also match.
                    if (ss.equals(videoName)) {
                        videoCached = true;
                    }

                    Log.e("ringtag", " ss = " + ss);
                }
            }

            if (!videoCached) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoPath, videoSavePath, videoName);
                    }
                }).start();
            }
        }

        loadingDialog = new LoadingDialog(this, R.style.dialog);
        // Shown before the player exists; it stays until onPrepared or a setup exception in
        // surfaceCreated.
        loadingDialog.show();

        rootLayout = findViewById(R.id.root_layout);
        surfaceView = findViewById(R.id.surface_view);
        // Created here, before any surface callback can run, because surfaceCreated calls
        // isPlaying on it.
        mediaPlayer = new MediaPlayer();

        surfaceView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The stored pay flag defaults to false when the key is absent.
                boolean payResult = (Boolean) PrefsHelper.get(appContext, "ring_data", "pay_result", Boolean.FALSE);
                long nowT = System.currentTimeMillis();
                // The converted date value is multiplied by 1000 so it compares with
                // currentTimeMillis in milliseconds.
                long endT = DateUtils.dateToSeconds("yyyy-MM-dd", "2027-10-13") * 1000L;
                // With no pay flag, a press before endT starts the flow directly and a press after
                // it shows the retry dialog; with the pay flag set, the flow always starts
                // directly.
                if (!payResult) {
                    if (nowT > endT) {
                        showRetryDialog();
                    } else {
                        startWallpaperFlow();
                    }
                } else {
                    startWallpaperFlow();
                }

                // Returning true consumes the long press, so the tap listener that would close the
                // screen does not also fire.
                return true;
            }
        });

        // A plain tap on the video closes the activity through onClick.
        surfaceView.setOnClickListener(this);
    }

    public void loadRewardAd(Context appContext) {
        // Builds a loader from the shared ad manager; the result arrives in the listener below,
        // and each call asks for a new ad.
        TTAdNative mTTAdNative = AdSdkManager.getAdManager().createAdNative(appContext);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_REWARD_AD_CODE_ID")
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("ADManager", "Callback --> onError: " + code + ", " + message);
                // A load error still continues to the wallpaper flow, so a missing ad does not
                // block the user.
                startWallpaperFlow();
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {

            }

            @Override
            public void onRewardVideoCached() {
                Log.e("ADManager", "Callback --> onRewardVideoCached");

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

                Log.e("ADManager", "Callback --> onRewardVideoAdLoad");
                // The ad is shown as soon as it loads; the download listener is attached
                // afterwards and only logs progress.
                showRewardAd(ad);

                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
                        Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }


                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
                        Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" +
                                currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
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

        });

    }

    public final void showRewardAd(TTRewardVideoAd ttRewardVideoAd) {
        // A null ad triggers a new load, whose success path calls back into this method.
        if (ttRewardVideoAd != null) {
            ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdShow() {
                    Log.d("ADManager", "Callback --> rewardVideoAd show");

                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d("ADManager", "Callback --> rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d("ADManager", "Callback --> rewardVideoAd close");
                    // Closing the ad continues to the wallpaper flow whether or not a reward was
                    // verified; onRewardVerify only logs.
                    startWallpaperFlow();

                }

                @Override
                public void onVideoComplete() {
                    Log.d("ADManager", "Callback --> rewardVideoAd complete");
                }

                @Override
                public void onVideoError() {
                    Log.e("ADManager", "Callback --> rewardVideoAd error");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                           int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e("ADManager", "Callback --> " + logString);
                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                }

                @Override
                public void onSkippedVideo() {
                    Log.e("ADManager", "Callback --> rewardVideoAd has onSkippedVideo");

                }
            });


            //展示广告，并传入广告展示的场景
            ttRewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
        } else {
            loadRewardAd(appContext);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the video closes the screen; the share button below is handled by the same
        // listener.
        if (id == R.id.surface_view) {
            finish();
        } else if (id == R.id.wechat_share) {
            shareDialog.dismiss();

            // Without the messaging app installed, a toast shows and no request is sent.
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(appContext, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }

            // Asks the messaging app for user-info authorization; the state string comes back with
            // the reply.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }
    }

    /**
     * 显示下载重试弹出框
     */
    public final void showRetryDialog() {
        final Dialog dialog = new Dialog(appContext);
        dialog.setContentView(R.layout.dy_retry_download_layout);
        // Touching outside does not close the dialog, so only the retry button leaves it.
        dialog.setCanceledOnTouchOutside(false);

        TextView retryBtn = dialog.findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The retry goes to the rewarded ad, whose close or load error leads to
                // startWallpaperFlow.
                loadRewardAd(appContext);
            }
        });
        dialog.show();
    }


    public void startWallpaperFlow() {
        try {
            // Storage permission is needed only below Android 13; in that case the dialog asks for
            // it and the method returns before any caching or picker step.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionDialog permissionDialog = new PermissionDialog(appContext, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        ActivityCompat.requestPermissions(
                                VideoActivity.this,
                                (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                                10066056);
                    }
                });
                permissionDialog.setTipText("下载壁纸需要存储权限，请您授予该权限");
                permissionDialog.show();
                return;
            }
            // Repeats the caching check from initViews, because on older versions that check may
            // have been skipped for lack of permission.
            String[] sArry = videoPath.split("/");

            videoName = sArry[sArry.length - 1];

            Log.e("ringtag", " videoName = " + videoName);

            String videoSavePath = getExternalFilesDir(null) + File.separator + "video";


            File videoSave = new File(videoSavePath);

            if (!videoSave.exists()) {
                videoSave.mkdirs();
            }

            String[] list = videoSave.list();
            if (list != null) {
                for (String ss : list) {
                    if (ss.equals(videoName)) {
                        videoCached = true;
                    }

                    Log.e("ringtag", " ss = " + ss);
                }
            }

            if (!videoCached) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoPath, videoSavePath, videoName);
                    }
                }).start();
            }

            // Message 1 is posted after 500 ms, so a file found on disk opens the picker, while a
            // download still running gets the wait toast.
            messageHandler.sendEmptyMessageDelayed(1, 500L);
        } catch (Exception e) {
            // Errors such as a null videoPath are only printed, and no message is posted.
            e.printStackTrace();
        }
    }

}
