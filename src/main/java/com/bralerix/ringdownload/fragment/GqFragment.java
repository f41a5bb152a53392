/*
 * Scrapes a search results page for ring titles and detail links on a background thread, then
 * loads each detail page to find its audio source, and shows the titles in a list. The worker
 * thread fills mList and mPathList, while mHandler carries results and status toasts back to the
 * thread it was created on. The list appears as soon as titles arrive, so audio addresses may
 * still be resolving when the first taps come in. Tapping a row hands its 1-based index, title and
 * audio address to OnGqCallBack. The edit action checks two permissions, then opens a bottom sheet
 * to save, download, share or set the ring; download, share and set pass a payment flag, a cutoff
 * date and a reward video ad before the file is fetched.
 */
package com.bralerix.ringdownload.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.ad.ADManager;
import com.bralerix.ringdownload.adapter.RingListAdapter;
import com.bralerix.ringdownload.base.BaseFragment;
import com.bralerix.ringdownload.bean.RingInfo;
import com.bralerix.ringdownload.util.DateUtil;
import com.bralerix.ringdownload.util.DownloadUtil;
import com.bralerix.ringdownload.util.FileUtil;
import com.bralerix.ringdownload.util.PreferenceHelper;
import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.bralerix.ringdownload.widget.BottomDialog;
import com.bralerix.ringdownload.widget.LoadingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GqFragment extends BaseFragment {

    /**
     * Results page that doRequest scrapes once, when the view is created.
     */
    private static final String searchUrl = "https://search.13400.com/search.php?keyword=%E9%92%A2%E7%90%B4";
    private RecyclerView rvFun;
    private String sdCardPath;
    /**
     * Ring entries in page order; the adapter is built on this same list, and its indexes match
     * mPathList.
     */
    private List<RingInfo> mList;
    /**
     * Audio addresses parallel to mList by index; shorter than mList while doRequest is still
     * resolving them.
     */
    private List<String> mPathList;
    private RingListAdapter mAdapter;
    private BottomDialog bottomDialog;
    /**
     * The pending action (0 download, 1 set ringtone, 2 share) and its row are held in type and
     * pos, so onAdClose can resume it after the ad.
     */
    private int type = 0;
    private int pos = 0;
    private LoadingView loadingView;
    /**
     * Receives row taps; it must be set through setOnGqCallBack before any tap, since onItemClick
     * calls it without a check.
     */
    public OnGqCallBack mCallBack;
    private ADManager manager;
    public static final String TAG = "ADManager";
    /**
     * The worker and download callbacks post to this handler by code: 1 shows the loaded list and
     * closes the spinner, 2 reports the ringtone set, 3 reports a saved download, 4 shares the
     * file for the row in obj, and 88 reports a failed page load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e("ringdebug", "mList.size = " + mList.size());
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                    loadingView.dismiss();
                    break;
                case 2:
                    Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    //分享
                    int position = (int) msg.obj;
                    // Rebuilds the path downLoadRing saved to: sdCardPath is the same app files
                    // directory, plus the same folder and file name.
                    File mFile = new File(sdCardPath + File.separator + "ringDownLoad", ringFileName(position));
                    FileUtil.shareFile(mContext, mFile);
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gq, container, false);
        // Must be set before any download or share, since message 4 builds its path from it.
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        // initData runs first because initView hands mList to the adapter and needs the list to
        // exist.
        initData();
        initView(view);
        return view;
    }

    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        loadingView.show();
        // Network calls cannot run on the main thread, so the whole scrape runs on a plain thread;
        // the spinner stays up until message 1 or 88.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(searchUrl);
            }
        }).start();
    }

    private void doRequest(String url) {
        // Each call starts a fresh list, so entries are not added twice.
        mList.clear();
        Document document = null;
        try {
            // An IOException leaves document null, and the null branch then reports code 88 with
            // an empty list.
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document == null) {
            mHandler.sendEmptyMessage(88);
        } else {
            Elements varlist = document.getElementsByClass("contents mu_1");
            // The page is read in two layouts: list items directly under a ul, or, if there are
            // none, list items inside a div within a ul.
            if (varlist.select("ul > li").size() > 0) {
                for (Element elePlay : varlist.select("ul > li")) {
                    String text = elePlay.text(); //获取标题
                    // abs:href resolves a relative link against the page address, so a detail link
                    // such as "/ring/1" becomes a full URL.
                    String l = elePlay.select("a").attr("abs:href"); //获取歌曲链接
                    Log.e("ringdebug", "elePlay link : " + l + "                 elePlay text : " + text);
                    mList.add(new RingInfo(text, l, ranPlay(), ranSize()));
                }
            } else {
                for (Element elePlay : varlist.select("ul").select("div").select("li")) {
                    String text = elePlay.text(); //获取标题
                    String l = elePlay.select("a").attr("abs:href"); //获取歌曲链接
                    Log.e("ringdebug", "elePlay link : " + l + "                 elePlay text : " + text);
                    mList.add(new RingInfo(text, l, ranPlay(), ranSize()));
                }
            }
            // Sent before the audio addresses are resolved, so titles show at once and taps wait
            // on mPathList.
            mHandler.sendEmptyMessage(1);
        }

        // One extra page load per entry, in order; with an empty list nothing is fetched.
        if(mList.size()>0) {
            mPathList.clear();
            for (int i = 0; i < mList.size(); i++) {
                // An entry whose page cannot be read yields an empty string, which still takes its
                // slot so indexes stay aligned with mList.
                String pathUrl = getPlayUrl(mList.get(i).getRingPath()).replaceAll("8js.net","13400.com/");
                mPathList.add(pathUrl);
            }
        }
    }

    private String ranPlay() {
        // nextInt(200) gives 0 to 199, so the shown count runs from 20 to 219, e.g. 57 becomes 77
        // with the unit suffix.
        int num = new Random().nextInt(200);
        return (num + 20) + "万";
    }

    private String ranSize() {
        // nextInt(30) gives 0 to 29, so the shown length runs from 48 to 77, e.g. 5 becomes 53
        // with the unit suffix.
        int num = new Random().nextInt(30);
        return (num + 48) + "秒";
    }

    private String ringFileName(int position) {
        // Slashes and backslashes become underscores so the title cannot form a subfolder, e.g.
        // "A/B" becomes "A_B.mp3".
        return mList.get(position).getRingName().replaceAll("[\\\\/]", "_") + ".mp3";
    }

    /**
     * Returns the src of the audio tag inside div.playercode, or "" when the url is empty, the
     * load fails or no tag matches.
     */
    private String getPlayUrl(String url) {
        String playPath = "";
        Document document = null;
        try {
            if (!TextUtils.isEmpty(url)) {
                document = Jsoup.connect(url).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document != null && !TextUtils.isEmpty(url)) {
            playPath = document.select("div.playercode").select("audio").attr("src");
            Log.e("ringdebug", "playPath = " + playPath);
        }
        return playPath;
    }

    private void initView(View view) {
        rvFun = view.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The guard covers taps made before the worker has resolved this row's address;
                // those get a wait toast.
                if(mPathList.size()>position) {
                    // Passes the row as a 1-based number.
                    mCallBack.gqCallBack(position + 1, mList.get(position).getRingName(), mPathList.get(position));
                }else {
                    Toast.makeText(mContext,"加载中，请稍等",Toast.LENGTH_SHORT).show();
                }
            }

            // The nested permission check uses Settings.System.canWrite, which needs API 23.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemEditClick(int position) {
                checkPermission(position);
            }
        });
        rvFun.setAdapter(mAdapter);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        //判断是否已有改权限
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //请求权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            //权限请求
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            // Setting the default ringtone writes system settings, so the app also needs the
            // write-settings grant, which the user must give on the settings page this opens.
            if (!Settings.System.canWrite(getActivity())) {

                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri));
            } else {
                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void save() {
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        bottomDialog.dismiss();
                        // Saved rings live as one JSON set under "save_data"; an empty stored
                        // string parses to null and starts a new set.
                        String ringData = PreferenceHelper.get(mContext, "save_data", "save_data", "");
                        Gson gson = new Gson();
                        Set<RingInfo> set = gson.fromJson(ringData, new TypeToken<Set<RingInfo>>() {
                        }.getType());
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        set.add(mList.get(position));
                        String setJson = gson.toJson(set);
                        // The whole set is written back, replacing what was stored before.
                        PreferenceHelper.put(mContext, "save_data", "save_data", setJson);
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        //发送广播，接收刷新列表
                        getActivity().sendBroadcast(new Intent("saveRequest"));
                    }

                    @Override
                    public void share() {
                        bottomDialog.dismiss();
                        type = 2;
                        pos = position;
                        // A stored payment result skips the gate; otherwise, after the fixed
                        // cutoff, the user must watch an ad or open the order page first.
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(position, 2);
                        } else {
                            // The date helper's result is multiplied by 1000 to compare with
                            // currentTimeMillis, so it is taken as seconds.
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L) {
                                showDialog();
                            } else {
                                downLoadRing(position, 2);
                            }
                        }
                    }

                    @Override
                    public void down() {
                        bottomDialog.dismiss();
                        type = 0;
                        pos = position;
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(position, 0);
                        } else {
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L) {
                                showDialog();
                            } else {
                                downLoadRing(position, 0);
                            }
                        }
                    }

                    @Override
                    public void set() {
                        bottomDialog.dismiss();
                        type = 1;
                        pos = position;
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(position, 1);
                        } else {
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L) {
                                showDialog();
                            } else {
                                downLoadRing(position, 1);
                            }
                        }
                    }
                });
                bottomDialog.show();
            }
        }
    }

    /**
     * Offers two ways past the gate: the look button plays the reward ad, and the pay button opens
     * OrderActivity.
     */
    private void showDialog() {
        final Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);//不可按外部取消
        TextView tvLook = aDialog.findViewById(R.id.tv_look);
        tvLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                showAd();
            }
        });
        TextView tvPay = aDialog.findViewById(R.id.tv_open_vip);
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                startActivity(new Intent(getActivity(), OrderActivity.class));
            }
        });
        aDialog.show();
    }

    private void showAd() {
        manager = ADManager.getInstance();
        // The ad is used only once it has loaded; otherwise the user is told to retry and a new
        // load starts.
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded) {
            manager.mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdShow() {
                    Log.d(TAG, "Callback --> rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(TAG, "Callback --> rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d(TAG, "Callback --> rewardVideoAd close");
                    // 关闭后重新加载下一条广告，并继续下载
                    manager.loadRewardVideoAd(getContext());
                    // Resumes the action stored in pos and type before the dialog was shown.
                    downLoadRing(pos, type);
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "Callback --> rewardVideoAd complete");
                    manager.loadRewardVideoAd(getContext());
                }

                @Override
                public void onVideoError() {
                    Log.e(TAG, "Callback --> rewardVideoAd error");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                           int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(TAG, "Callback --> " + logString);
                }

                @Override
                public void onRewardArrived(boolean b, int i, Bundle bundle) {

                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                }
            });
            manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // Cleared right after showing so the same ad object is not shown twice; onAdClose and
            // onVideoComplete load the next one.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
        }
    }

    /**
     * 下载、分享或设置铃声
     */
    private void downLoadRing(int position, int setting) {
        // Same folder that message 4 and setMyRingtone read from.
        String savePath = mContext.getExternalFilesDir(null) + File.separator + "ringDownLoad";
        // A row without a resolved address cannot be fetched, so it fails at once with a toast.
        if(mPathList.size()>position) {
            DownloadUtil.get().download(mPathList.get(position), savePath, ringFileName(position),
                    new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            Log.e("ringdebug", "onDownloadSuccess");
                            // setting follows the type codes: 1 sets the ringtone, 2 shares
                            // through message 4, and anything else just reports the save. A failed
                            // download shows "下载失败".
                            if (setting == 1) {
                                String ringPath = savePath + File.separator + ringFileName(position);
                                setMyRingtone(ringPath);
                            } else {
                                if (setting == 2) {
                                    Message message = new Message();
                                    message.what = 4;
                                    message.obj = position;
                                    mHandler.sendMessage(message);
                                } else {
                                    mHandler.sendEmptyMessage(3);
                                }
                            }
                        }

                        @Override
                        public void onDownloading(int progress) {
                            Log.e("ringdebug", "onDownloading");
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            Log.e("ringdebug", "onDownloadFailed = " + e.getMessage());
                            // Posted through mHandler so the toast runs on the handler's thread,
                            // not on the download callback's thread.
                            mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
                        }
                    });
        }else {
            Toast.makeText(mContext,"下载失败",Toast.LENGTH_SHORT).show();
        }
    }

    //调用以下方法设置来电铃声
    public void setMyRingtone(String path) {
        File mFile = new File(path);

        ContentValues values = new ContentValues();
        // DATA points the media store row at the downloaded file, and the flags mark it as a
        // ringtone only.
        values.put(MediaStore.MediaColumns.DATA, mFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, mFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // getContentUriForPath picks the internal or external audio table from the file's
        // location.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(mFile.getAbsolutePath());
        // Removes any earlier row for the same path first, so repeat downloads of a ring do not
        // pile up entries.
        mActivity.getContentResolver().delete(
                uri,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{mFile.getAbsolutePath()}
        );
        Uri newUri = null;
        newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Makes the new row the phone's default ringtone; success is then reported through message
        // 2.
        RingtoneManager.setActualDefaultRingtoneUri(
                mContext,
                RingtoneManager.TYPE_RINGTONE,
                newUri
        );
        mHandler.sendEmptyMessage(2);
    }


    /**
     * Must be called before the user taps a row.
     */
    public void setOnGqCallBack(OnGqCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public interface OnGqCallBack {
        /**
         * The first argument is the 1-based row number, the third the resolved audio address.
         */
        void gqCallBack(int date, String ringName, String ringPath);
    }
}
